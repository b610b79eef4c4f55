/*
 * Covers uploads to a drive account served by the local DriveServer and signed in through
 * ShadowGoogleAuthUtil. Sign-in starts from the export screen's upload button as an activity for
 * result. The button's icon follows the state: cloud-off while signed out or after a failed
 * sign-in, and cloud-upload once signed in. A save made while signed in starts ForegroundService,
 * which copies the saved file into the app folder on the drive and stops itself. The service is
 * also run once for a missing document and once for a readable one, and only the readable one must
 * arrive.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.ImageButton;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.Constants;
import com.mirero.webtomht.PageServer;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.DriveHelper;
import com.mirero.webtomht.host.DriveServer;
import com.mirero.webtomht.host.FolderDocumentsProvider;
import com.mirero.webtomht.host.ShadowGoogleAuthUtil;
import com.mirero.webtomht.services.ForegroundService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DriveTest extends AppTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void signInIsRequestedAndAFailedOneShowsItsToast() {
        // The page itself plays no part here; only the upload button is exercised.
        ExportActivity export = ExportSaveTest.openPage("http://127.0.0.1:1/none.html");
        ImageButton upload = export.findViewById(R.id.activity_export_upload_button);
        assertEquals(R.drawable.ic_cloud_off, shadowOf(upload.getDrawable()).getCreatedFromResId());

        upload.performClick();
        IntentForResult signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        assertEquals(123, signIn.requestCode);

        // A cancelled sign-in shows the failure toast and leaves the icon at cloud-off.
        shadowOf(export).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(export.getString(R.string.failed_to_sign_in_to_gd), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_cloud_off, shadowOf(upload.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSaveWhileSignedInIsUploadedIntoTheAppsDriveFolder() throws Exception {
        File drive = temp.newFolder("drive");
        File device = temp.newFolder("device");
        DriveServer.start(drive);
        try (PageServer server = new PageServer()) {
            Uri tree = FolderDocumentsProvider.install(device);
            // With the ask-folder preference off, the save after the folder flow writes straight
            // into the chosen folder under the page title, with no name prompt.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(Constants.PREF_ASK_FOLDER_TO_SAVE, false).commit();
            ExportActivity export = ExportSaveTest.openPage(server.url("/article.html"));
            ImageButton upload = export.findViewById(R.id.activity_export_upload_button);
            upload.performClick();
            IntentForResult signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            shadowOf(export).receiveResult(signIn.intent, Activity.RESULT_OK, ShadowGoogleAuthUtil.signInResult("reader@example.org"));
            // The icon turns to cloud-upload only after the asynchronous sign-in completes, so the
            // save must wait for it.
            idleUntil(() -> shadowOf(upload.getDrawable()).getCreatedFromResId() == R.drawable.ic_cloud_upload);

            // The first save click starts the folder flow; the second, with a folder now set,
            // saves and starts the upload service.
            export.findViewById(R.id.activity_export_save_button).performClick();
            ExportSaveTest.chooseFolder(export, tree);
            export.findViewById(R.id.activity_export_save_button).performClick();
            settle();
            // Robolectric records the started service without running it, so the recorded intent
            // is replayed into a built service and given one start command.
            ForegroundService service = Robolectric.buildService(ForegroundService.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
            // The foreground notification title counts queued uploads; with one file it ends in
            // (1)….
            assertEquals(service.getString(R.string.uploading_mht) + " (1)…",
                    shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
            idleUntil(() -> shadowOf(service).isStoppedBySelf());
            // The uploaded copy must match the file saved on the device byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(device, "Test Page.mht").toPath()),
                    Files.readAllBytes(new File(drive, Constants.DRIVE_FOLDER_NAME + "/Test Page.mht").toPath()));
        } finally {
            DriveServer.stop();
        }
    }

    @Test
    public void anUnreadableFileLeavesTheQueueAndTheFolderIsFoundPastTheListingsFirstPage() throws Exception {
        File drive = temp.newFolder("drive");
        new File(drive, Constants.DRIVE_FOLDER_NAME).mkdir();
        // A hundred extra files in the drive root push the app folder beyond the first page of the
        // listing, so the folder lookup has to go past that page.
        for (int i = 0; i < 100; i++) {
            new File(drive, "Note " + i + ".mht").createNewFile();
        }
        File device = temp.newFolder("device");
        Files.writeString(new File(device, "page.mht").toPath(), "archive");
        Uri tree = FolderDocumentsProvider.install(device);
        DriveServer.start(drive);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Signing in directly through DriveHelper skips the export screen. The wait lets the
            // asynchronous sign-in finish before any upload starts.
            DriveHelper.instance(app).handleSignInResult(app, ShadowGoogleAuthUtil.signInResult("reader@example.org"));
            idleUntil(() -> DriveHelper.instance(app).isSignedIn());
            // gone.mht does not exist in the device folder, so its upload cannot read the file.
            // That failed entry must leave the queue, and the next service run must still upload
            // page.mht.
            for (String name : new String[]{"gone.mht", "page.mht"}) {
                Uri file = DocumentsContract.buildDocumentUriUsingTree(tree, "root/" + name);
                ForegroundService service = Robolectric.buildService(ForegroundService.class,
                        ForegroundService.newIntent(app, file.toString(), name)).create().startCommand(0, 1).get();
                idleUntil(() -> shadowOf(service).isStoppedBySelf());
            }
            // Only the readable file reaches the app folder, with its contents intact.
            assertArrayEquals(new String[]{"page.mht"}, new File(drive, Constants.DRIVE_FOLDER_NAME).list());
            assertEquals("archive", Files.readString(new File(drive, Constants.DRIVE_FOLDER_NAME + "/page.mht").toPath()));
        } finally {
            DriveServer.stop();
        }
    }
}
