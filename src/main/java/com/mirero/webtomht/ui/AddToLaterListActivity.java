/*
 * Receives shared text and shows no screen of its own. It extracts a URL from EXTRA_TEXT through
 * Utils.findUrl and stores it as an unsaved save-later item, with the share subject as the title
 * and the current time as the date, then finishes.
 */
package com.mirero.webtomht.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtomht.R;
import com.mirero.webtomht.SaveLaterList;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.SaveLaterItem;

public class AddToLaterListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String urlToAdd = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        // Missing or empty text ends the activity at once, before any URL lookup.
        if (TextUtils.isEmpty(urlToAdd)) {
            finish();
            return;
        }
        String url = Utils.findUrl(urlToAdd);
        // Text without a URL that findUrl recognizes finishes silently, with no toast and nothing
        // stored.
        if (!TextUtils.isEmpty(url)) {
            Toast.makeText(getApplicationContext(), getString(R.string.added_to_save_later), Toast.LENGTH_SHORT).show();
            SaveLaterList.getInstance().addOrUpdateToSaveLater(getApplicationContext(), new SaveLaterItem(url, subject, System.currentTimeMillis(), false));
        }
        finish();
    }
}
