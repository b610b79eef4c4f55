/*
 * Covers the file browser over a save folder that FolderDocumentsProvider serves from a temporary
 * directory. The tests check listing order, opening files, creating, renaming, deleting and moving
 * items, the folder picker started for a move, revoked access, and the StorageHelper naming rules.
 * Before each test, the folder is set as the save folder with read and write access taken, and two
 * files, two folders and one nested file are created with fixed modification times. Helpers build
 * rows from the adapter and idle the main looper after each click, so dialogs, menus and reloads
 * finish before the assertions.
 */
package com.mirero.webtomht.ui.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.PreferencesHelper;
import com.mirero.webtomht.helpers.StorageHelper;
import com.mirero.webtomht.host.FolderDocumentsProvider;
import com.mirero.webtomht.host.Screen;
import com.mirero.webtomht.model.MySimpleFile;
import com.mirero.webtomht.ui.ContentViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BrowserActivityTest extends AppTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File mRoot;

    /**
     * The times set the order a-folder (2000), b-folder (1000), new.mht (3000), old.mht (1000):
     * folders come first and the newest comes first within each group. b-folder gets its time only
     * after inner.mht is written, because adding a file changes a directory's modification time.
     */
    @Before
    public void chooseFolder() throws IOException {
        mRoot = temp.getRoot();
        Uri tree = FolderDocumentsProvider.install(mRoot);
        PreferencesHelper.setFolderToSave(tree.toString());
        // Taking the persistable permission here matters because one test releases it to show that
        // the browser asks for a folder again.
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        file("old.mht", 1_000);
        file("new.mht", 3_000);
        file("b-folder/inner.mht", 1_000);
        new File(mRoot, "a-folder").mkdir();
        new File(mRoot, "a-folder").setLastModified(2_000);
        new File(mRoot, "b-folder").setLastModified(1_000);
    }

    private void file(String path, long modified) throws IOException {
        File file = new File(mRoot, path);
        file.getParentFile().mkdirs();
        // Each file gets a minimal MIME header and a body holding its own path, so it is non-empty
        // and tells apart from the others.
        Files.writeString(file.toPath(), "MIME-Version: 1.0\r\n\r\n<html><body>" + path + "</body></html>");
        file.setLastModified(modified);
    }

    /**
     * Starts browsing at the root save folder's URI; requestCode and fileName are passed through
     * as extras, with REQUEST_CODE_NONE and a null name for plain browsing.
     */
    private BrowserActivity open(int requestCode, String fileName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_INITIAL_DIR_URI, StorageHelper.getRootSaveContentFolder().getUri().toString())
                .putExtra(BrowserActivity.EXTRA_REQUEST_CODE, requestCode)
                .putExtra(BrowserActivity.EXTRA_FILE_NAME, fileName);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /**
     * Reads names from the adapter's items, so the array follows the adapter's sort order.
     */
    private static String[] names(BrowserActivity browser) {
        ListView list = browser.findViewById(R.id.fragment_files_list);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((MySimpleFile) list.getAdapter().getItem(i)).name;
        }
        return names;
    }

    private static void tapRow(BrowserActivity browser, int position) {
        ListView list = browser.findViewById(R.id.fragment_files_list);
        list.getAdapter().getView(position, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rowMenu(BrowserActivity browser, int position, String item) {
        ListView list = browser.findViewById(R.id.fragment_files_list);
        android.view.View row = list.getAdapter().getView(position, null, list);
        // Folder rows and file rows use different ids for their more buttons, so the id is chosen
        // from the item's isFolder flag.
        int more = ((MySimpleFile) list.getAdapter().getItem(position)).isFolder ? R.id.item_folder_more : R.id.item_file_content_more;
        row.findViewById(more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screen.clickMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the name field only when text is given; null confirms the dialog as it stands, as
     * with the delete confirmation.
     */
    private static void answerDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.dialog_create_edit_folder_name)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFoldersFirstNewestFirstOpensFilesAndManagesFolders() {
        BrowserActivity browser = open(BrowserActivity.REQUEST_CODE_NONE, null);
        assertArrayEquals(new String[]{"a-folder", "b-folder", "new.mht", "old.mht"}, names(browser));

        // Position 2 is new.mht. Tapping a file opens the viewer with a local, non-empty File
        // passed as EXTRA_MHT_FILE.
        tapRow(browser, 2);
        Intent view = nextStarted(browser, ContentViewActivity.class);
        File local = (File) view.getSerializableExtra(ContentViewActivity.EXTRA_MHT_FILE);
        assertEquals("new.mht", local.getName());
        assertTrue(local.length() > 0);

        // The new folder "made" is listed first afterwards, because its modification time is the
        // current time and so the newest among the folders.
        browser.findViewById(R.id.fragment_files_create_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerDialog("made");
        assertTrue(new File(mRoot, "made").isDirectory());

        // After the create, position 2 is b-folder. It holds inner.mht, so a confirmation dialog
        // must be answered before it is deleted.
        rowMenu(browser, 2, "menu_item_folder_delete");
        answerDialog(null);
        assertFalse(new File(mRoot, "b-folder").exists());
        assertArrayEquals(new String[]{"made", "a-folder", "new.mht", "old.mht"}, names(browser));
    }

    @Test
    public void enteringAFolderAndGoingBackUp() {
        BrowserActivity browser = open(BrowserActivity.REQUEST_CODE_NONE, null);
        android.view.View empty = browser.findViewById(R.id.activity_browser_empty_view);
        // Position 1 is b-folder. Back from inside it reloads the root's four entries and does not
        // finish the activity.
        tapRow(browser, 1);
        assertArrayEquals(new String[]{"inner.mht"}, names(browser));
        browser.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, names(browser).length);
        assertFalse(browser.isFinishing());

        // a-folder is empty, so the empty view shows; going back up sets it to INVISIBLE, not
        // GONE.
        tapRow(browser, 0);
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());
        browser.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.INVISIBLE, empty.getVisibility());
    }

    @Test
    public void aSaveFolderWhoseAccessWasRevokedIsAskedForAgain() {
        // Only the initial folder URI is given, and its permission is released, so create() alone
        // finishes the browser and starts SelectFolderMessageActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_INITIAL_DIR_URI, PreferencesHelper.getFolderToSave());
        RuntimeEnvironment.getApplication().getContentResolver().releasePersistableUriPermission(Uri.parse(PreferencesHelper.getFolderToSave()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).create().get();
        assertTrue(browser.isFinishing());
        assertTrue(nextStarted(browser, com.mirero.webtomht.SelectFolderMessageActivity.class) != null);
    }

    @Test
    public void renameKeepsTheFileExtensionRefusesATakenNameAndRenamesFolders() {
        BrowserActivity browser = open(BrowserActivity.REQUEST_CODE_NONE, null);
        // The rename dialog is filled in without ".mht", and the extension is added back on save,
        // which turns "renamed" into renamed.mht.
        rowMenu(browser, 2, "menu_item_content_rename");
        assertEquals("new", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_create_edit_folder_name)).getText().toString());
        answerDialog("renamed");
        assertTrue(new File(mRoot, "renamed.mht").exists());

        // renamed.mht keeps new.mht's time of 3000, so position 3 is still old.mht; taking the
        // name renamed again is refused with a toast, and old.mht is left in place.
        rowMenu(browser, 3, "menu_item_content_rename");
        answerDialog("renamed");
        assertEquals(browser.getString(R.string.file_name_is_used), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(mRoot, "old.mht").exists());

        // Position 0 is a-folder.
        rowMenu(browser, 0, "menu_item_folder_rename");
        answerDialog("c-folder");
        assertTrue(new File(mRoot, "c-folder").isDirectory());
    }

    @Test
    public void aFileOrAnEmptyFolderIsDeletedWithoutAsking() {
        BrowserActivity browser = open(BrowserActivity.REQUEST_CODE_NONE, null);
        // a-folder is empty and is deleted without a dialog; the list then reads b-folder,
        // new.mht, old.mht, so position 2 is old.mht.
        rowMenu(browser, 0, "menu_item_folder_delete");
        assertFalse(new File(mRoot, "a-folder").exists());
        rowMenu(browser, 2, "menu_item_content_delete");
        assertFalse(new File(mRoot, "old.mht").exists());
        assertArrayEquals(new String[]{"b-folder", "new.mht"}, names(browser));
    }

    @Test
    public void movingAFileIntoAFolderAndTheRulesOfThePicker() {
        BrowserActivity browser = open(BrowserActivity.REQUEST_CODE_NONE, null);
        // Position 3 is old.mht. Move starts another BrowserActivity for a result with
        // REQUEST_CODE_FILE_MOVE.
        rowMenu(browser, 3, "menu_item_content_move");
        IntentForResult move = nextStartedForResult(browser, BrowserActivity.class);
        assertEquals(BrowserActivity.REQUEST_CODE_FILE_MOVE, move.requestCode);

        BrowserActivity sameFolder = Robolectric.buildActivity(BrowserActivity.class, move.intent).setup().get();
        // Choosing the folder the file is already in ends the picker with RESULT_CANCELED.
        sameFolder.findViewById(R.id.activity_browser_select_folder_button).performClick();
        assertTrue(sameFolder.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(sameFolder).getResultCode());

        BrowserActivity picker = Robolectric.buildActivity(BrowserActivity.class, move.intent).setup().get();
        // The picker enters b-folder and selects it; returnResult hands that result back to the
        // first browser, which then moves the file.
        tapRow(picker, 1);
        picker.findViewById(R.id.activity_browser_select_folder_button).performClick();
        returnResult(browser, move, picker);
        assertTrue(new File(mRoot, "b-folder/old.mht").exists());
        assertFalse(new File(mRoot, "old.mht").exists());

        // After the move, position 1 is b-folder. In its picker, tapping that same folder is
        // refused with the cant_be_moved_to_itself toast.
        rowMenu(browser, 1, "menu_item_folder_move");
        IntentForResult folderMove = nextStartedForResult(browser, BrowserActivity.class);
        BrowserActivity folderPicker = Robolectric.buildActivity(BrowserActivity.class, folderMove.intent).setup().get();
        tapRow(folderPicker, 1);
        assertEquals(folderPicker.getString(R.string.cant_be_moved_to_itself), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNameTakenInTheDestinationIsRefused() throws IOException {
        // A new.mht is placed in b-folder first, and b-folder's time is reset so the root order
        // stays the same; moving new.mht there is refused, and the picker stays open.
        file("b-folder/new.mht", 500);
        new File(mRoot, "b-folder").setLastModified(1_000);
        BrowserActivity browser = open(BrowserActivity.REQUEST_CODE_NONE, null);
        rowMenu(browser, 2, "menu_item_content_move");
        IntentForResult move = nextStartedForResult(browser, BrowserActivity.class);
        BrowserActivity picker = Robolectric.buildActivity(BrowserActivity.class, move.intent).setup().get();
        tapRow(picker, 1);
        picker.findViewById(R.id.activity_browser_select_folder_button).performClick();
        assertEquals(picker.getString(R.string.file_name_is_used), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void shareAndChangeFolder() {
        BrowserActivity browser = open(BrowserActivity.REQUEST_CODE_NONE, null);
        // Export shares through a chooser; the inner ACTION_SEND carries the document URI of
        // new.mht in the save folder as EXTRA_STREAM.
        rowMenu(browser, 2, "menu_item_content_export");
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(StorageHelper.folderFromUriString(PreferencesHelper.getFolderToSave()).findFile("new.mht").getUri(),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Change folder finishes the browser and starts SelectFolderMessageActivity.
        browser.findViewById(R.id.browser_activity_change_folder).performClick();
        assertTrue(browser.isFinishing());
        assertTrue(nextStarted(browser, com.mirero.webtomht.SelectFolderMessageActivity.class) != null);
    }

    @Test
    public void storageRules() {
        // Worked cases: "/" and ":" become spaces; true adds "+" before the extension; an
        // 80-character title is cut to a 54-character name; null gives a name starting with
        // "Web_to_Mht_"; removeExtension strips only the last suffix, and it leaves a name alone
        // when its only dot is the first character.
        assertEquals("a b c.mht", StorageHelper.getContentFileName("a/b:c", false));
        assertEquals("page+.mht", StorageHelper.getContentFileName("page", true));
        assertEquals(54, StorageHelper.getContentFileName("x".repeat(80), false).length());
        assertTrue(StorageHelper.getContentFileName(null, false).startsWith("Web_to_Mht_"));
        assertEquals("page.v2", StorageHelper.removeExtension("page.v2.mht"));
        assertEquals(".hidden", StorageHelper.removeExtension(".hidden"));
    }
}
