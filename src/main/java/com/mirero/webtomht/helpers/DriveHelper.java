/*
 * Signs the user in to Google Drive with the per-file Drive scope and uploads converted pages into
 * one app folder; it can also read Drive files and local documents back as text. A process-wide
 * instance, obtained through instance, holds the Drive client, which exists only after a sign-in,
 * either restored in the constructor or completed in handleSignInResult, and each sign-in change
 * is posted as OnDriveSignInChanged. Uploads run putToDrive, then queryFiles, then createAppFolder
 * if needed, then createFile and uploadContent, all as Tasks on one background thread. They report
 * their outcome to the listener set by setUploadListener, which must be set before uploading.
 */
package com.mirero.webtomht.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.mirero.webtomht.R;
import com.mirero.webtomht.events.OnDriveSignInChanged;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class DriveHelper {
    /**
     * Receives the outcome of an upload by filename; the calls come from Task listeners added
     * without an executor, so they run on the main thread.
     */
    public interface OnUploadListener {
        void onSuccess(String filename);

        void onFailed(String filename);
    }

    /**
     * Request code that requestSignIn passes to startActivityForResult; the result delivered for
     * it is what handleSignInResult reads.
     */
    public static final int REQUEST_CODE_SIGN_IN = 123;

    /**
     * One worker thread: every Drive and file task below runs there one after another, in the
     * order submitted.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    GoogleSignInAccount mAccount;
    private Drive mDriveService;
    private GoogleSignInOptions mSignInOptions;
    private OnUploadListener mListener;
    /**
     * Created on the first call to instance and kept for the process.
     */
    private static DriveHelper sInstance;

    /**
     * Id of the app folder, set each time putToDrive finds the folder or creates it.
     */
    private String mAppFolderId;

    private DriveHelper(Context context) {
        // DRIVE_FILE limits access to files the app created or the user opened with it.
        mSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        // Build a drive resource client.
        mAccount = GoogleSignIn.getLastSignedInAccount(context);
        // A previously signed-in account lets the Drive client be rebuilt at construction, so
        // isSignedIn is true without a new sign-in.
        if (mAccount != null) {
            buildDriveService(context, mAccount);
        }
    }

    /**
     * Signed in here means a Drive client exists, not merely that an account is known.
     */
    public boolean isSignedIn() {
        return mDriveService != null;
    }

    public void signOut(Context context) {
        mAccount = null;
        // The signOut Task is not awaited; local state is cleared and the change is posted at
        // once.
        GoogleSignIn.getClient(context, mSignInOptions).signOut();
        mDriveService = null;
        EventBus.getDefault().post(new OnDriveSignInChanged());
    }

    public static DriveHelper instance(Context context) {
        if (sInstance == null) {
            sInstance = new DriveHelper(context);
        }
        return sInstance;
    }

    public void handleSignInResult(Context context, Intent resultData) {
        // On success the account is turned into a Drive client, which posts the change; on failure
        // a toast is shown and the change is posted too, so subscribers refresh either way.
        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                .addOnSuccessListener(googleAccount -> {
                    Log.d("Drive Sign In", "Signed in as " + googleAccount.getEmail());

                    buildDriveService(context, googleAccount);
                })
                .addOnFailureListener(exception -> {
                    Toast.makeText(context, context.getString(R.string.failed_to_sign_in_to_gd), Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new OnDriveSignInChanged());
                });
    }

    private void buildDriveService(Context context, GoogleSignInAccount googleAccount) {
        // The credential is bound to the signed-in account with the same DRIVE_FILE scope that was
        // requested at sign-in.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());
        // Build and return a Drive service object.
        mDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Web to MHT Nice Converter")
                        .build();
        // Posted after every client build, including the one in the constructor.
        EventBus.getDefault().post(new OnDriveSignInChanged());
    }

    /**
     * Returns the request code so the caller can match the result in onActivityResult.
     */
    public int requestSignIn(Activity activity) {
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, mSignInOptions);
        activity.startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        return REQUEST_CODE_SIGN_IN;
    }

    public void setUploadListener(OnUploadListener l) {
        this.mListener = l;
    }

    /**
     * Creates the file's metadata first (parent folder, name and MIME type), then uploads the
     * bytes in a second task; the returned Task completes with the new file id once the metadata
     * exists, before the content upload finishes.
     */
    public Task<String> createFile(String folderId, String filename, byte[] content) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setMimeType("message/rfc822")
                    .setName(filename);

            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            // Queued on the same single-thread executor, so it runs only after this task returns;
            // its outcome reaches the listener through its own callbacks, not through the returned
            // Task.
            Task<Void> uploadTask = uploadContent(googleFile.getId(), "" + System.currentTimeMillis(), content);
            uploadTask.addOnFailureListener(e -> {
                System.out.println("Failed to upload file");
                mListener.onFailed(filename);
            }).addOnSuccessListener(aVoid -> {
                System.out.println("Upload is succeed");
                mListener.onSuccess(filename);
            });

            return googleFile.getId();
        }).addOnFailureListener(e -> {
            System.out.println("Failed to create file");
            mListener.onFailed(filename);
        });
    }

    public Task<String> createAppFolder() {
        // The folder name must match what putToDrive searches for, otherwise each upload would
        // create a new folder; "root" places it at the top of the user's Drive.
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName("Web to MHT Files");

            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Reads the text from a file and fires the success Task with the content
     * string.
     */
    public Task<Pair<String, String>> readFile(String fileId) {
        // Makes two requests: one for the metadata, to get the name, and one for the media bytes.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            File metadata = mDriveService.files().get(fileId).execute();
            String name = metadata.getName();

            try (InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // readLine drops line terminators, so the lines are joined with nothing between
                // them.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                return Pair.create(name, stringBuilder.toString());
            }
        });
    }

    private Task<Void> uploadContent(String googleFileId, String filename, byte[] content) {
        // Replaces the content of an existing file id with the bytes, typed as message/rfc822;
        // passing null metadata leaves the name and parents unchanged.
        return Tasks.call(mExecutor, () -> {
            ByteArrayContent bytes = new ByteArrayContent("message/rfc822", content);
            mDriveService.files().update(googleFileId, null, bytes).execute();

            return null;
        });
    }

    /**
     * Lists the files that are not in the trash, all pages of them.
     */
    public Task<FileList> queryFiles() {
        // Follows nextPageToken until Drive returns none; the result holds every file but carries
        // no page token.
        return Tasks.call(mExecutor, () -> {
            List<File> files = new ArrayList<>();
            String pageToken = null;
            do {
                FileList page = mDriveService.files().list().setSpaces("drive").setQ("trashed = false")
                        .setPageToken(pageToken).execute();
                files.addAll(page.getFiles());
                pageToken = page.getNextPageToken();
            } while (pageToken != null);
            return new FileList().setFiles(files);
        });
    }

    /**
     * Looks for the app folder by exact name. With the DRIVE_FILE scope, the listing covers only
     * files this app created or opened, and a folder in the trash is not found.
     */
    public void putToDrive(String filename, byte[] bytes) {
        queryFiles()
                .addOnSuccessListener(googleFileList -> {
                    boolean isFolderExist = false;
                    // Only the first file with exactly this name is used.
                    for (File file : googleFileList.getFiles()) {
                        if (file.getName().equals("Web to MHT Files")) {
                            isFolderExist = true;
                            mAppFolderId = file.getId();
                            break;
                        }
                    }
                    // Both branches end in createFile with the folder id; a failed listing or a
                    // failed folder creation reports onFailed and uploads nothing.
                    if (isFolderExist) {
                        createFile(mAppFolderId, filename, bytes);
                    } else {
                        createAppFolder()
                                .addOnSuccessListener(appFolderId -> {
                                    mAppFolderId = appFolderId;
                                    createFile(appFolderId, filename, bytes);
                                })
                                .addOnFailureListener((e) -> {
                                    System.out.println("Failed to create folder");
                                    mListener.onFailed(filename);
                                });
                    }
                })
                .addOnFailureListener(e -> {
                    System.out.println(e.toString());
                    mListener.onFailed(filename);
                });
    }

    /**
     * Creates an intent that can be used to let the user choose a file from
     * the SAF.
     */
    public Intent createFilePickerIntent() {
        // Lets the user pick an openable plain-text document; the returned Uri is what
        // openFileUsingStorageAccessFramework reads.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");

        return intent;
    }

    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(
            ContentResolver contentResolver, Uri uri) {
        return Tasks.call(mExecutor, () -> {
            String filename;
            // The provider's first row supplies DISPLAY_NAME; a null or empty cursor fails the
            // Task with an IOException.
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IOException("Empty cursor returned for file.");
                }

                // Get the filename
                filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }

            String content;
            try (InputStream is = contentResolver.openInputStream(uri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                // As in readFile, line terminators are dropped.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                content = stringBuilder.toString();
            }

            return Pair.create(filename, content);
        });
    }
}
