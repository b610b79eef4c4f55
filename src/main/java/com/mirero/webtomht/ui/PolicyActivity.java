/*
 * Shows a policy page bundled in the app's assets inside a WebView, chosen by the intent's data
 * URI. The authority becomes the screen title, and the first path segment names the asset file
 * under the policy folder. For example, authority "terms" with path "/terms.html" gives the title
 * "terms" and loads PATH_PREFIX + "terms.html". The chosen link is kept in the instance state, so
 * a recreated activity reloads the same page instead of reading the intent again.
 */
package com.mirero.webtomht.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirero.webtomht.R;

import java.util.List;

public class PolicyActivity extends AppCompatActivity {

    private static final String PATH_PREFIX = "file:///android_asset/policy/";
    private SharedPreferences mSharedPreferences;
    private static final String EXTRA_KEY_LINK = "EXTRA_KEY_LINK";
    private String mLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_policy);

        Toolbar toolbar = findViewById(R.id.activity_export_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Intent data is read only on a fresh start; after recreation the saved link is used. A
        // URI with no path segments leaves mLink unset.
        if (savedInstanceState == null && getIntent() != null && getIntent().getData() != null) {
            setTitle(getIntent().getData().getAuthority());
            List<String> segments = getIntent().getData().getPathSegments();
            if (segments != null && segments.size() > 0)
                mLink = PATH_PREFIX + segments.get(0);
        } else if (savedInstanceState != null) {
            mLink = savedInstanceState.getString(EXTRA_KEY_LINK);
        }

        WebView webView = findViewById(R.id.webview);
        if (webView != null) {
            // Asset pages are decoded as UTF-8 when they declare no encoding of their own.
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.loadUrl(mLink);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_KEY_LINK, mLink);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLink = savedInstanceState.getString(EXTRA_KEY_LINK);
    }

    public void onRadioButtonClicked(View view) {
        ((RadioButton) view).isChecked();
        view.getId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow finishes this screen rather than navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
