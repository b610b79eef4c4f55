/*
 * Browses the MHT files and folders under a save folder through DocumentFile, in one of two modes
 * chosen by EXTRA_REQUEST_CODE. In plain browsing (REQUEST_CODE_NONE), files open and items can be
 * renamed, deleted, exported or moved. In picker mode the screen lets the user choose a
 * destination folder, and for one mode a file name, then returns them as a result. mFiles holds
 * the sorted listing of mCurrentDir and is what every list position indexes; changes reload it and
 * then either update the list fragment (updateUiData) or replace it (updateCurrentDir). A move
 * starts a second instance of this activity in picker mode, and this instance performs the move in
 * onActivityResult. The root is the folder saved in PreferencesHelper, and back navigates up until
 * that root.
 */
package com.mirero.webtomht.ui.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.PreferencesHelper;
import com.mirero.webtomht.helpers.StorageHelper;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.MySimpleFile;
import com.mirero.webtomht.ui.dialogs.ConfirmationDialog;
import com.mirero.webtomht.ui.dialogs.EditTextDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class BrowserActivity extends AppCompatActivity implements EditTextDialog.EditTextDialogListener,
        FilesListFragment.OnFragmentInteractionListener, ConfirmationDialog.ConfirmationDialogListener {

    public static final String EXTRA_INITIAL_DIR_URI = "extra_initial_dir";
    public static final String EXTRA_LOCATION = "extra_location";
    public static final String EXTRA_FILE_NAME = "extra_file_name";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";

    public static final int REQUEST_CODE_FILE_RENAME = 1;
    public static final int REQUEST_CODE_FOLDER_RENAME = 2;
    public static final int REQUEST_CODE_DELETE_FOLDER = 3;
    public static final int REQUEST_CODE_FOLDER_CREATE = 4;
    public static final int REQUEST_CODE_FILE_MOVE = 5;
    public static final int REQUEST_CODE_FILE_DESTINATION_AND_NAME = 6;
    public static final int REQUEST_CODE_FOLDER_MOVE = 7;
    public static final int REQUEST_CODE_NONE = -1;

    private List<MySimpleFile> mFiles;

    private TextView mNameEdit;
    private View mEmptyView;
    private DocumentFile mCurrentDir;
    /**
     * Name of the item being moved, or the proposed name when saving; used to detect a clash in
     * the destination and to stop a folder being entered as its own destination.
     */
    private String mSelectionModeFileName;
    /**
     * Folder the screen opened in; a move whose destination equals it is treated as no move.
     */
    private DocumentFile mInitialDir;
    /**
     * Set in onStop so the next onStart reloads the listing after the user returns, e.g. from a
     * viewer or a child picker; it stays false on the first start because onCreate has already
     * loaded it.
     */
    private boolean mWasLeft = false;
    private int mRequestCode = REQUEST_CODE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        mRequestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, REQUEST_CODE_NONE);
        mSelectionModeFileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
        // The URI string comes from newIntent; a null result means the folder can no longer be
        // resolved.
        mCurrentDir = StorageHelper.findDirectory(Uri.parse(getIntent().getStringExtra(EXTRA_INITIAL_DIR_URI)));
        if (mCurrentDir == null) {
            // The save folder is no longer usable, so it is chosen again.
            StorageHelper.startFolderPermissionFlow(this);
            finish();
            return;
        }
        mInitialDir = mCurrentDir;

        // refreshFilesList must come before setEmptyView, which reads mFiles.size().
        refreshFilesList();
        setBackButton();
        setChangeFolderButton();
        setEmptyView();
        setDoneButton();
        setToolbarText();
        setNameEdit();
    }

    private void setBackButton() {
        ImageButton backButton = findViewById(R.id.activity_browser_button_close);
        backButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        // In picker mode the same button shows a close icon; both modes finish with
        // RESULT_CANCELED.
        if (mRequestCode != REQUEST_CODE_NONE) {
            backButton.setImageResource(R.drawable.ic_close);
        }
    }

    private void setChangeFolderButton() {
        View changeFolder = findViewById(R.id.browser_activity_change_folder);
        // Changing the root folder is offered only in plain browsing.
        if (mRequestCode != REQUEST_CODE_NONE) {
            changeFolder.setVisibility(View.GONE);
            return;
        }
        changeFolder.setVisibility(View.VISIBLE);
        changeFolder.setOnClickListener(v -> {
            StorageHelper.startFolderPermissionFlow(this);
            finish();
        });

    }

    private void setNameEdit() {
        if (mRequestCode != REQUEST_CODE_FILE_DESTINATION_AND_NAME) {
            findViewById(R.id.activity_browser_edit_name_layout).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.activity_browser_button_clear_name)
                .setOnClickListener(v -> mNameEdit.setText(""));
        findViewById(R.id.activity_browser_edit_name_layout).setVisibility(View.VISIBLE);
        mNameEdit = findViewById(R.id.activity_browser_edit_name);
        // The field shows the name without its extension; getEnteredName appends ".mht" again.
        mNameEdit.setText(StorageHelper.removeExtension(mSelectionModeFileName));
    }

    private void setToolbarText() {
        TextView toolbarText = findViewById(R.id.activity_browser_title);
        if (mRequestCode != REQUEST_CODE_NONE) {
            toolbarText.setText(R.string.select_destination_folder);
        } else {
            toolbarText.setText(R.string.your_mht_files);
        }
    }

    @Override
    protected void onStop() {
        mWasLeft = true;
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setListFragment();
        if (mWasLeft) {
            updateUiData();
        }
    }

    // file name include extension
    private MySimpleFile findFileByName(String name) {
        // Returns the first entry whose name matches exactly, or null when the current folder has
        // none.
        for (MySimpleFile file : mFiles) {
            if (file.documentFile.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

     private void setDoneButton() {
        if (mRequestCode == REQUEST_CODE_NONE) {
            return;
        }

        View done = findViewById(R.id.activity_browser_select_folder_button);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(v -> {
            Intent resultIntent = new Intent();
            switch (mRequestCode) {
                // Returns the typed name and the current folder; a blank name shows a toast and
                // keeps the picker open.
                case REQUEST_CODE_FILE_DESTINATION_AND_NAME:
                    String fileName = getEnteredName();
                    if (fileName != null) {
                        resultIntent.putExtra(BrowserActivity.EXTRA_FILE_NAME, fileName);
                        resultIntent.putExtra(BrowserActivity.EXTRA_LOCATION, mCurrentDir.getUri().toString());
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                    break;
                case REQUEST_CODE_FILE_MOVE:
                case REQUEST_CODE_FOLDER_MOVE:
                    // Finishing without setResult gives the caller RESULT_CANCELED, so nothing is
                    // moved.
                    if (mCurrentDir.getUri().equals(mInitialDir.getUri())) { // same folder selected
                        finish();
                        break;
                    }
                    // A name clash in the chosen folder keeps the picker open so another folder
                    // can be picked.
                    if (findFileByName(mSelectionModeFileName) != null) {
                        showToast(getString(R.string.file_name_is_used));
                        break;
                    }
                    resultIntent.putExtra(BrowserActivity.EXTRA_FILE_NAME, mSelectionModeFileName);
                    resultIntent.putExtra(BrowserActivity.EXTRA_LOCATION, mCurrentDir.getUri().toString());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                    break;
            }
        });
    }

    private String getEnteredName() {
        String fileName = mNameEdit.getText().toString();
        if (fileName.isEmpty()) {
            showToast(getString(R.string.name_cant_be_blank));
            return null;
        }

        // E.g. "page" becomes "page.mht"; duplicates are not checked here.
        return fileName + ".mht";
    }

    private void showToast(String text) {

        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void setListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_browser_content);
        // A fragment already in the container, e.g. one restored by the FragmentManager after
        // recreation, is kept.
        if (fragment == null) {
            replaceListFragment();
        }
    }

    private void replaceListFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FilesListFragment fragment = FilesListFragment.newInstance(
                mRequestCode != REQUEST_CODE_NONE, mCurrentDir.getName(), isRootFolder());
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(
                android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(R.id.activity_browser_content, fragment).commit();
        fragment.populateList(this, mFiles);
    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_browser_empty_view);
        updateEmptyView();
    }

    private static List<MySimpleFile> sortFiles(List<MySimpleFile> files) {
        // Folders come first, then newer lastModified first within each group; e.g. folder A (1),
        // file B (5), file C (9) sort as A, C, B. The list is sorted in place and the same list is
        // returned.
        Collections.sort(files, (a, b) -> {
            if (a.isFolder && !b.isFolder) return -1;
            else if (!a.isFolder && b.isFolder) return 1;
            else return Long.compare(b.lastModified, a.lastModified);
        });
        return files;
    }

    private void updateEmptyView() {
        // INVISIBLE keeps the empty view's layout space while hiding it.
        if (mFiles.size() > 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void findDirByUri() {
    }

    /**
     * Picker-mode intent: the child opens in currentDir and uses initialFileName for clash checks
     * and the name field.
     */
    public static Intent newIntent(Activity activity, int requestCode, DocumentFile currentDir, String initialFileName) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_INITIAL_DIR_URI, currentDir.getUri().toString());
        intent.putExtra(EXTRA_FILE_NAME, initialFileName);
        return intent;
    }

    /**
     * Without a request code the new screen runs in plain browsing mode.
     */
    public static Intent newIntent(Activity activity, DocumentFile currentDir) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra(EXTRA_INITIAL_DIR_URI, currentDir.getUri().toString());
        return intent;
    }

    @Override
    public String getErrorMessage(String oldText) {
        return null;
    }

    @Override
    public void onConfirmationActionSubmitted(int requestCode, int position) {
        switch (requestCode) {
            case REQUEST_CODE_DELETE_FOLDER:
                // position indexes mFiles as it was when the dialog opened; the list is reloaded
                // after the delete.
                deleteFileOrDirectory(mFiles.get(position).documentFile);
                updateUiData();
                break;
        }
    }

    @Override
    public void onDialogActionSubmitted(int requestCode, String newText, String oldText, int position) {
        switch (requestCode) {
            case REQUEST_CODE_FILE_RENAME:
                // File names in mFiles include ".mht", so the typed name is extended before the
                // clash check; an unchanged name or a clash returns without reloading.
                if (oldText.equals(newText) || isNameDuplication(newText + ".mht")) {
                    return;
                }
                StorageHelper.renameContentFile(mFiles.get(position).documentFile.getUri(), newText + ".mht", mCurrentDir);
                break;
            case REQUEST_CODE_FOLDER_RENAME:
                if (oldText.equals(newText) || isNameDuplication(newText)) {
                    return;
                }
                mFiles.get(position).documentFile.renameTo(newText);
                break;
            // Folder creation has no clash check here.
            case REQUEST_CODE_FOLDER_CREATE:
                StorageHelper.createFolder(mCurrentDir, newText);
                break;
        }
        updateUiData();
    }

    private boolean isNameEmpty(String newName) {
        if (newName.isEmpty()) {
            Toast.makeText(this, getString(R.string.name_cant_be_blank), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private boolean isNameDuplication(String newName) {
        for (MySimpleFile file : mFiles) {
            if (file.name.equals(newName)) {
                Toast.makeText(this, getString(R.string.file_name_is_used), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the listing, rebuilds the list fragment for the new folder's name and root flag,
     * then updates the empty view.
     */
    private void updateCurrentDir(DocumentFile newDir) {
        mCurrentDir = newDir;
        refreshFilesList();
        replaceListFragment();
        updateEmptyView();
    }

    private void deleteFileOrDirectory(DocumentFile docFile) {
        // The listing is reloaded only when the delete reports success.
        if (StorageHelper.deleteFileOrDirectory(docFile)) {
            updateUiData();
        }
    }

    private void updateUiData() {
        refreshFilesList();
        // Assumes the container holds a FilesListFragment, which setListFragment ensures from
        // onStart.
        findFragment().updateData(mFiles);
        updateEmptyView();
    }

    private void refreshFilesList() {
        mFiles = StorageHelper.listFilesInFolder(mCurrentDir);
        sortFiles(mFiles);
    }

    private FilesListFragment findFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return  (FilesListFragment) fm.findFragmentById(R.id.activity_browser_content);
    }

    @Override
    public void onBackPressed() {
        // Back moves up one folder until the root is reached, and only then leaves the screen.
        if (!isRootFolder()) {
            upFolder();
        } else {
            super.onBackPressed();
        }
    }

    private void upFolder() {
        if (isRootFolder()) {
            return;
        }
        updateCurrentDir(mCurrentDir.getParentFile());
    }

    /**
     * The root is recognised by comparing URI strings with the folder saved in preferences.
     */
    private boolean isRootFolder() {
        String rootUriString = StorageHelper
                .folderFromUriString(PreferencesHelper.getFolderToSave())
                .getUri().toString();
        return mCurrentDir.getUri().toString().equals(rootUriString);
    }

    @Override
    public void onNewFolderClicked() {
        // Position -1 marks that no list item is involved.
        showNameDialog(REQUEST_CODE_FOLDER_CREATE, "", R.string.create_folder, R.string.enter_folder_name, -1);
    }

    @Override
    public void onUpFolderClicked() {
        upFolder();
    }

    @Override
    public void onItemClicked(int position) {
        DocumentFile f = mFiles.get(position).documentFile;
        // Files open only in plain browsing, after being copied to internal storage; in picker
        // mode taps on files do nothing.
        if (f.isFile() && mRequestCode == REQUEST_CODE_NONE) {
            File filePath = StorageHelper.copyFromExternalToInternal(f);
            Utils.viewContent(BrowserActivity.this, filePath);
        } else if (f.isDirectory()) {
            // Stops the folder being moved from being entered as its own destination: same name
            // and same parent as the folder the picker started in.
            if (f.getName().equals(mSelectionModeFileName)
                    && f.getParentFile().getUri().equals(mInitialDir.getUri())) {
                Toast.makeText(getApplicationContext(), getString(R.string.cant_be_moved_to_itself), Toast.LENGTH_LONG).show();
                return;
            }
            updateCurrentDir(f);
            }
        }

    @Override
    public void onItemMenuClicked(int position, int menuItem) {
        MySimpleFile file = mFiles.get(position);
        DocumentFile f = file.documentFile;

        switch (menuItem) {
            case R.id.menu_item_folder_rename:
                showNameDialog(REQUEST_CODE_FOLDER_RENAME, f.getName(), R.string.rename, R.string.enter_folder_name, position);
                break;
            case R.id.menu_item_folder_delete:
                // An empty folder is deleted at once; a non-empty one needs confirmation, handled
                // in onConfirmationActionSubmitted.
                if (f.listFiles().length == 0) {
                    deleteFileOrDirectory(f);
                    updateUiData();
                } else {
                    ConfirmationDialog.newInstance(REQUEST_CODE_DELETE_FOLDER, getString(R.string.delete_folder),
                            getString(R.string.dialog_text_delete_folder), getString(R.string.ok), position)
                            .show(getSupportFragmentManager(), null);
                }
                break;
            // Files are deleted without confirmation.
            case R.id.menu_item_content_delete:
                deleteFileOrDirectory(f);
                break;
            case R.id.menu_item_content_export:
                Utils.sendFile(this, f);
                break;
            case R.id.menu_item_content_move:
                // The picker opens in the current folder with this file's name; the result comes
                // back in onActivityResult.
                startActivityForResult(newIntent(this, REQUEST_CODE_FILE_MOVE, mCurrentDir, file.name), REQUEST_CODE_FILE_MOVE);
                break;
            case R.id.menu_item_folder_move:
                startActivityForResult(newIntent(this, REQUEST_CODE_FOLDER_MOVE, mCurrentDir, file.name), REQUEST_CODE_FOLDER_MOVE);
                break;
            case R.id.menu_item_content_rename:
                // The dialog shows the name without ".mht", and onDialogActionSubmitted adds it
                // back.
                showNameDialog(REQUEST_CODE_FILE_RENAME, StorageHelper.removeExtension(file.name), R.string.rename, R.string.enter_file_name, position);
                break;
        }
    }

    private void showNameDialog(int requestCode, String text, int titleRes, int hintRes, int position) {
        EditTextDialog.newInstance(requestCode,
                text, getString(titleRes), getString(R.string.ok), getString(hintRes), position)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_CODE_FILE_MOVE) {
                    // The file is looked up by name in the current listing and moved only if it is
                    // still a file.
                    DocumentFile destinationDir = StorageHelper.folderFromUriString(
                            data.getStringExtra(BrowserActivity.EXTRA_LOCATION));

                    MySimpleFile file = findFileByName(data.getStringExtra(BrowserActivity.EXTRA_FILE_NAME));
                    if (file != null && file.documentFile.isFile()) {
                        StorageHelper.moveFile(file.documentFile, mCurrentDir, destinationDir);
                    }
                } else if (requestCode == REQUEST_CODE_FOLDER_MOVE) {
                    DocumentFile destinationDir = StorageHelper.folderFromUriString(
                            data.getStringExtra(BrowserActivity.EXTRA_LOCATION));
                    // The folder is found by name in the current listing and moved from the
                    // current folder to the chosen one.
                    StorageHelper.moveFolder(findFileByName(
                            data.getStringExtra(BrowserActivity.EXTRA_FILE_NAME)).documentFile, mCurrentDir, destinationDir);
                }
                // Reloads after any accepted result; onStart also reloads because mWasLeft was set
                // when the picker opened.
                updateUiData();
            }
    }
}
