/*
 * Stand-in for the system's storage provider and folder picker, which Robolectric does not have: a
 * DocumentsProvider over a plain folder doing the real file work. Robolectric's resolver calls the
 * old 5-argument query(), which DocumentsProvider refuses, so a thin ContentProvider (Registered)
 * holds it and answers that query. Registered by the start command and the tests, not the manifest.
 */
package com.mirero.webtomht.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class FolderDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.mirero.webtomht.host.documents";
    private static final String ROOT_ID = "root";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    private static File sFolder;

    /** Serves the folder under AUTHORITY and returns its tree URI, as the folder picker would. */
    public static Uri install(File folder) {
        sFolder = folder;
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        android.app.Application app = RuntimeEnvironment.getApplication();
        info.name = Registered.class.getName();
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        // Listed as a documents provider, so DocumentsContract.isDocumentUri knows its URIs.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(app, Registered.class),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.buildContentProvider(Registered.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileOf(String documentId) throws FileNotFoundException {
        if (!documentId.equals(ROOT_ID) && !documentId.startsWith(ROOT_ID + "/")) {
            throw new FileNotFoundException(documentId);
        }
        return new File(sFolder, documentId.substring(ROOT_ID.length()));
    }

    private static String idOf(String parentId, File file) {
        return parentId + "/" + file.getName();
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The projection is ignored and only these four root columns come back, whereas the
        // system's storage provider builds its roots cursor from the projection that was asked
        // for.
        MatrixCursor cursor = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
                Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        cursor.addRow(new Object[]{ROOT_ID, ROOT_ID, sFolder.getName(), Root.FLAG_SUPPORTS_CREATE});
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File file = fileOf(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        addRow(cursor, documentId, file);
        return cursor;
    }

    /** Children come in name order, so every query lists them alike. */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = fileOf(parentDocumentId).listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                addRow(cursor, idOf(parentDocumentId, child), child);
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Only .mht and .mhtml get a type of their own here, and any other file is
        // application/octet-stream, whereas the system's storage provider looks the type up from
        // any extension.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                : file.getName().endsWith(".mht") ? "message/rfc822"
                : file.getName().endsWith(".mhtml") ? "multipart/related" : "application/octet-stream");
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** A taken name gets " (n)" before its extension, as the system provider does. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = fileOf(parentDocumentId);
        File file = new File(parent, displayName);
        // A folder's name is split at its last dot too, so a taken folder "a.b" becomes "a (1).b",
        // whereas the system's storage provider keeps a folder's name whole and gives "a.b (1)".
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, base + " (" + n + ")" + extension);
        }
        try {
            boolean created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            if (!created) {
                throw new FileNotFoundException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return idOf(parentDocumentId, file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = fileOf(documentId);
        File renamed = new File(file.getParentFile(), displayName);
        // A display name that another file already has makes the rename fail here, whereas the
        // system's storage provider picks a free name with " (n)", as createDocument does.
        if (renamed.exists() && !renamed.equals(file) || !file.renameTo(renamed)) {
            throw new FileNotFoundException("Cannot rename " + documentId);
        }
        return documentId.substring(0, documentId.lastIndexOf('/') + 1) + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(fileOf(documentId))) {
            throw new FileNotFoundException("Cannot delete " + documentId);
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId)
            throws FileNotFoundException {
        File source = fileOf(sourceDocumentId);
        File target = new File(fileOf(targetParentDocumentId), source.getName());
        if (target.exists() || !source.renameTo(target)) {
            throw new FileNotFoundException("Cannot move " + sourceDocumentId);
        }
        return idOf(targetParentDocumentId, target);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    /** The registered provider: hands everything to the DocumentsProvider and answers the old query. */
    public static class Registered extends ContentProvider {
        private final FolderDocumentsProvider mDocuments = new FolderDocumentsProvider();

        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            mDocuments.attachInfo(context, info);
            super.attachInfo(context, info);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return mDocuments.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return mDocuments.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return mDocuments.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return mDocuments.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
