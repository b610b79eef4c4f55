/*
 * Exercises saving and sharing from ExportActivity, using pages served by PageServer and a device
 * folder exposed through FolderDocumentsProvider. Saving takes two clicks. The first, with no
 * folder set, starts the folder-selection message, whose button opens the tree picker. The second,
 * once a tree is set, asks BrowserActivity for a file name and then writes the archive. Both an
 * unloaded page and a destination that disappears end in the same failed-to-create toast. The
 * static openPage and chooseFolder helpers are also used by the other screen tests.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.PageServer;
import com.mirero.webtomht.R;
import com.mirero.webtomht.SelectFolderMessageActivity;
import com.mirero.webtomht.helpers.StorageHelper;
import com.mirero.webtomht.host.FolderDocumentsProvider;
import com.mirero.webtomht.ui.browser.BrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ExportSaveTest extends AppTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Rule
    public final PageServer mServer = new PageServer();

    /**
     * Builds ExportActivity with the address as EXTRA_TEXT, then runs settle so work started
     * during setup has run before callers click anything.
     */
    static ExportActivity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra(Intent.EXTRA_TEXT, url);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The folder flow as the user goes through it, with the stand-in picker choosing the tree. */
    static void chooseFolder(Activity activity, Uri tree) {
        // The activity must already have started SelectFolderMessageActivity, or the assertion
        // fails.
        Intent message = nextStarted(activity, SelectFolderMessageActivity.class);
        assertNotNull(message);
        SelectFolderMessageActivity select = Robolectric.buildActivity(SelectFolderMessageActivity.class, message).setup().get();
        select.findViewById(R.id.ask_folder_message_button).performClick();
        IntentForResult picker = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Returning the tree as the picker's result completes the flow, and the message screen
        // finishes itself.
        shadowOf(select).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(select.isFinishing());
    }

    @Test
    public void saveAsksForFolderFirstThenSavesUnderTheChosenName() throws Exception {
        Uri tree = FolderDocumentsProvider.install(temp.getRoot());
        ExportActivity export = openPage(mServer.url("/article.html"));

        export.findViewById(R.id.activity_export_save_button).performClick();
        chooseFolder(export, tree);
        // After the picker, the storage helper reports a usable content folder, which lets the
        // next save click go on to the name prompt.
        assertTrue(StorageHelper.checkContentFolderIsOk());

        export.findViewById(R.id.activity_export_save_button).performClick();
        settle();
        IntentForResult ask = nextStartedForResult(export, BrowserActivity.class);
        assertEquals(BrowserActivity.REQUEST_CODE_FILE_DESTINATION_AND_NAME, ask.requestCode);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, ask.intent).setup().get();
        EditText name = browser.findViewById(R.id.activity_browser_edit_name);
        // The name field is prefilled with the page title.
        assertEquals("Test Page", name.getText().toString());

        // A blank name is rejected with a toast and the screen stays open so the name can be
        // corrected.
        name.setText("");
        browser.findViewById(R.id.activity_browser_select_folder_button).performClick();
        assertEquals(browser.getString(R.string.name_cant_be_blank), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());

        name.setText("kept page");
        browser.findViewById(R.id.activity_browser_select_folder_button).performClick();
        // returnResult delivers the browser's result to the export screen for the original
        // request.
        returnResult(export, ask, browser);
        settle();

        assertEquals(export.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        // Saving by itself starts no background service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The file takes the typed name plus .mht and holds a multipart/related archive of the
        // article.
        String archive = Files.readString(new File(temp.getRoot(), "kept page.mht").toPath());
        assertTrue(archive.contains("multipart/related"));
        assertTrue(archive.contains("The first paragraph"));
    }

    @Test
    public void aPageThatDidNotLoadShowsFailedToCreate() {
        Uri tree = FolderDocumentsProvider.install(temp.getRoot());
        // The page at this address does not load, so there is no archive to write.
        ExportActivity export = openPage("http://127.0.0.1:1/closed.html");
        export.findViewById(R.id.activity_export_save_button).performClick();
        chooseFolder(export, tree);

        export.findViewById(R.id.activity_export_save_button).performClick();
        settle();

        assertEquals(export.getString(R.string.failed_to_create_mht), ShadowToast.getTextOfLatestToast());
        // No partial file is left in the chosen folder.
        assertEquals(0, temp.getRoot().list().length);
    }

    @Test
    public void aDestinationFolderGoneBeforeTheCopyShowsFailedToCreate() throws Exception {
        File folder = temp.newFolder("chosen");
        Uri tree = FolderDocumentsProvider.install(folder);
        ExportActivity export = openPage(mServer.url("/article.html"));
        export.findViewById(R.id.activity_export_save_button).performClick();
        chooseFolder(export, tree);
        export.findViewById(R.id.activity_export_save_button).performClick();
        settle();
        IntentForResult ask = nextStartedForResult(export, BrowserActivity.class);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, ask.intent).setup().get();
        // The prefilled name is accepted unchanged.
        browser.findViewById(R.id.activity_browser_select_folder_button).performClick();
        // Deleting the chosen folder after the name is picked but before the result is delivered
        // makes the copy into it fail.
        assertTrue(folder.delete());
        returnResult(export, ask, browser);
        settle();

        assertEquals(export.getString(R.string.failed_to_create_mht), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheArchiveThroughTheFileProvider() throws Exception {
        ExportActivity export = openPage(mServer.url("/article.html"));
        export.findViewById(R.id.activity_export_share_button).performClick();
        settle();

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        // The send intent must grant read permission so the receiving app can open the
        // FileProvider URI.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The archive is shared through the app's FileProvider authority rather than as a file
        // path, and its content is read back through the resolver.
        assertEquals("com.mirero.webtomht.fileprovider", stream.getAuthority());
        try (InputStream in = export.getContentResolver().openInputStream(stream)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("The second paragraph"));
        }
    }
}
