/*
 * Receives an archive file from another app, hands it to ContentViewActivity and finishes without
 * showing any UI of its own. For a content URI the data is copied into a temp file in the app's
 * temp content folder, which is cleared first; for a file URI the path is used directly. Any
 * exception along the way shows a failed-to-open message, and the activity finishes in both cases.
 */
package com.mirero.webtomht.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportMhtActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Holds the provider's display name for content URIs, or the whole URI string for file
            // URIs.
            String fileName = getFileName(getIntent().getData());
            File file = null;
            if (getIntent().getData().getScheme().equals("content")) {
                File externalContentFolder = StorageHelper.getExportTempContentFolder(getApplicationContext());
                InputStream is = getContentResolver().openInputStream(getIntent().getData());
                StorageHelper.clearFolder(externalContentFolder);
                if (fileName != null) {
                    // Only the last path segment is kept, so a display name like a/b/page.mht
                    // becomes page.mht.
                    fileName = new File(fileName).getName();
                }
                file = StorageHelper.getTempContentFile(getApplicationContext(), fileName);
                copyFileToInternal(file, is);
            } else if (getIntent().getData().getScheme().equals("file")) {
                // fileName is the full file URI string here, so it is parsed back to get the path.
                Uri uri = Uri.parse(fileName);
                file = new File(uri.getPath());
            }
            Intent intent = ContentViewActivity.newIntent(this, file);
            // The viewer is started in a new task, clearing any activities above an existing
            // instance of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.failed_to_open_mht, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Copies the stream in 4096-byte chunks; try-with-resources closes both streams even when a
     * read or write fails, and the error reaches onCreate's catch.
     */
    private void copyFileToInternal(File out, InputStream is) throws Exception {
        try (InputStream in = is; OutputStream outStream = new FileOutputStream(out)) {
            byte buf[] = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }
        }
    }


    /**
     * Returns null for schemes other than content and file, or when the provider returns no row.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            result = uri.toString();
        }
        return result;
    }
}
