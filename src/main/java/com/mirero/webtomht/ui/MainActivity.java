/*
 * Main screen where the user types, pastes or receives a web address and sends it to
 * ExportActivity. It also has buttons for the saved-content browser, bookmarks, the save-later
 * list and an overflow menu. onCreate wires every control and then asks the Bookmarks singleton to
 * fetch; the result arrives as an OnBookmarksUpdatedEvent that rebuilds the pinned-bookmark strip.
 * The activity stays registered on the default EventBus from onCreate until onDestroy. A text
 * watcher on the address field shows or hides the clear and go buttons, and the remove-ads button
 * is refreshed on every resume.
 */
package com.mirero.webtomht.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtomht.AdsHelper;
import com.mirero.webtomht.Bookmarks;
import com.mirero.webtomht.R;
import com.mirero.webtomht.events.OnBookmarksUpdatedEvent;
import com.mirero.webtomht.helpers.InAppPurchaseService;
import com.mirero.webtomht.helpers.PreferencesHelper;
import com.mirero.webtomht.helpers.RatingDialogHelper;
import com.mirero.webtomht.helpers.StorageHelper;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.Bookmark;
import com.mirero.webtomht.ui.browser.BrowserActivity;
import com.mirero.webtomht.ui.preferences.PreferencesActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds one inflated cell per pinned bookmark; emptied and refilled on every bookmark update.
     */
    private LinearLayout mPinnedLayout;

    private View mClearButton;

    private View mGoButton;

    private EditText mUrlEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before fetchBookmarks at the end of onCreate, so the update event produced by
        // that fetch is not missed.
        EventBus.getDefault().register(this);
        InAppPurchaseService.INSTANCE.init(getApplicationContext());


        // The coach screen opens here at most once per install, because the flag is written right
        // after launching it; the Help menu item can still reopen it through showCoachScreen.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("coach_main_shown", false)) {
            startActivity(CoachActivity.newIntent(this, R.layout.content_coach_main));
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("coach_main_shown", true).apply();
        }

        // Order matters: the clear button, the field and the go button must all exist before the
        // shared text below is set. setText fires afterTextChanged, which changes the visibility
        // of both buttons.
        setClearButton();
        setFolderButton();
        setUrlEdit();
        setGoButton();
        setClipboardButton();
        setBookmarksButton();
        setMoreButton();
        setSaveLaterButton();
        setPinnedLayout();
        setRemoveAdsButton();

        // Text shared into the app, or passed through newIntent, only pre-fills the address field;
        // it is not submitted automatically.
        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null)
                mUrlEdit.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }

        // Runs after setPinnedLayout, so the pinned layout exists when the resulting event is
        // handled.
        Bookmarks.getInstance().fetchBookmarks(getApplicationContext());
    }

    /**
     * Called from onCreate and again from onResume, so a purchase finished elsewhere shows as
     * removed when the user returns. Once ads are removed, the button has no click action.
     */
    private void setRemoveAdsButton() {
        Button removeAdsButton = findViewById(R.id.btn_ads_free);
        if (PreferencesHelper.getAdsRemoved()) {
            removeAdsButton.setText(R.string.ads_removed);
            removeAdsButton.setOnClickListener(null);
        } else {
            removeAdsButton.setText(R.string.remove_ads);
            removeAdsButton.setOnClickListener(view -> InAppPurchaseService.INSTANCE.queryRemoveAdsProductSku(this));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showCoachScreen() {
        startActivity(CoachActivity.newIntent(this, R.layout.content_coach_main));
    }

    private void setClearButton() {
        mClearButton = findViewById(R.id.activity_main_button_clear);
        // Setting empty text also fires the text watcher, which hides the clear and go buttons.
        mClearButton.setOnClickListener(view -> mUrlEdit.setText(""));
    }

    private void setPinnedLayout() {
        mPinnedLayout = findViewById(R.id.activity_main_pinned_layout);
    }

    private void setFolderButton() {
        findViewById(R.id.activity_main_open_folder).setOnClickListener(view -> onFolderButtonPressed());
    }

    private void setSaveLaterButton() {
        findViewById(R.id.activity_main_save_later).setOnClickListener(view -> startActivity(SaveLaterActivity.newIntent(this)));
    }

    private void setBookmarksButton() {
        findViewById(R.id.activity_main_bookmarks).setOnClickListener(view -> startActivity(BookmarksActivity.newIntent(this)));
    }

    private void setMoreButton() {
        findViewById(R.id.activity_main_more).setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.inflate(R.menu.menu_activity_main);
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_activity_main_feedback:
                        Utils.sendFeedback(this);
                        break;
                    case R.id.menu_activity_main_help:
                        showCoachScreen();
                        break;
                    case R.id.menu_activity_main_history:
                        startActivity(HistoryActivity.newIntent(this));
                        break;
                    case R.id.menu_activity_main_rate:
                        // Tries the store app URI first. If no installed app handles it,
                        // startActivity throws ActivityNotFoundException and the same listing
                        // opens as a web page instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mirero.webtomht")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mirero.webtomht")));
                        }
                        break;
                    case R.id.menu_activity_main_settings:
                        startActivity(new Intent(this, PreferencesActivity.class));
                        break;
                    default:
                        break;
                }
                return true;
            });
            popupMenu.show();
        });
    }

    /**
     * If the content folder check fails, the permission flow starts instead of the browser. When
     * the first result is granted, onRequestPermissionsResult calls this method again, which then
     * opens the root save folder.
     */
    private void onFolderButtonPressed() {
        if (!StorageHelper.checkContentFolderIsOk())
            StorageHelper.startFolderPermissionFlow(this);
        else
            startActivity(BrowserActivity.newIntent(this, StorageHelper.getRootSaveContentFolder()));
    }

    private void setClipboardButton() {
        findViewById(R.id.button_clipboard).setOnClickListener(view -> {
            String clippedText = getClippedText();
            if (clippedText != null) {
                mUrlEdit.setText(clippedText);
                mUrlEdit.setSelection(mUrlEdit.getText().length());
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.clipboard_is_empty), Toast.LENGTH_SHORT).show();
        });
    }

    private void setGoButton() {
        mGoButton = findViewById(R.id.button_go);
        mGoButton.setOnClickListener(view -> onUrlSubmit());
    }

    /**
     * Checks in order: an empty field gives a prompt, and text in which Utils.findUrl finds
     * nothing gives an error. Otherwise the whole field text, not just the part findUrl matched,
     * goes to ExportActivity. Both the go button and the keyboard Go action use this method.
     */
    private void onUrlSubmit() {
        String url = mUrlEdit.getText().toString();
        if (url.length() == 0) {
            Toast.makeText(this, getString(R.string.enter_web_address), Toast.LENGTH_SHORT).show();
        } else if (Utils.findUrl(url) == null) {
            Toast.makeText(this, getString(R.string.invalid_web_address), Toast.LENGTH_SHORT).show();
        } else {
            startActivity(ExportActivity.newIntent(this, url));
        }
    }

    private void setUrlEdit() {
        mUrlEdit = findViewById(R.id.edit_url);
        mUrlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button turns INVISIBLE and keeps its space in the layout, while the go
                // button turns GONE and gives up its space.
                if (editable.length() > 0) {
                    mClearButton.setVisibility(View.VISIBLE);
                    mGoButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.INVISIBLE);
                    mGoButton.setVisibility(View.GONE);
                }

            }
        });
        mUrlEdit.setOnEditorActionListener((textView, action, keyEvent) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                onUrlSubmit();
            }
            // Returning false leaves the editor action unconsumed, so default handling still runs
            // after a Go submit.
            return false;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the ad load and the rating-dialog trigger repeat whenever the
        // activity comes back from the background.
        AdsHelper.getInstance().loadAd(this);
        RatingDialogHelper.onTrigger(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRemoveAdsButton();
    }

    /**
     * Returns the text of the first item of the primary clip. Returns null when there is no
     * clipboard service, no clip, or the first item has no text; the clipboard button shows a
     * toast for null.
     */
    public String getClippedText() {
        String clippedText = null;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager != null && clipboardManager.getPrimaryClip() != null) {
            ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
            if(item != null) {
                CharSequence sequence = item.getText();
                if (sequence != null)
                    clippedText = sequence.toString();
            }
        }
        return clippedText;
    }

    /**
     * The url is optional; when present it travels as EXTRA_TEXT, the same extra onCreate reads
     * for shared text. NEW_TASK with CLEAR_TASK finishes every activity in the existing task, so
     * this screen starts fresh as the only one.
     */
    public static Intent newIntent(Activity activity, String url) {
        Intent intent = new Intent(activity, MainActivity.class);
        if (url != null)
            intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so any permission request whose first result is granted
        // retries opening the content folder.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onFolderButtonPressed();
    }

    @Subscribe
    public void updateUiData(OnBookmarksUpdatedEvent event) {
        // Each event carries the full bookmark list, so the strip is rebuilt rather than patched.
        // Unpinned bookmarks are skipped, and pinned ones keep the list's order.
        mPinnedLayout.removeAllViews();
        for (Bookmark bookmark : event.bookmarks) {
            if (bookmark.isPinned()) addPinned(bookmark);
        }
    }

    private void addPinned(Bookmark bookmark) {
        View cell = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_pinned, null);
        // Tapping a cell sends its URL straight to ExportActivity, skipping the empty and findUrl
        // checks of onUrlSubmit.
        cell.setOnClickListener(view -> startActivity(ExportActivity.newIntent(this, bookmark.getUrl())));
        ((TextView) cell.findViewById(R.id.item_pinned_title)).setText(bookmark.getTitle());
        ((TextView) cell.findViewById(R.id.item_pinned_url)).setText(bookmark.getUrl());
        mPinnedLayout.addView(cell);
    }
}
