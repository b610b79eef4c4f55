/*
 * Shows a saved web archive file in a WebView and lets the user follow links, step back through
 * pages and export the page as a shareable PDF. The File comes from the launching intent. onCreate
 * wires the views in order: the WebView and its clients are set up before loadMht loads the file,
 * and the share button's listener uses the save-progress view that is looked up just after it.
 * Load progress and page titles flow from the chrome client into the progress bar, the title text
 * and the history store, keyed by mUrl. Link taps never navigate inside the WebView; they open the
 * export screen for that URL instead.
 */
package com.mirero.webtomht.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.mirero.webtomht.AdsHelper;
import com.mirero.webtomht.History;
import com.mirero.webtomht.OnContentFileSaved;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.PreferencesHelper;
import com.mirero.webtomht.helpers.RatingDialogHelper;

import java.io.File;
import java.net.URL;

public class ContentViewActivity extends AppCompatActivity {

    /**
     * Archive file from EXTRA_MHT_FILE; it is loaded into the WebView and its name is reused for
     * the exported PDF.
     */
    private File mFile;
    /**
     * Comes from the "image_loading" preference, default true, and is applied to the WebView
     * settings in setWebView.
     */
    private boolean mIsLoadingImages;
    private ImageButton mShareButton;
    /**
     * Visible while a PDF is being produced, hidden again once the share or error result has been
     * handled.
     */
    private View mPdfSaveProgressBar;
    private ProgressBar mUrlLoadProgressBar;
    private TextView mTitleTextView;
    private WebView mWebView;
    private String mTitle;
    /**
     * URL used as the key when a new page title is written to history; only goToPrev assigns it.
     */
    private String mUrl;
    /**
     * Feeds page load progress into the top progress bar and passes received page titles to
     * updateTitle.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the load is finished and the bar is hidden; any lower value, for example 40,
            // shows the bar filled to 40.
            if (newProgress == 100) {
                mUrlLoadProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mUrlLoadProgressBar.setVisibility(View.VISIBLE);
                mUrlLoadProgressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Null or empty titles are ignored, so the previous title stays on screen and in
            // history.
            if (!TextUtils.isEmpty(title)) {
                updateTitle(title);
            }
        }
    };

    public static final String EXTRA_MHT_FILE = "extra_mht_file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_content);
        // Must be read before setWebView, which uses it to decide whether images load
        // automatically.
        mIsLoadingImages = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean("image_loading", true);
        mFile = (File) getIntent().getSerializableExtra(EXTRA_MHT_FILE);
        mTitleTextView = findViewById(R.id.activity_view_content_title_text_view);

        // The WebView has to exist before loadMht loads into it and before the share listener can
        // export its content.
        setWebView();
        setCloseButton();
        setLoadProgress();
        loadMht();
        setShareButton();
        mPdfSaveProgressBar = findViewById(R.id.activity_export_save_progress);

        // Each opening counts as a successful conversion for the rating prompt; an ad is only
        // considered when no rating dialog was triggered and ads have not been removed.
        RatingDialogHelper.onSuccessfulConversion();
        if (!RatingDialogHelper.onTrigger(this) && !PreferencesHelper.getAdsRemoved()) {
            AdsHelper.getInstance().showAdOnceADay(this, () -> {
            });
        }
    }

    private void setCloseButton() {
        findViewById(R.id.activity_view_content_button_close).setOnClickListener((view) -> {
            // When this screen is the only one in its task, for example after an import from
            // another app, closing opens the main screen instead of just finishing.
            if (isTaskRoot())
                startActivity(MainActivity.newIntent(this, null));
            else
                finish();
        });
    }

    private void setLoadProgress() {
        mUrlLoadProgressBar = findViewById(R.id.activity_view_content_progress_bar);
        // Tint the progress bar white on pre-Lollipop devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mUrlLoadProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            mUrlLoadProgressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the previous entry's URL before going back, so mUrl matches the page about to be
     * shown; with the current index at 2, entry 1 is taken.
     */
    private void goToPrev() {
        if (mWebView.canGoBack()) {
            WebBackForwardList history = mWebView.copyBackForwardList();
            if (history.getCurrentIndex() > 0) {
                updateUrl(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
            }
            mWebView.goBack();
        }
    }

    private void updateUrl(String url) {
        mUrl = url;
    }

    private void setWebView() {
        mWebView = findViewById(R.id.activity_view_content_web_view);
        // File and content access let the WebView read the archive from local storage.
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // Both shouldOverrideUrlLoading variants return true, so the WebView never navigates on
        // its own, and the SDK checks let only one of them handle a given click.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //  for SDK 21 and up
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    System.out.println("SDK_INT < 21 ---" + request.getUrl());
                    onLinkClicked(request.getUrl().toString());
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //  for SDK below 21
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.out.println("SDK_INT < 21 ---" + url);
                    onLinkClicked(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // After the default handling, the user is told there was a certificate problem.
                Toast.makeText(getApplicationContext(), getString(R.string.certificate_problem), Toast.LENGTH_LONG).show();
            }
        });

        mWebView.getSettings().setLoadsImagesAutomatically(mIsLoadingImages);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
    }

    /**
     * new URL throws for strings java.net.URL cannot parse, such as an unknown scheme, and any
     * such click, or a failed start of the export screen, is only logged.
     */
    private void onLinkClicked(String url) {
        //  only well-formed URLs are passed on to the export screen
        try {
            new URL(url);
            startActivity(ExportActivity.newIntent(this, url));
        } catch (Exception e) {
            System.out.println("Catching MHT url");
            e.printStackTrace();
        }

    }

    /**
     * Shows the title and stores it in history against the current mUrl.
     */
    private void updateTitle(String title) {
        mTitle = title;
        mTitleTextView.setText(title);
        History.getInstance().updateHistoryTitle(this, mUrl, title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdsHelper.getInstance().loadAd(this);
    }

    /**
     * Loads the archive directly by path as a file URL, which relies on the file access enabled in
     * setWebView.
     */
    private void loadMht() {
        mWebView.loadUrl("file:///" + mFile);
    }

    /**
     * Builds the intent that onCreate reads; the File travels as a Serializable extra.
     */
    public static Intent newIntent(Activity activity, File file) {
        Intent intent = new Intent(activity, ContentViewActivity.class);
        intent.putExtra(EXTRA_MHT_FILE, file);
        return intent;
    }

    /**
     * Back steps through WebView history first and only leaves the screen when there is nothing
     * left to go back to.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            goToPrev();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward state with the activity so onRestoreInstanceState can
        // restore it.
        mWebView.saveState(outState);
    }

    /**
     * The button is disabled and the progress view shown while the PDF is made; after a 500 ms
     * delay the file is shared or an error shown, and the button is re-enabled in both cases.
     */
    private void setShareButton() {
        mShareButton = findViewById(R.id.activity_view_content_button_export_pdf);
        mShareButton.setOnClickListener((view) -> {
            mPdfSaveProgressBar.setVisibility(View.VISIBLE);
            mShareButton.setEnabled(false);
            savePdfToInternal((file) -> new Handler().postDelayed(() -> {
                if (isFileOk(file)) {
                    sendFile(this, file, "application/pdf", "Export");
                } else {
                    showErrorMessage();
                }
                mShareButton.setEnabled(true);
                mPdfSaveProgressBar.setVisibility(View.INVISIBLE);
            }, 500));
        });
    }
    /**
     * FileProvider turns the file into a content URI, and the read-permission flag lets the app
     * chosen in the chooser open it.
     */
    public static void sendFile(Activity activity, File file, String mimeType, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri pdfUri = FileProvider.getUriForFile(activity, "com.mirero.webtomht.fileprovider", file);
        intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        intent.setType(mimeType);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The PDF name is the archive name with every "mht" replaced by "pdf", so page.mht becomes
     * page.pdf; the callback receives the resulting file.
     */
    public void savePdfToInternal(OnContentFileSaved onContentFileSaved) {
        ContentExporterPDF.exportContent(mWebView, mFile.getName().replace("mht", "pdf"), onContentFileSaved);
    }

    /**
     * A null, missing or zero-length file counts as a failed export.
     */
    private boolean isFileOk(File pdfFile) {
        return pdfFile != null && pdfFile.exists() && pdfFile.length() != 0;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView history saved in onSaveInstanceState.
        mWebView.restoreState(savedInstanceState);
    }

    private void showErrorMessage() {
        Toast.makeText(this, R.string.failed_to_create_pdf, Toast.LENGTH_LONG).show();
    }
}
