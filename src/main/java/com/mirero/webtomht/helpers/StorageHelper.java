/*
 * Handles the app's file work, split between a private temporary folder under the app's files
 * directory and a user-picked folder reached through the Storage Access Framework. The picked
 * folder's tree URI is stored in PreferencesHelper; it counts as usable only while a persisted
 * read+write grant for that exact URI exists and the folder still exists, and it is cleared
 * otherwise. Exports are written first to the "mht_export" temp folder, named by
 * getContentFileName, then copied into a DocumentFile under the picked tree. Imports copy the
 * other way, emptying the temp folder first. Listing, renaming, moving and deleting go through
 * DocumentsContract calls on the app content resolver.
 */
package com.mirero.webtomht.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.mirero.webtomht.MyApplication;
import com.mirero.webtomht.R;
import com.mirero.webtomht.SelectFolderMessageActivity;
import com.mirero.webtomht.model.MySimpleFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for all operations with storage (SD card or local)
 */
public class StorageHelper {

    /**
     * Each of these strings is replaced by a space in generated file names.
     */
    private static final String[] ILLEGAL_CHARACTERS = {"/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":"};
    /**
     * Titles are cut to this many characters before the suffix and ".mht" are added, so a name can
     * be longer than 50.
     */
    public static final int FILE_NAME_LENGTH = 50;

    /////  Folder permission ///////////
    public static void startFolderPermissionFlow(Activity context) {
        // Only opens the screen that explains the folder choice; the grant itself is checked later
        // through isFolderPermissionsGranted.
        context.startActivity(new Intent(context, SelectFolderMessageActivity.class));
    }

    public static boolean isFolderPermissionsGranted(String uriString) {

        // An empty string is what clearContentFolderUri stores, so it means no folder has been
        // chosen.
        if(uriString.equals("")) {
            return false;
        }

        List<UriPermission> permissions = MyApplication.getAppContext().getContentResolver().getPersistedUriPermissions();

        for (UriPermission permission : permissions) {

            // check read/write
            if (permission.getUri().toString().equals(uriString)
                    && permission.isWritePermission() && permission.isReadPermission()) {
                return true;
            }
        }

        return false;
    }


    ///////  Content folder ////////
    public static boolean checkContentFolderIsOk() {
        String folderToSave = PreferencesHelper.getFolderToSave();

        if (folderToSave.equals("")) {
            return false;
        }

        // Existence is checked as well as the grant, since a granted folder may have been deleted.
        DocumentFile documentFile = folderFromUriString(folderToSave);
        return isFolderPermissionsGranted(folderToSave) && documentFile.exists();
    }

    public static DocumentFile getRootSaveContentFolder() {

        if (!checkContentFolderIsOk()) {
            // Clearing the preference makes later calls stop at the empty-string check instead of
            // querying the provider again.
            clearContentFolderUri();
            return null;
        }

        String folderToSave = PreferencesHelper.getFolderToSave();
        return folderFromUriString(folderToSave);
    }

    private static void clearContentFolderUri() {
        PreferencesHelper.setFolderToSave("");
    }

    public static DocumentFile createFolder(DocumentFile parent, String name) {

        // If a folder with this name already exists, the user is told and that folder is returned
        // instead of creating a second one.
        for (MySimpleFile file : listFilesInFolder(parent)) {
            if (file.isFolder && file.name.equals(name)) {
                Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getText(R.string.file_name_is_used), Toast.LENGTH_LONG).show();
                return file.documentFile;
            }
        }

        return parent.createDirectory(name);
    }

    public static String removeExtension(String filePath) {
        // only strip when a dot appears after the first character
        int separatorIndex = filePath.indexOf(".");

        // The index check uses the first dot but the cut uses the last one: "a.b.mht" gives "a.b",
        // while ".mht" (first dot at 0) comes back unchanged.
        return separatorIndex > 0 ? filePath.substring(0, filePath.lastIndexOf(".")) : filePath;
    }

    public static File getTempContentFile(Context context, String fileName) {
        File folder = getExportTempContentFolder(context);
        return new File(folder, getContentFileName(fileName, false));
    }

    public static File getExportTempContentFolder(Context context) {
        // Created on first use with mkdir, which makes only this one level inside the files
        // directory.
        File folder = new File(getAppFolder(context), "mht_export");
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    private static File getAppFolder(Context context) {
        return context.getFilesDir();
    }

    public static String getContentFileName(String bookTitle, boolean isMultiformat) {

        // A null title gives a timestamped name that, unlike the other names, has no ".mht"
        // ending.
        if (bookTitle == null) return "Web_to_Mht_" + System.currentTimeMillis();

        // Cutting happens before the character replacement, so a replaced character never changes
        // the length.
        bookTitle = bookTitle.substring(0, Math.min(FILE_NAME_LENGTH, bookTitle.length()));

        // remove illegal characters
        for (String ch : ILLEGAL_CHARACTERS) {
            // Example: "a/b:c" becomes "a b c", then "a b c.mht", or "a b c+.mht" when
            // isMultiformat is true.
            bookTitle = bookTitle.replace(ch, " ");
        }

        // multiformat names get a "+" suffix
        String bookAppendix = "";
        if (isMultiformat) {
            bookAppendix += "+";
        }

        bookTitle += bookAppendix;

        if (!bookTitle.endsWith(".mht")) {
            bookTitle += ".mht";
        }

        return bookTitle;
    }


    public static DocumentFile copyFromInternalToExternal(File from, String to, DocumentFile parent) {

        DocumentFile file = null;

        try {
            // The document is created with the MIME type for .mht files, and renameTo then sets
            // its display name to exactly `to`, whatever name createFile gave it.
            file = parent.createFile("message/rfc822", to);
            file.renameTo(to);

            try (OutputStream outputStream = MyApplication.getAppContext().getContentResolver().openOutputStream(file.getUri());
                 InputStream inputStream = new FileInputStream(from.getPath())) {

                int read = 0;
                byte[] bytes = new byte[1024];

                // Copies in 1024-byte chunks, writing only the count each read returned, so the
                // last short chunk is not padded.
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }

                outputStream.flush();
            }

        } catch (Exception e) {
            Log.e("internal to External", e.getMessage());
            // A failed copy leaves no partial document behind, and the caller gets null.
            if (file != null) {
                file.delete();
            }
            file = null;
        }

        return file;
    }

    public static File copyFromExternalToInternal(DocumentFile file) {

        // The temp folder is emptied before each import, so it holds only the newest copy.
        clearFolder(getExportTempContentFolder(MyApplication.getAppContext()));

        File folder = getExportTempContentFolder(MyApplication.getAppContext());

        String filename = file.getName();

        File inFile = new File(folder, filename);

        if (inFile.exists()) {
            inFile.delete();
        }

        try (InputStream inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(file.getUri());
             OutputStream outputStream = new FileOutputStream(inFile)) {

            byte[] bytes = new byte[1024];

            int read = 0;

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }

            outputStream.flush();

        } catch (Exception e) {
            // Copy errors are only printed; the File is returned either way, so callers get it
            // even when the copy failed part-way.
            e.printStackTrace();
        }

        return inFile;
    }

    public static boolean deleteFileOrDirectory(DocumentFile file) {

        try {
            // Any exception, from the provider or from a null file, is swallowed and reported as
            // false.
            return DocumentsContract.deleteDocument(MyApplication.getAppContext().getContentResolver(), file.getUri());
        } catch (Exception e) {
        }

        return false;
    }

    public static byte[] getBytesFromDocumentFileFile(DocumentFile file) throws IOException {

        //init array with file length
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try (BufferedInputStream buf = new BufferedInputStream(MyApplication.getAppContext().getContentResolver().openInputStream(file.getUri()))) {
            // readFully reads until the array is full, however few bytes each read gives.
            new DataInputStream(buf).readFully(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            // The stack trace is printed and the same IOException is rethrown, so callers still
            // see the failure.
            throw e;
        }

        return bytes;

    }

    public static void clearFolder(File dir) {
        // Deletes only the folder's direct entries; File.delete does not remove a subdirectory
        // that still has content.
        for(String file : dir.list()) {
            new File(dir, file).delete();
            System.out.println(file);
        }
    }

    /**
     * @param fromUri     uri to rename (may be folder or file)
     * @param displayName new name to use
     */

    public static Uri renameContentFile(Uri fromUri, String displayName, DocumentFile parent) {
        try {

            // Returns the URI the provider gives the renamed document, which callers should use
            // instead of fromUri; FileNotFoundException is rethrown unchecked.
            return DocumentsContract.renameDocument(MyApplication.getAppContext().getContentResolver(), fromUri, displayName);

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }


    public static Uri moveFile(DocumentFile fileToMove, DocumentFile currentParent, DocumentFile newParent) {
        try {
            // The current parent's URI is needed because moveDocument takes the source parent as
            // well as the target.
            return DocumentsContract.moveDocument(MyApplication.getAppContext().getContentResolver(), fileToMove.getUri(), currentParent.getUri(), newParent.getUri());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }


    public static Uri moveFolder(DocumentFile target, DocumentFile from, DocumentFile to) {
        Context context = MyApplication.getAppContext();
        Uri result = target.getUri();

        // Moving a folder into itself is skipped, and its own URI is returned unchanged.
        if(target.getUri().equals(to.getUri()) || to.getUri().equals(target.getUri())) {
           return result;
        }

        try {
            result =  DocumentsContract.moveDocument(context.getContentResolver(), target.getUri(), from.getUri(), to.getUri());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    public static DocumentFile findDirectory(Uri uri) {
        DocumentFile documentFile = getRootSaveContentFolder();
        // Without a usable save folder there is nothing to search.
        return documentFile == null ? null : findDirectory(documentFile, uri);
    }

    public static DocumentFile findDirectory(DocumentFile documentFile, Uri uri) {

        // Depth-first search: this node is matched first, then each child directory is searched in
        // listing order, and the first hit is returned.
        if(documentFile.getUri().equals(uri)) {
            return documentFile;
        }

        DocumentFile[] files = documentFile.listFiles();
        // An empty folder ends this branch with null, and the caller goes on to the next sibling.
        if(files.length <= 0) {
            return null;
        }

        for(DocumentFile file : files) {
            if(file.isDirectory() && file.getUri().equals(uri)) {
                return file;
            }

            if(file.isDirectory()) {
                DocumentFile res = findDirectory(file, uri);
                if(res != null) {
                    return res;
                }
            }
        }

        return null;
    }

    public static DocumentFile folderFromUriString(String uriString) {
        return DocumentFile.fromTreeUri(MyApplication.getAppContext(), Uri.parse(uriString));
    }

    public static List<MySimpleFile> listFilesInFolder(DocumentFile dir) {

        // listFiles() results are used only to attach a DocumentFile to each row, paired with the
        // cursor rows by position.
        List<DocumentFile> docFiles =  Arrays.asList(dir.listFiles());

        Uri uri = dir.getUri();
        ContentResolver resolver = MyApplication.getAppContext().getContentResolver();

        List<MySimpleFile> result = new ArrayList<>();

        // Child documents are queried in one cursor, which gives name, type, date and size without
        // a separate call per file.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(dir.getUri()));

        Cursor c = null;

        try {

            c = resolver.query(childrenUri, new String[]{
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID
                    },
                    null, null, null);

            int i = 0;

            while (c.moveToNext()) {
                String name = c.getString(0);
                // A row counts as a folder only when its MIME type is the directory type; all
                // other types count as files.
                boolean isFolder = c.getString(1).equals(DocumentsContract.Document.MIME_TYPE_DIR);
                long dateModified = c.getLong(2);
                long size = c.getLong(3);

                // The child URI is built from the tree URI plus the row's document id, so it stays
                // inside the granted tree.
                Uri childUrl = DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(4));
                result.add(new MySimpleFile(childUrl.toString(), name, isFolder, dateModified, size, docFiles.get(i)));

                i++;
            }
        } catch (Exception e) {
            // A failed query is only logged, and the rows read so far are returned, which may be
            // an empty list.
            Log.w("listing files", "Failed query: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Overwrites the file's whole content; the stream is closed by try-with-resources even when
     * the write throws.
     */
    public static void writeBytesToFile(File file, byte[] bytes) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            outputStream.flush();
        }

    }

}
