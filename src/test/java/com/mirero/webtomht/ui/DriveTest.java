package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ImageButton;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.R;
import com.mirero.webtomht.host.FolderDocumentsProvider;
import com.mirero.webtomht.services.ForegroundService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DriveTest extends AppTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void signInIsRequestedAndAFailedOneShowsItsToast() {
        ExportActivity export = ExportSaveTest.openPage("http://127.0.0.1:1/none.html");
        ImageButton upload = export.findViewById(R.id.activity_export_upload_button);
        assertEquals(R.drawable.ic_cloud_off, shadowOf(upload.getDrawable()).getCreatedFromResId());

        upload.performClick();
        IntentForResult signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        assertEquals(123, signIn.requestCode);

        shadowOf(export).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(export.getString(R.string.failed_to_sign_in_to_gd), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_cloud_off, shadowOf(upload.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theUploadServiceShowsItsProgressAndOffersARetryWhenDriveCannotBeReached() throws Exception {
        Files.writeString(new File(temp.getRoot(), "saved.mht").toPath(), "MIME-Version: 1.0\r\n\r\n<html></html>");
        FolderDocumentsProvider.install(temp.getRoot());
        Uri file = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/saved.mht");
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class,
                ForegroundService.newIntent(RuntimeEnvironment.getApplication(), file.toString(), "saved.mht"));
        ForegroundService service = controller.create().startCommand(0, 1).get();

        Notification uploading = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.uploading_mht) + " (1)…", shadowOf(uploading).getContentTitle());
        assertEquals(ForegroundService.CHANNEL_ID, uploading.getChannelId());

        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification failed = shadowOf(manager).getNotification(ForegroundService.ID_FAILED_NOTIFICATION);
        assertNotNull(failed);
        assertEquals(service.getString(R.string.failed_upload), shadowOf(failed).getContentTitle());
        assertEquals(service.getString(R.string.retry), failed.actions[0].title.toString());
        Intent retry = shadowOf(failed.actions[0].actionIntent).getSavedIntent();
        assertEquals(file.toString(), retry.getStringExtra(ForegroundService.EXTRA_FILE_URI));
        assertTrue(shadowOf(failed.actions[0].actionIntent).isServiceIntent());
    }
}
