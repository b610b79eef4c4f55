/*
 * Form screen for adding a new bookmark or editing an existing one, chosen by the mode extra.
 * Intent extras prefill the title and URL fields, and the mode sets the screen title and button
 * label. On save the typed URL must be non-empty and accepted by Utils.findUrl, whose result is
 * what gets stored, and the title must be non-empty. In edit mode the original URL from the intent
 * identifies which bookmark to update.
 */
package com.mirero.webtomht.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtomht.Bookmarks;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.Bookmark;

public class CreateBookmarkActivity extends AppCompatActivity {

    /**
     * Values carried in EXTRA_MODE; a missing extra falls back to MODE_CREATE.
     */
    public static final int MODE_CREATE = 0;
    public static final int MODE_EDIT = 1;

    private static final String EXTRA_MODE = "extra_mode";
    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_TITLE = "extra_title";

    private TextView mScreenTitle;
    private EditText mTitleEdit;
    private EditText mUrlEdit;
    private int mMode;
    /**
     * URL from the intent; in edit mode it is the key of the bookmark being changed, kept apart
     * from whatever the user types.
     */
    private String mInitialUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bookmark);
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_CREATE);
        mInitialUrl = getIntent().getStringExtra(EXTRA_URL);
        setScreenTitle();
        setTitleField();
        setUrlField();
        setAddButton();
        setCloseButton();
    }

    private void setScreenTitle() {
        // Any mode other than MODE_CREATE is treated as editing, here and for the button label.
        @StringRes int titleRes = mMode == MODE_CREATE ? R.string.new_bookmark : R.string.edit_bookmark;
        mScreenTitle = findViewById(R.id.activity_create_bookmark_screen_title);
        mScreenTitle.setText(titleRes);
    }

    private void setCloseButton() {
        findViewById(R.id.activity_new_bookmark_close).setOnClickListener((view) -> finish());
    }

    private void setUrlField() {
        mUrlEdit = findViewById(R.id.activity_new_bookmark_url);
        if (mInitialUrl != null) mUrlEdit.setText(mInitialUrl);
    }

    private void setTitleField() {
        mTitleEdit = findViewById(R.id.activity_new_bookmark_title);
        String initialTitle = getIntent().getStringExtra(EXTRA_TITLE);
        if (initialTitle != null)
            mTitleEdit.setText(initialTitle);
    }

    /**
     * Checks run in order and stop at the first failure, keeping the screen open; all three
     * failures, including an empty title, show the same invalid-web-address message.
     */
    private void setAddButton() {
        Button button = findViewById(R.id.activity_new_bookmark_button_add);
        button.setText(mMode == MODE_CREATE ? R.string.add : R.string.save);
        button.setOnClickListener((view) -> {
            String url = mUrlEdit.getText().toString();
            if (TextUtils.isEmpty(url)) {
                showInvalidWebAddress();
                return;
            }

            // A null result means no usable URL was found; otherwise the returned string replaces
            // what was typed.
            url = Utils.findUrl(url);
            if (url == null) {
                showInvalidWebAddress();
                return;
            }

            String title = mTitleEdit.getText().toString();
            if (TextUtils.isEmpty(title)) {
                showInvalidWebAddress();
                return;
            }

            // New bookmarks are stamped with the current time; edits pass mInitialUrl so the old
            // entry is found even when the URL itself changed.
            if (mMode == MODE_CREATE) {
                Bookmarks.getInstance().addBookmark(getApplicationContext(), new Bookmark(url, title, System.currentTimeMillis(), false));
            } else {
                Bookmarks.getInstance().updateBookmark(getApplicationContext(), mInitialUrl, url, title, false);
            }
            finish();
        });
    }

    private void showInvalidWebAddress() {
        Toast.makeText(getApplicationContext(), getString(R.string.invalid_web_address), Toast.LENGTH_SHORT).show();
    }

    /**
     * Null url or title leaves that field empty; mode should be MODE_CREATE or MODE_EDIT.
     */
    public static Intent newIntent(Activity activity, String url, String title, int mode) {
        Intent intent = new Intent(activity, CreateBookmarkActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }
}
