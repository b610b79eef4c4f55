/*
 * Shows a message screen whose button opens the system folder picker. When the user picks a
 * folder, its URI string is stored as the save location, and a persistable read/write grant keeps
 * access after the app restarts. Any RESULT_OK result closes the screen.
 */
package com.mirero.webtomht;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtomht.helpers.PreferencesHelper;

public class SelectFolderMessageActivity extends AppCompatActivity {
    public static final int REQUEST_FOLDER_PERMISSION = 121212;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder_message);
        findViewById(R.id.ask_folder_message_button).setOnClickListener(v -> askFolderPermission(SelectFolderMessageActivity.this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result, such as backing out of the picker, leaves this screen open with its
        // button still available.
        if (resultCode == RESULT_OK ) {
            if(requestCode == REQUEST_FOLDER_PERMISSION && data != null){
                Uri folderUri = data.getData();

                PreferencesHelper.setFolderToSave(data.getData().toString());

                // Without taking the persistable grant, access to the picked tree URI ends when
                // the app process ends.
                MyApplication.getAppContext().getContentResolver().takePersistableUriPermission(folderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
                finish();
        }
    }

    public void askFolderPermission(Activity activity){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        activity.startActivityForResult(intent, REQUEST_FOLDER_PERMISSION);
    }


}
