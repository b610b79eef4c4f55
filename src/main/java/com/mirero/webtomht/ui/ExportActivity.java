/*
 * Shows a web page from an intent URL in one WebView and can build a reader-style "clean" copy of
 * it in a second WebView. For the clean copy, the page's outerHTML is pulled through JavaScript
 * and run through ArticleFinder in a CleanTask. The result is styled with ViewSettings CSS and
 * loaded into the clean view. Save and share export whichever view is showing to an internal file
 * through ContentExporter. After a 500 ms delay and an optional ad, the file is either shared or
 * copied into user storage (optionally through a folder picker), an OnContentSavedEvent is posted,
 * and a Drive upload starts if signed in. The activity is registered on EventBus from onCreate to
 * onDestroy, and its @Subscribe methods keep the bookmark icon, the Drive icon and the clean view
 * in step with changes made elsewhere.
 */
package com.mirero.webtomht.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.mirero.webtomht.AdsHelper;
import com.mirero.webtomht.ArticleFinder;
import com.mirero.webtomht.Bookmarks;
import com.mirero.webtomht.ContentExporter;
import com.mirero.webtomht.History;
import com.mirero.webtomht.OnContentFileSaved;
import com.mirero.webtomht.R;
import com.mirero.webtomht.ViewSettings;
import com.mirero.webtomht.events.OnBookmarksUpdatedEvent;
import com.mirero.webtomht.events.OnContentSavedEvent;
import com.mirero.webtomht.events.OnDriveSignInChanged;
import com.mirero.webtomht.events.OnPagerClickEvent;
import com.mirero.webtomht.events.ViewSettingsUpdatedEvent;
import com.mirero.webtomht.helpers.DriveHelper;
import com.mirero.webtomht.helpers.PreferencesHelper;
import com.mirero.webtomht.helpers.RatingDialogHelper;
import com.mirero.webtomht.helpers.StorageHelper;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.HistoryItem;
import com.mirero.webtomht.services.ForegroundService;
import com.mirero.webtomht.ui.browser.BrowserActivity;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jsoup.nodes.Document;

public class ExportActivity extends AppCompatActivity {

    /**
     * Both extras are written by newIntent only when non-null; setPager reads them with -1 as the
     * missing value, which keeps the pager hidden.
     */
    public static final String EXTRA_LIST_POSITION = "extra_list_position";
    public static final String EXTRA_LIST_COUNT = "extra_list_count";
    private WebView mWebViewOrigin;
    private WebView mWebViewClean;
    /**
     * Latest cleaning task. It is cancelled before a new one starts, whenever the clean view is
     * hidden, and in onDestroy, so only the newest result reaches its listener.
     */
    private CleanTask mCleanTask;
    private ProgressBar mUrlLoadProgressBar;
    /**
     * Current page URL, set on every page start, back step and intent. It keys the bookmark state
     * and history items, and it is the source of the clean view's base URL.
     */
    private String mUrl;
    private TextView mUrlTextView;
    /**
     * Filled from onReceivedTitle. It names exported files and is stored with history and
     * bookmarks.
     */
    private String mTitle;
    private TextView mTitleTextView;
    private ProgressBar mProgressClean;
    private SwitchCompat mCleanViewSwitch;
    /**
     * Picks the WebView that gets exported and the clean flag in the file name. hideCleanView
     * resets it to false.
     */
    private boolean mIsCleanView = false;
    private View mSaveButton;
    private View mShareButton;
    private View mSaveProgressBar;
    /**
     * Read once from the "image_loading" preference (default true). It is applied to both WebViews
     * and also passed to ArticleFinder.
     */
    private boolean mIsLoadingImages;
    /**
     * CODE_ACTION_SAVE is 1 and CODE_ACTION_FOLDER keeps the int default 0.
     * mActionBeforePermissionRequest starts at -1, which matches neither, so while it holds that
     * value a permission grant re-runs no action.
     */
    private static int CODE_ACTION_SAVE = 1;
    private static int CODE_ACTION_FOLDER;
    private ImageButton mUploadButton;
    private int mActionBeforePermissionRequest = -1;
    private View mSettingsButton;
    /**
     * First valid URL taken from an intent. Later navigation and new intents leave it unchanged,
     * and it is the URL sent in OnContentSavedEvent.
     */
    private String mInitialUrl;
    private ImageButton mBookmarkButton;
    private boolean mIsBookmarked;
    private int mListCount;
    private int mListPosition;
    /**
     * Internal temp file from the last export. onActivityResult copies this file after the folder
     * picker returns, so it must still be set when the picker result arrives.
     */
    private File mLastFileSaved;

    /**
     * The load bar is hidden at 100 and shown with the value otherwise. Empty titles are ignored
     * so that a blank title never overwrites the shown title or the history entry.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100){
                mUrlLoadProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mUrlLoadProgressBar.setVisibility(View.VISIBLE);
                mUrlLoadProgressBar.setProgress(newProgress);

            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
                updateTitle(title);
            }
        }
    };


    /**
     * Setup order matters: both WebViews, the text views and the buttons must exist before
     * processIntent, because loadUrl writes to mUrlTextView and to the bookmark and clean-view
     * controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        EventBus.getDefault().register(this);
        // Read before setWebViewOrigin and setWebViewClean, which apply it to the WebView
        // settings.
        mIsLoadingImages = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("image_loading", true);
        setMoreButton();
        setWebViewOrigin();
        setWebViewClean();
        setCloseButton();
        setCleanViewSwitch();
        setDriveButton();
        setSaveButton();
        setViewSettingsButton();
        setShareButton();
        setFolderButton();
        setCleanProgress();
        setBookmarkButton();
        setPager();

        mSaveProgressBar = findViewById(R.id.activity_export_save_progress);
        mUrlTextView = findViewById(R.id.activity_export_url_text_view);
        mTitleTextView = findViewById(R.id.title_text_view);
        setLoadProgress();
        // On recreation the intent URL is not loaded again; onRestoreInstanceState restores both
        // WebViews from the saved bundle instead.
        if (savedInstanceState == null) {
            processIntent(getIntent());
        }

        // The coach screen is shown once, and the flag is written right away so that it never
        // shows on later opens.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("coach_export_shown", false)) {
            showCoachScreen();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("coach_export_shown", true).apply();
        }
    }

    /**
     * Example: count 5, position 0 disables and fades prev, enables next, and shows "1 / 5"; at
     * position 4 next is faded instead and the text reads "5 / 5". A count of 1, or either extra
     * missing (-1), leaves the pager hidden.
     */
    private void setPager() {
        mListCount = getIntent().getIntExtra(EXTRA_LIST_COUNT, -1);
        mListPosition = getIntent().getIntExtra(EXTRA_LIST_POSITION, -1);
        if (mListCount == 1) {
            return;
        }
        if (mListCount != -1 && mListPosition != -1) {
            findViewById(R.id.activity_export_pager).setVisibility(View.VISIBLE);
            View prev = findViewById(R.id.activity_export_pager_prev);
            View next = findViewById(R.id.activity_export_pager_next);
            TextView position = findViewById(R.id.activity_export_pager_text);
            if (mListPosition == 0) {
                prev.setEnabled(false);
                prev.setAlpha(0.3f);
            } else {
                prev.setVisibility(View.VISIBLE);
                prev.setOnClickListener(v -> {
                    postPagerEvent(OnPagerClickEvent.ACTION_PREV);
                });
            }

            if (mListPosition < mListCount - 1) {
                next.setVisibility(View.VISIBLE);
                next.setOnClickListener(v -> {
                    postPagerEvent(OnPagerClickEvent.ACTION_NEXT);
                });
            } else {
                next.setEnabled(false);
                next.setAlpha(0.3f);
            }

            position.setText((mListPosition + 1) + " / " + mListCount);
        }
    }

    /**
     * This screen finishes before the event is posted. The event carries this position and the
     * direction, and no method of this class subscribes to it.
     */
    private void postPagerEvent(int dir) {
        finish();
        EventBus.getDefault().post(new OnPagerClickEvent(mListPosition, dir));
    }

    private void setLoadProgress() {
        mUrlLoadProgressBar = findViewById(R.id.activity_export_progress_bar);
        // Before Lollipop both progress drawables are tinted white through a color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mUrlLoadProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN );
            mUrlLoadProgressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setCleanProgress() {
        mProgressClean = findViewById(R.id.activity_export_progress_clean);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mProgressClean.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN );
        }
    }

    private void setFolderButton() {
        findViewById(R.id.activity_export_button_open_folder).setOnClickListener(v -> {
            onFolderButtonClick();
        });
    }

    /**
     * Toggles the bookmark: an unbookmarked page opens CreateBookmarkActivity in create mode, and
     * a bookmarked one is deleted. The icon is not changed here; onBookmarksChanged refreshes it
     * when an OnBookmarksUpdatedEvent arrives.
     */
    private void setBookmarkButton() {
        mBookmarkButton = findViewById(R.id.activity_export_button_bookmark);
        mBookmarkButton.setOnClickListener(v -> {
            if (!mIsBookmarked) {
                startActivity(CreateBookmarkActivity.newIntent(this, mUrl, mTitle, CreateBookmarkActivity.MODE_CREATE));
            } else {
                Bookmarks.getInstance().deleteBookmark(getApplicationContext(), mUrl);
            }
        });
    }

    private void updateBookmarkButtonState() {
        mIsBookmarked = Bookmarks.getInstance().isBookmarked(mUrl);
        int iconId = mIsBookmarked ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border;
        mBookmarkButton.setImageResource(iconId);
    }

    /**
     * If the content folder check fails, the storage permission flow starts; otherwise the folder
     * browser opens at the root save folder.
     */
    private void onFolderButtonClick() {
        if (!StorageHelper.checkContentFolderIsOk()) {
            StorageHelper.startFolderPermissionFlow(this);
        } else {
            startActivity(BrowserActivity.newIntent(this, StorageHelper.getRootSaveContentFolder()));
        }
    }

    private void showCoachScreen() {
        startActivity(CoachActivity.newIntent(this, R.layout.content_coach_export));
    }

    private void setMoreButton() {
        findViewById(R.id.activity_export_button_more).setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.inflate(R.menu.menu_activity_export);
            // "Previous" is enabled only when the origin WebView has back history. Reload uses
            // mUrl, the current page, not the first intent URL.
            popupMenu.getMenu().findItem(R.id.menu_export_go_to_prev).setEnabled(mWebViewOrigin.canGoBack());

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_export_go_to_prev:
                        goToPrev();
                        break;
                    case R.id.menu_export_reload:
                        loadUrl(mUrl);
                        break;
                    case R.id.menu_export_help:
                        showCoachScreen();
                        break;
                }
                return true;
            });
            popupMenu.show();
        });
    }

    private void setShareButton() {
        mShareButton = findViewById(R.id.activity_export_share_button);
        // Buttons are disabled while exporting. The result is checked 500 ms after the callback; a
        // good file is shared at once or after an ad. Buttons are re-enabled right after showAd is
        // called, not when the ad closes.
        mShareButton.setOnClickListener(v -> {
            mSaveProgressBar.setVisibility(View.VISIBLE);
            setButtonsEnabled(false);
            saveContentToInternal(file -> {
                new Handler().postDelayed(() -> {
                    if (isFileOk(file)) {
                        if (PreferencesHelper.getAdsRemoved()) {
                            shareFile(file);
                        } else {
                            AdsHelper.getInstance().showAd(this, () -> shareFile(file));
                        }
                    } else {
                        showErrorMessage();
                    }
                    setButtonsEnabled(true);
                    mSaveProgressBar.setVisibility(View.INVISIBLE);

                }, 500);
            });

        });
    }

    /**
     * Posts the saved event and counts a successful conversion for the rating prompt before
     * handing the file to Utils.sendFile.
     */
    private void shareFile(File file) {
        postContentSavedEvent();
        RatingDialogHelper.onSuccessfulConversion();
        Utils.sendFile(this, file);
    }


    /**
     * A null, missing or zero-length file counts as a failed export.
     */
    private boolean isFileOk(File file) {
        return file != null && file.exists() && file.length() != 0;
    }

    private void setSaveButton() {
        mSaveButton = findViewById(R.id.activity_export_save_button);
        mSaveButton.setOnClickListener(v -> {
            onSaveButtonPressed();
        });
    }

    /**
     * Upload runs only when signed in; signed out, the method returns with no message. The
     * document's URI string and name are passed to ForegroundService.
     */
    private void saveToGoogleDrive(DocumentFile file) {
        boolean isSignedIn = DriveHelper.instance(getApplicationContext()).isSignedIn();
        if (!isSignedIn) {
            return;
        }
        startService(ForegroundService.newIntent(ExportActivity.this, file.getUri().toString(), file.getName()));
    }


    private void setViewSettingsButton() {
        mSettingsButton = findViewById(R.id.activity_export_view_settings_button);
        // Whether the settings fragment is in its container is the toggle state, so no separate
        // flag is kept.
        mSettingsButton.setOnClickListener(v -> {
            if (settingsFragment() == null) {
                showSettings();
            } else {
                hideSettings();
            }
        });
    }

    private void addToHistory() {
        HistoryItem historyItem = new HistoryItem(mUrl, mTitle, System.currentTimeMillis());
        History.getInstance().updateOrInsertHistoryItem(getApplicationContext(), historyItem);
    }

    /**
     * When the folder check fails, this returns before disabling buttons. After a good export the
     * progress bar stays up until askForDestinationFolder saves directly or onActivityResult
     * handles the picker.
     */
    private void onSaveButtonPressed() {
        if (!StorageHelper.checkContentFolderIsOk()) {
            StorageHelper.startFolderPermissionFlow(this);
            return;
        }
        setButtonsEnabled(false);
        mSaveProgressBar.setVisibility(View.VISIBLE);
        saveContentToInternal(file -> {
            new Handler().postDelayed(() -> {
                // Stored before the check so that the folder picker result and
                // askForDestinationFolder can reach the same file later.
                mLastFileSaved = file;
                if (isFileOk(file)) {
                    RatingDialogHelper.onSuccessfulConversion();
                    if (PreferencesHelper.getAdsRemoved()) {
                        askForDestinationFolder(file);
                    } else {
                        AdsHelper.getInstance().showAd(ExportActivity.this, () -> askForDestinationFolder(file));
                    }
                } else {
                    showErrorMessage();
                    hideSaveProgressBar();
                }
            }, 500);
        });
    }

    /**
     * With "ask_folder_on_save" (default true), BrowserActivity opens as the destination and name
     * picker with the exported file name as suggestion. Otherwise the file goes straight to the
     * root folder under a name built from the title and the clean-view flag.
     */
    private void askForDestinationFolder(File file) {
        boolean askLocation = PreferenceManager.getDefaultSharedPreferences(ExportActivity.this).getBoolean("ask_folder_on_save", true);
        if (askLocation) {
            // mLastFileSaved is the file passed in here, since onSaveButtonPressed set it just
            // before. The picker's result comes back in onActivityResult.
            startActivityForResult(BrowserActivity.newIntent(this, BrowserActivity.REQUEST_CODE_FILE_DESTINATION_AND_NAME, StorageHelper.getRootSaveContentFolder(), mLastFileSaved.getName()), BrowserActivity.REQUEST_CODE_FILE_DESTINATION_AND_NAME);
        } else {
            hideSaveProgressBar();
            saveAndUploadFile(file, StorageHelper.getRootSaveContentFolder(), StorageHelper.getContentFileName(mTitle, mIsCleanView));
        }
    }

    /**
     * The temp file is copied into destinationFolder under the given name. A null copy shows the
     * error and stops; otherwise, 500 ms later, the saved event is posted, a toast is shown and
     * the Drive upload is tried.
     */
    private void saveAndUploadFile(File tempFile, DocumentFile destinationFolder, String title) {
        DocumentFile file = moveFileToStorage(tempFile, destinationFolder, title);
        if (file == null) {
            showErrorMessage();
            return;
        }
        new Handler().postDelayed(() -> {
            postContentSavedEvent();
            Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
            saveToGoogleDrive(file);
        }, 500);
    }

    private void showErrorMessage() {
        Toast.makeText(ExportActivity.this, R.string.failed_to_create_mht, Toast.LENGTH_LONG).show();
    }

    private void hideSaveProgressBar() {
        setButtonsEnabled(true);
        mSaveProgressBar.setVisibility(View.GONE);
    }

    /**
     * The event carries mInitialUrl, not mUrl, so a page reached by navigation is reported under
     * the URL the screen opened with.
     */
    private void postContentSavedEvent() {
        EventBus.getDefault().post(new OnContentSavedEvent(getApplicationContext(), mInitialUrl));
    }

    private void setCleanViewSwitch() {
        mCleanViewSwitch = findViewById(R.id.activity_export_clean_view_switch);
        mCleanViewSwitch.setChecked(mIsCleanView);
        // A click listener is used, so the setChecked calls in hideCleanView do not trigger
        // onCleanViewTapped again.
        mCleanViewSwitch.setOnClickListener(v -> {
            onCleanViewTapped();
        });
    }

    private void setDriveButton() {
        mUploadButton = findViewById(R.id.activity_export_upload_button);
        updateDriveButtonState();
        // A signed-in tap signs out, and a signed-out tap starts sign-in, whose result arrives in
        // onActivityResult with REQUEST_CODE_SIGN_IN. The cloud icon is refreshed by
        // onDriveSignInChanged.
        mUploadButton.setOnClickListener(v -> {
            if (DriveHelper.instance(getApplicationContext()).isSignedIn()) {
                DriveHelper.instance(getApplicationContext()).signOut(getApplicationContext());
                updateBookmarkButtonState();
            } else {
                DriveHelper.instance(getApplicationContext()).requestSignIn(this);
            }
        });
    }

    private void updateDriveButtonState() {
        int iconRes = DriveHelper.instance(getApplicationContext()).isSignedIn() ? R.drawable.ic_cloud_upload : R.drawable.ic_cloud_off;
        mUploadButton.setImageResource(iconRes);
    }

    private void setCloseButton() {
        findViewById(R.id.activity_export_button_close).setOnClickListener(v -> {
            // When this activity is the task's root, MainActivity is started and this activity
            // does not finish; otherwise it simply finishes.
            if (isTaskRoot()) {
                startActivity(MainActivity.newIntent(this, null));
            } else {
                finish();
            }
        });
    }

    /**
     * The switch state decides the path: on means fetch, clean and show; off hides the clean view.
     * It is also re-run from onViewSettingsChanged to rebuild the clean page with new CSS.
     */
    private void onCleanViewTapped() {
        mIsCleanView = mCleanViewSwitch.isChecked();
        if (mIsCleanView) {
            mProgressClean.setVisibility(View.VISIBLE);
            getFetchedByWebViewHtml(new OnStringListener() {
                @Override
                public void onStringFetched(Document html) {
                    String baseUrl = getBaseUrl();
                    mSettingsButton.setVisibility(View.VISIBLE);
                    mProgressClean.setVisibility(View.INVISIBLE);
                    mWebViewClean.setVisibility(View.VISIBLE);
                    mWebViewClean.loadDataWithBaseURL(baseUrl, html.toString(), "text/html",
                            StandardCharsets.UTF_8.name(), "");
                    showViewSettingsForTheFirstTime();
                }

                @Override
                public void onStringFailed(int errorCode) {
                    // A failure resets the switch and the flag, so exports fall back to the origin
                    // view.
                    hideCleanView();
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_clean), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            hideCleanView();
        }
    }

    /**
     * The view settings panel opens automatically only the first time a clean view is shown.
     */
    private void showViewSettingsForTheFirstTime() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_pdf_view_settings_shown", false)) {
            showSettings();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_pdf_view_settings_shown", true).apply();
        }
    }

    /**
     * The previous entry's URL is read before goBack so that mUrl and the bookmark icon change at
     * once. For current index 2, entry 1 is used. The clean view is hidden because it belongs to
     * the page being left.
     */
    private void goToPrev() {
        if (mWebViewOrigin.canGoBack()) {
            WebBackForwardList history = mWebViewOrigin.copyBackForwardList();
            if (history.getCurrentIndex() > 0) {
                updateUrl(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
            }
            mWebViewOrigin.goBack();
            hideCleanView();
        }
    }

    /**
     * Every URL change also re-reads the bookmark state, keeping the icon in step.
     */
    private void updateUrl(String url) {
        mUrl = url;
        updateBookmarkButtonState();
    }

    private void setWebViewAgent(WebView webView) {
        String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
        webView.getSettings().setUserAgentString(userAgent);
    }

    private void setWebViewOrigin() {
        mWebViewOrigin = findViewById(R.id.activity_export_web_view_origin);
        // Images follow the preference, and DOM storage and JavaScript are on. Pinch zoom works
        // without on-screen zoom buttons.
        mWebViewOrigin.getSettings().setLoadsImagesAutomatically(mIsLoadingImages);
        mWebViewOrigin.getSettings().setDomStorageEnabled(true);
        mWebViewOrigin.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onNewUrlStarted(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base WebViewClient cancels the load on an SSL error. A toast is then shown
                // and the current URL and title go into history.
                super.onReceivedSslError(view, handler, error);
                Toast.makeText(getApplicationContext(), getString(R.string.certificate_problem), Toast.LENGTH_LONG).show();
                addToHistory();
            }
        });
        mWebViewOrigin.setWebChromeClient(mWebChromeClient);
        mWebViewOrigin.getSettings().setJavaScriptEnabled(true);
        mWebViewOrigin.getSettings().setBuiltInZoomControls(true);
        mWebViewOrigin.getSettings().setDisplayZoomControls(false);
    }

    private void setWebViewClean() {
        mWebViewClean = findViewById(R.id.activity_export_web_view_clean);
        mWebViewClean.getSettings().setLoadsImagesAutomatically(mIsLoadingImages);
        mWebViewClean.getSettings().setJavaScriptEnabled(true);
        // On API N and up, tapping a link in the clean view loads it in the origin WebView through
        // loadUrl, which also hides the clean view. The String overload returns the default
        // result.
        mWebViewClean.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * History is updated for mUrl, so this relies on onPageStarted having set the new URL before
     * the title arrives.
     */
    private void updateTitle(String title) {
        mTitle = title;
        mTitleTextView.setText(title);
        History.getInstance().updateHistoryTitle(this, mUrl, title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An ad is preloaded on every start so that showAd in save or share can use it.
        AdsHelper.getInstance().loadAd(this);
        RatingDialogHelper.onTrigger(this);
    }

    private String getBaseUrl() {
        String baseUrl = "";
        // A malformed or null mUrl leaves the base URL as the empty string.
        try { URL origin = new URL(mUrl); baseUrl = origin.getProtocol() + "://" + origin.getHost(); } catch (MalformedURLException e) { }
        return baseUrl;
    }

    /**
     * Shared text can hold more than a URL, so Utils.findUrl extracts one. If none is valid,
     * MainActivity opens with the raw text and this activity stays open. Empty or missing text
     * does nothing.
     */
    private void processIntent(Intent intent) {
        String urlText = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (!TextUtils.isEmpty(urlText)) {
            updateUrl(Utils.findUrl(urlText));
            if (mUrl == null || !Utils.isUrlValid(mUrl)) {
                startActivity(MainActivity.newIntent(this, urlText));
            } else {
                // Only the first valid intent sets mInitialUrl, so later intents through
                // onNewIntent keep the original.
                if (mInitialUrl == null) {
                    mInitialUrl = mUrl;
                }
                loadUrl(mUrl);
            }
        }
    }

    /**
     * The URL text is set again by onNewUrlStarted once the page starts. The clean view is hidden
     * because it shows the previous page.
     */
    private void loadUrl(String url) {
        mWebViewOrigin.loadUrl(url);
        mUrlTextView.setText(mWebViewOrigin.getUrl());
        updateBookmarkButtonState();
        hideCleanView();
    }

    private void onNewUrlStarted(String url) {
        updateUrl(url);
        mUrlTextView.setText(mWebViewOrigin.getUrl());
        addToHistory();
    }

    /**
     * The task is cancelled first. A cancelled AsyncTask does not run onPostExecute, so a late
     * result cannot show the clean view again after it is hidden.
     */
    private void hideCleanView() {
        cancelParsingTask();
        mProgressClean.setVisibility(View.INVISIBLE);
        mIsCleanView = false;
        mCleanViewSwitch.setChecked(mIsCleanView);
        mWebViewClean.setVisibility(View.INVISIBLE);
        mSettingsButton.setVisibility(View.INVISIBLE);
        hideSettings();
    }

    /**
     * Only save and share are toggled; the other buttons stay usable during an export.
     */
    private void setButtonsEnabled(boolean isEnabled) {
        Log.d("Enabling buttons", "Enable: " + isEnabled);
        mSaveButton.setEnabled(isEnabled);
        mShareButton.setEnabled(isEnabled);
    }

    public void saveContentToInternal(OnContentFileSaved onContentFileSaved){
        // Exports the WebView matching mIsCleanView and names the file from the title and that
        // flag, so the visible view decides the content.
        ContentExporter.exportContent(mIsCleanView ? mWebViewClean : mWebViewOrigin, StorageHelper.getContentFileName(mTitle, mIsCleanView), onContentFileSaved);
    }

    private DocumentFile moveFileToStorage(File tempFile, DocumentFile destinationFolder, String fileName) {
        return StorageHelper.copyFromInternalToExternal(tempFile, fileName, destinationFolder);
    }


    /**
     * evaluateJavascript hands back the result as a JSON-encoded, quoted string on the main
     * thread. CleanTask unescapes it before parsing.
     */
    private void getFetchedByWebViewHtml(OnStringListener listener) {
        mWebViewOrigin.evaluateJavascript(
                "(function(){return document.documentElement.outerHTML})();",
                html -> {
                    // The clean view may have been switched off while the page HTML was fetched.
                    if (mIsCleanView) {
                        executeCleaningTask(listener, html);
                    }
                });
    }

    /**
     * Cancelling the previous task first means only the latest request can call the listener.
     */
    private void executeCleaningTask(OnStringListener listener, String html) {
        cancelParsingTask();
        mCleanTask = new CleanTask(html, listener);
        mCleanTask.execute();
    }

    /**
     * Runs on CleanTask's background thread. A style element with the generated CSS is appended to
     * head, and the body's class is replaced by the font-style class and the theme class joined
     * with a space.
     */
    private Document updateDocumentCss(Document readabilityDoc) {
        readabilityDoc.head().append("<style>" + ViewSettings.getInstance(getApplicationContext()).generateCss(getApplicationContext()) + "</style>");
        readabilityDoc.body().removeAttr("class");

        readabilityDoc.body().addClass(ViewSettings.getInstance(getApplicationContext()).getFontStyle().getStyleClass() + " " + ViewSettings.getInstance(getApplicationContext()).getTheme().getStyleClass());
        return readabilityDoc;
    }


    /**
     * Non-static inner task: it reads mUrl and mIsLoadingImages at run time, not when the task is
     * created.
     */
    private class CleanTask extends AsyncTask<Void, Void, Document> {

        OnStringListener mListener;
        String mHtmlString;

        CleanTask(String htmlString, OnStringListener listener) {
            mListener = listener;
            mHtmlString = htmlString;
        }

        @Override
        protected Document doInBackground(Void... params) {
            // Null input, no article found, or any exception all give a null result, which
            // onPostExecute reports as ERR_IO.
            Document readabilityDoc = null;
            try {
                if (mHtmlString == null) {
                    return null;
                }
                // The result is a quoted JavaScript string; without its quotes, loading it
                // through Properties unescapes it
                Properties javaScriptString = new Properties();
                // Example: the raw result "<p>a\"b</p>" (with quotes) is stripped to <p>a\"b</p>,
                // and Properties turns \" into a quote, giving <p>a"b</p>. A result shorter than
                // two characters throws in substring, and the catch turns that into null.
                String substring = mHtmlString.substring(1, mHtmlString.length() - 1);
                javaScriptString.load(new StringReader("key=" + substring));
                String html = javaScriptString.getProperty("key");
                if (html != null) {
                    readabilityDoc = ArticleFinder.findArticle(html, mUrl, true, mIsLoadingImages, getApplicationContext()).getDocument();
                    if (readabilityDoc != null) {
                        readabilityDoc = updateDocumentCss(readabilityDoc);
                    }
                }
            } catch (Exception e) {
            }
            return  readabilityDoc;
        }

        @Override
        protected void onPostExecute(Document html) {
            if (html == null) {
                mListener.onStringFailed(OnStringListener.ERR_IO);
            } else {
                mListener.onStringFetched(html);
            }
        }
    };

    /**
     * Null count or position leaves that extra out, so setPager sees -1 and keeps the pager
     * hidden.
     */
    public static Intent newIntent(Activity activity, String url, Integer listCount, Integer listPosition) {
        Intent intent = new Intent(activity, ExportActivity.class);
        if (listCount != null) {
            intent.putExtra(EXTRA_LIST_COUNT, listCount);
        }
        if (listPosition != null) {
            intent.putExtra(EXTRA_LIST_POSITION, listPosition);
        }
        intent.putExtra(Intent.EXTRA_TEXT, url);
        return intent;
    }

    public static Intent newIntent(Activity activity, String url) {
        return newIntent(activity, url, null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        processIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        setButtonsEnabled(true);
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mActionBeforePermissionRequest == CODE_ACTION_SAVE) {
                onSaveButtonPressed();
            } else if (mActionBeforePermissionRequest == CODE_ACTION_FOLDER) {
                onFolderButtonClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the origin WebView's history before leaving the screen.
        if (mWebViewOrigin.canGoBack()) {
            goToPrev();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebViewOrigin.saveState(outState);
        mWebViewClean.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebViewOrigin.restoreState(savedInstanceState);
        mWebViewClean.restoreState(savedInstanceState);
    }

    /**
     * Mirrors onCreate: the cleaning task is cancelled and the EventBus registration is removed
     * before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        cancelParsingTask();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void cancelParsingTask() {
        if (mCleanTask != null) {
            mCleanTask.cancel(true);
        }
    }

    @Subscribe
    public void onBookmarksChanged(OnBookmarksUpdatedEvent event) {
        mIsBookmarked = Bookmarks.getInstance().isBookmarked(mUrl);
        updateBookmarkButtonState();
    }

    @Subscribe
    public void onDriveSignInChanged(OnDriveSignInChanged event) {
        updateDriveButtonState();
    }

    /**
     * Picker results give a folder URI string and a file name, and mLastFileSaved is copied there.
     * A cancelled picker copies nothing, but the bar is still hidden.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The destination folder picker is started in askForDestinationFolder. The progress bar
        // is hidden whether the user picked a folder or cancelled.
        if (requestCode == BrowserActivity.REQUEST_CODE_FILE_DESTINATION_AND_NAME) {
            if (resultCode == RESULT_OK) {
                String folderUri = data.getStringExtra(BrowserActivity.EXTRA_LOCATION);
                DocumentFile destinationFolder = StorageHelper.folderFromUriString(folderUri);
                String fileName = data.getStringExtra(BrowserActivity.EXTRA_FILE_NAME);
                saveAndUploadFile(mLastFileSaved, destinationFolder, fileName);
            }
            hideSaveProgressBar();
        } else if (requestCode == DriveHelper.REQUEST_CODE_SIGN_IN) {
            DriveHelper.instance(getApplicationContext()).handleSignInResult(getApplicationContext(), data);
        }
    }

    /**
     * Looks the fragment up by its container id; null means the settings panel is closed.
     */
    private ViewSettingsFragment settingsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (ViewSettingsFragment) fragmentManager.findFragmentById(R.id.activity_export_view_settings_ui);
    }

    /**
     * commitAllowingStateLoss does not throw if called after state is saved. When the fragment is
     * already present, an empty transaction is committed.
     */
    public void showSettings() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewSettingsFragment settingsFragment = settingsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (settingsFragment == null){
            transaction.add(R.id.activity_export_view_settings_ui, ViewSettingsFragment.getInstance()).setCustomAnimations(android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
        transaction.commitAllowingStateLoss();
    }

    public void hideSettings() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewSettingsFragment settingsFragment = settingsFragment();
        if (settingsFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(settingsFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Settings changes rebuild the clean page by re-fetching and re-cleaning with the new CSS. If
     * the switch is off, this only hides the clean view.
     */
    @Subscribe
    public void onViewSettingsChanged(ViewSettingsUpdatedEvent event) {
        onCleanViewTapped();
    }

    /**
     * Callbacks run on the main thread from CleanTask.onPostExecute; every failure there is
     * reported as ERR_IO.
     */
    public interface OnStringListener {
        int ERR_NOT_RECOGNIZED = 0;
        int ERR_IO = 1;
        void onStringFetched(Document html);
        void onStringFailed(int errorCode);
    }
}
