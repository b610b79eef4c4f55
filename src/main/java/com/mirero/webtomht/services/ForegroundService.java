/*
 * Uploads document files to Drive while running as a foreground service that shows a progress
 * notification. Each start intent carries a file URI and name. onStartCommand queues the file in
 * filesToSave, goes foreground, reads the bytes through StorageHelper and hands them to
 * DriveHelper. The listener registered in onCreate reports back by file name. Success and failure
 * both remove the matching file, and failure also posts a notification whose retry intent starts
 * this service again for that file. The service stops itself once the queue is empty.
 */
package com.mirero.webtomht.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.mirero.webtomht.MyApplication;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.DriveHelper;
import com.mirero.webtomht.helpers.StorageHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Class used to upload MHT to Drive in Foreground service with
 * Notification indicating upload process.
 */
public class ForegroundService extends Service {

    /**
     * The same string is also the channel's user-visible name in createNotificationChannel.
     */
    public static final String CHANNEL_ID = "MHT Upload Notifications";
    public static final int ID_UPLOAD_NOTIFICATION = 1;
    /**
     * This ID differs from ID_UPLOAD_NOTIFICATION, so posting or cancelling the failure notice
     * leaves the progress notification alone.
     */
    public static final int ID_FAILED_NOTIFICATION = 656;
    public static final String EXTRA_FILE_URI = "file_uri";
    public static final String EXTRA_FILE_NAME = "file_name";
    /**
     * Holds files that were started but not yet reported back. Entries are matched only by display
     * name in getFileByName.
     */
    private List<DocumentFile> filesToSave = new LinkedList<>();
    private DriveHelper.OnUploadListener mUploadListener = new DriveHelper.OnUploadListener() {
        @Override
        public void onSuccess(String fileName) {
            onFileProcessed(fileName);
        }

        @Override
        public void onFailed(String fileName) {
            // The channel is created here as well, because this notification is not built through
            // buildUploadNotification.
            createNotificationChannel();
            DocumentFile file = getFileByName(fileName);
            // An unknown name returns before onFileProcessed, so nothing is removed and the
            // service is not stopped on this path.
            if (file == null) {
                return;
            }
            // The retry intent is built the same way as a normal start intent, so tapping it runs
            // onStartCommand again for this file.
            Intent intent = ForegroundService.newIntent(
                    getApplicationContext(),
                    file.getUri().toString(),
                    file.getName()
            );
            // Request code 0 with FLAG_UPDATE_CURRENT makes each new failure overwrite the extras
            // of the earlier retry PendingIntent, so only the most recent failed file is retried.
            // FLAG_IMMUTABLE is required on newer Android versions.
            PendingIntent pi = PendingIntent
                    .getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat
                    .Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.failed_upload))
                    .setContentText(getString(R.string.tap_to_retry) + " (" + fileName + ")")
                    .addAction(
                            R.drawable.ic_retry,
                            getString(R.string.retry),
                            pi
                    )
                    .setSmallIcon(R.drawable.ic_file_content)
                    .setContentIntent(pi)
                    .setVibrate(null)
                    .setAutoCancel(true)
                    .build();
            // A fixed ID makes a later failure replace the earlier notice instead of stacking a
            // second one.
            NotificationManagerCompat.from(getApplicationContext()).notify(ID_FAILED_NOTIFICATION, notification);
            // The failed file still leaves the queue, so failures count toward stopping the
            // service.
            onFileProcessed(fileName);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Callbacks from DriveHelper identify the file only by its name, which getFileByName then
        // resolves against the queue.
        DriveHelper.instance(getApplicationContext()).setUploadListener(mUploadListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URI extra is parsed without a check, so the intent must carry EXTRA_FILE_URI, as
        // intents from newIntent do.
        DocumentFile file = DocumentFile.fromSingleUri(MyApplication.getAppContext(), Uri.parse(intent.getStringExtra(EXTRA_FILE_URI)));
        String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        // A new start clears any leftover failure notice, including a start that comes from that
        // notice's own retry action.
        hideFailedNotification();
        initFileUpload(file, fileName);
        return START_NOT_STICKY;
    }

    private void hideFailedNotification() {
        NotificationManagerCompat.from(getApplicationContext()).cancel(ID_FAILED_NOTIFICATION);
    }

    private void initFileUpload(DocumentFile file, String fileName) {
        // The file is added before the notification is built, so the count includes it. For
        // example, a second file arriving during an upload shows "(2)".
        filesToSave.add(file);
        // Every start calls startForeground with the same ID, which replaces the single progress
        // notification.
        startForeground(ID_UPLOAD_NOTIFICATION, buildUploadNotification(fileName));
        try {
            byte[] content = StorageHelper.getBytesFromDocumentFileFile(file);
            // The name sent to Drive is file.getName(), which is what the listener later matches.
            // The fileName extra is only shown in the notification.
            DriveHelper.instance(getApplicationContext()).putToDrive(file.getName(), content);
        } catch (IOException e) {
            e.printStackTrace();
            // A file that can't be read leaves the queue, so the service still stops.
            filesToSave.remove(file);
            if (filesToSave.size() == 0) {
                stopSelf();
            }
        }
    }

    private Notification buildUploadNotification(String fileName) {
        createNotificationChannel();
        return new NotificationCompat
                .Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.uploading_mht) + " (" + filesToSave.size() + ")…")
                .setContentText(fileName)
                .setSmallIcon(R.drawable.ic_cloud_upload)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. This runs before each notification, and calling it
        // again with the same ID does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "MHT Upload Notifications",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * The extras set here are what onStartCommand reads and what the failure notification's retry
     * action reuses.
     */
    public static Intent newIntent(Context context, String uri, String fileName) {
        final Intent i = new Intent(context.getApplicationContext(), ForegroundService.class);
        i.putExtra(ForegroundService.EXTRA_FILE_URI, uri);
        i.putExtra(ForegroundService.EXTRA_FILE_NAME, fileName);
        return i;
    }

    private void onFileProcessed(String fileName) {
        // If the name is unknown, nothing is removed, but the service still stops when the queue
        // is already empty.
        DocumentFile file = getFileByName(fileName);
        if (file != null) {
            filesToSave.remove(file);
            // The notification is rebuilt only while files remain, so the count drops, for example
            // from 3 to 2, and it names the next file in the queue.
            if (filesToSave.size() > 0) {
                NotificationManagerCompat.from(getApplicationContext()).notify(ID_UPLOAD_NOTIFICATION, buildUploadNotification(filesToSave.get(0).getName()));
            }
        }
        if (filesToSave.size() == 0) {
            stopSelf();
        }
    }

    private DocumentFile getFileByName(String fileName) {
        // The scan runs in queue order, so when two queued files share a name, the earliest one is
        // always returned.
        for (DocumentFile file : filesToSave) {
            if (file.getName().equals(fileName)) {
                return file;
            }
        }
        return null;
    }
}
