/*
 * Keeps browsing history, bookmarks and a save-later list in one SQLite database, one table each
 * with url, title and date columns, plus a pinned flag for bookmarks and a saved flag for
 * save-later rows. One process-wide instance comes from getInstance; onCreate builds all three
 * tables and seeds three pinned search bookmarks, while onUpgrade walks older schemas forward.
 * Every table is written by looking up a row by url and then updating it or inserting a new one,
 * read back newest first by date, and deleted by url. The private overloads taking a
 * SQLiteDatabase let the same code run inside onCreate and onUpgrade on the database they are
 * handed.
 */
package com.mirero.webtomht.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mirero.webtomht.model.Bookmark;
import com.mirero.webtomht.model.HistoryItem;
import com.mirero.webtomht.model.SaveLaterItem;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static DataBaseHelper singleton = null;

    /**
     * Synchronized so that concurrent first calls create only one helper; it keeps the application
     * context, so passing an activity does not keep that activity alive.
     */
    public synchronized static DataBaseHelper getInstance(Context context) {
        if (singleton == null) {
            singleton = new DataBaseHelper(context.getApplicationContext());
        }
        return singleton;
    }

    private static final String DATABASE_NAME = "WebToPdf.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * onUpgrade needs a case for every version it may see.
     */
    private static final int SCHEMA_VERSION = 4;

    private static final String TABLE_HISTORY = "history";
    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_SAVE_LATER = "save_later";
    /**
     * ROWID is SQLite's implicit row key; no table declares a primary key, so updates target the
     * row id found by a url lookup.
     */
    private static final String COL_ROWID = "ROWID";
    private static final String COL_URL = "url";
    private static final String COL_TITLE = "title";
    private static final String COL_DATE = "date";
    private static final String COL_PINNED = "pinned";
    private static final String COL_SAVED = "saved";

    /**
     * The url column has no uniqueness constraint: one row per url is kept only by the
     * lookup-then-update pattern of the writers below, and date falls back to -1 when a row is
     * inserted without one.
     */
    private static final String SQL_CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_HISTORY + " (" + COL_URL + " TEXT, " + COL_TITLE + " TEXT, "
            + COL_DATE + " INTEGER DEFAULT -1)";

    private static final String SQL_CREATE_BOOKMARKS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BOOKMARKS + " (" + COL_URL + " TEXT, " + COL_TITLE + " TEXT, "
            + COL_DATE + " INTEGER DEFAULT -1, " + COL_PINNED + " INTEGER DEFAULT 0)";

    private static final String SQL_CREATE_SAVE_LATER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SAVE_LATER + " (" + COL_URL + " TEXT, " + COL_TITLE + " TEXT, "
            + COL_DATE + " INTEGER DEFAULT -1, " + COL_SAVED + " INTEGER DEFAULT 0)";

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_HISTORY_TABLE);
        db.execSQL(SQL_CREATE_BOOKMARKS_TABLE);
        db.execSQL(SQL_CREATE_SAVE_LATER_TABLE);
        // Runs on the database handed to onCreate, so a fresh install starts with the three pinned
        // search bookmarks.
        createSearchPins(db);
    }

    /**
     * Called when database should be upgraded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case breaks before version 4, so starting from an older version runs every later step
        // in turn and ends with up3To4; an oldVersion outside 1 to 4 throws.
        switch (oldVersion) {
            case 1: {
                up1To2(db);
                // fall through
            }
            case 2: {
                up2To3(db);
                // fall through
            }
            case 3: {
                up2To3(db);
                // fall through
            }
            case 4: {
                up3To4(db);
                break;
            }
            default: {
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
            }
        }
    }

    private void up1To2(SQLiteDatabase db) {
        // Version 2's bookmarks have no pinned column yet: up3To4 adds it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARKS + " (" + COL_URL + " TEXT, "
                + COL_TITLE + " TEXT, " + COL_DATE + " INTEGER DEFAULT -1)");
    }

    private void up2To3(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_SAVE_LATER_TABLE);
    }

    private void up3To4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " ADD COLUMN " + COL_PINNED + " INTEGER DEFAULT 0;");

        // Must read through the db passed in, because calling getReadableDatabase or
        // getWritableDatabase from inside onUpgrade throws IllegalStateException; the list comes
        // back ordered by date DESC, so the newest bookmarks come first.
        List<Bookmark> bookmarks = getBookmarks(db);
        // With no bookmarks to pin, the default search pins are added instead.
        if (bookmarks.isEmpty()) {
            createSearchPins(db);
            return;
        }
        // Pins the three newest bookmarks: with five, indices 0, 1 and 2 are updated and the loop
        // stops after index 2; with two, both are pinned and the loop ends normally.
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            bookmark.setPinned(true);
            // Passing the bookmark's own url as origUrl updates its existing row in place.
            replaceBookmark(db, bookmark.getUrl(), bookmark);
            if (i == 2) {
                // pin only the first three bookmarks
                break;
            }
        }
    }

    /**
     * Each goes through addBookmark, so a url already present updates its row instead of adding a
     * second one; read back by date DESC, the dates 3, 2 and 1 list Google, Bing, Yahoo in that
     * order.
     */
    private void createSearchPins(SQLiteDatabase db) {
        addBookmark(new Bookmark("google.com", "Google", 3, true), db);
        addBookmark(new Bookmark("yahoo.com", "Yahoo", 1, true), db);
        addBookmark(new Bookmark("bing.com", "Bing", 2, true), db);
    }

    //region History

    private ArrayList<HistoryItem> cursorToHistory(Cursor cursor) {
        // Reads columns by position, so it depends on the projection order url, title, date used
        // by getHistory; the cursor starts before the first row, and an empty cursor gives an
        // empty list.
        ArrayList<HistoryItem> history = new ArrayList<>();
        while (cursor.moveToNext()) {
            HistoryItem historyItem = new HistoryItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
            history.add(historyItem);
        }
        return history;
    }

    /**
     * If item's url already exists in history - updates the date. If not - adds the new item.
     *
     * @param historyItem to add or update in history
     */
    public void updateHistory(HistoryItem historyItem) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_URL, historyItem.getUrl());
        contentValues.put(COL_DATE, historyItem.getDate());
        // The title is set only when non-empty, so revisiting a url with an empty title keeps the
        // stored title and replaces only the date.
        String title = historyItem.getTitle();
        if (!TextUtils.isEmpty(title)) {
            contentValues.put(COL_TITLE, title);
        }
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.query(TABLE_HISTORY, new String[]{COL_ROWID},
                COL_URL + "=?", new String[]{historyItem.getUrl()}, null, null, null);
        // Only the first row matching the url is updated; when none matches, a new row is
        // inserted.
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            writableDatabase.update(TABLE_HISTORY, contentValues, COL_ROWID + "=?", new String[]{String.valueOf(rowId)});
        } else {
            writableDatabase.insert(TABLE_HISTORY, COL_TITLE, contentValues);
        }
        cursor.close();
    }

    public ArrayList<HistoryItem> getHistory() {
        SQLiteDatabase db = getReadableDatabase();
        return getHistory(db);
    }

    private ArrayList<HistoryItem> getHistory(SQLiteDatabase db) {
        // Newest first; rows inserted without a date carry -1 and therefore sort last.
        Cursor cursor = db.query(TABLE_HISTORY, new String[]{COL_URL, COL_TITLE, COL_DATE}, null, null, null, null, COL_DATE + " DESC");
        ArrayList<HistoryItem> historyItems = cursorToHistory(cursor);
        cursor.close();
        return historyItems;
    }

    public void deleteHistoryItem(HistoryItem historyItem) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with this url, not just one.
        db.delete(TABLE_HISTORY, COL_URL + "=?", new String[]{historyItem.getUrl()});
    }
    //endregion

    //region Bookmarks

    private ArrayList<Bookmark> cursorToBookmarks(Cursor cursor) {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column 3 is pinned, and only the value 1 counts as pinned.
            Bookmark bookmark = new Bookmark(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3) == 1);
            bookmarks.add(bookmark);
        }
        return bookmarks;
    }

    /**
     * Unlike addBookmark, the row is found by origUrl, so this can change a bookmark's url: the
     * row holding origUrl receives all of newBookmark's values, and if no row holds origUrl a new
     * row is inserted.
     */
    public void replaceBookmark(String origUrl, Bookmark newBookmark) {
        SQLiteDatabase db = getWritableDatabase();
        replaceBookmark(db, origUrl, newBookmark);
    }

    private void replaceBookmark(SQLiteDatabase db, String origUrl, Bookmark newBookmark) {
        ContentValues textValues = bookmarkToCV(newBookmark);
        Cursor cursor = db.query(TABLE_BOOKMARKS, new String[]{COL_ROWID}, COL_URL + "=?", new String[]{origUrl}, null, null, null);
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            db.update(TABLE_BOOKMARKS, textValues, COL_ROWID + "=?", new String[]{String.valueOf(rowId)});
        } else {
            db.insert(TABLE_BOOKMARKS, COL_TITLE, textValues);
        }
        cursor.close();
    }

    /**
     * Builds the row for both bookmark writers; an empty title is left out, so an update keeps the
     * stored title while an insert leaves it NULL.
     */
    private ContentValues bookmarkToCV(Bookmark bookmark) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_URL, bookmark.getUrl());
        contentValues.put(COL_DATE, bookmark.getDate());
        contentValues.put(COL_PINNED, bookmark.isPinned());
        String title = bookmark.getTitle();
        if (!TextUtils.isEmpty(title)) {
            contentValues.put(COL_TITLE, title);
        }
        return contentValues;
    }

    /**
     * Looks up and updates the row keyed on the bookmark's own url, or inserts one; it takes the
     * database explicitly so createSearchPins can call it from onCreate and up3To4.
     */
    private void addBookmark(Bookmark bookmark, SQLiteDatabase writableDatabase) {
        ContentValues contentValues = bookmarkToCV(bookmark);
        Cursor cursor = writableDatabase.query(TABLE_BOOKMARKS, new String[]{COL_ROWID},
                COL_URL + "=?", new String[]{bookmark.getUrl()}, null, null, null);
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            writableDatabase.update(TABLE_BOOKMARKS, contentValues, COL_ROWID + "=?", new String[]{String.valueOf(rowId)});
        } else {
            writableDatabase.insert(TABLE_BOOKMARKS, COL_TITLE, contentValues);
        }
        cursor.close();
    }

    public void addBookmark(Bookmark bookmark) {
        addBookmark(bookmark, getWritableDatabase());
    }

    public ArrayList<Bookmark> getBookmarks() {
        SQLiteDatabase db = getReadableDatabase();
        return getBookmarks(db);
    }

    /**
     * Public overload used by up3To4 with the upgrade's database; its column order must match what
     * cursorToBookmarks reads by position.
     */
    public ArrayList<Bookmark> getBookmarks(SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_BOOKMARKS, new String[]{COL_URL, COL_TITLE, COL_DATE, COL_PINNED}, null, null, null, null, COL_DATE + " DESC");
        ArrayList<Bookmark> bookmarks = cursorToBookmarks(cursor);
        cursor.close();
        return bookmarks;
    }

    public void deleteBookmark(Bookmark bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_BOOKMARKS, COL_URL + "=?", new String[]{bookmark.getUrl()});
    }
    //endregion

    //region Save later

    private ArrayList<SaveLaterItem> cursorSaveLaterItem(Cursor cursor) {
        ArrayList<SaveLaterItem> saveLaterItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Same positional reading as for bookmarks, with columns url, title, date and saved,
            // where only 1 means saved.
            SaveLaterItem saveLaterItem = new SaveLaterItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3) == 1);
            saveLaterItems.add(saveLaterItem);
        }
        return saveLaterItems;
    }

    /**
     * Works like updateHistory, and also writes the saved flag explicitly as 1 or 0; an empty
     * title leaves the stored title untouched on update.
     */
    public void addOrUpdateSaveLaterItem(SaveLaterItem saveLaterItem) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_URL, saveLaterItem.getUrl());
        contentValues.put(COL_DATE, saveLaterItem.getDate());
        contentValues.put(COL_SAVED, saveLaterItem.isSaved() ? 1 : 0);
        String title = saveLaterItem.getTitle();
        if (!TextUtils.isEmpty(title)) {
            contentValues.put(COL_TITLE, title);
        }
        SQLiteDatabase readableDatabase = getReadableDatabase();
        Cursor cursor = readableDatabase.query(TABLE_SAVE_LATER, new String[]{COL_ROWID},
                COL_URL + "=?", new String[]{saveLaterItem.getUrl()}, null, null, null);
        if (cursor.moveToFirst()) {
            long rowId = cursor.getLong(0);
            writableDatabase.update(TABLE_SAVE_LATER, contentValues, COL_ROWID + "=?", new String[]{String.valueOf(rowId)});
        } else {
            writableDatabase.insert(TABLE_SAVE_LATER, COL_TITLE, contentValues);
        }
        cursor.close();
    }

    public ArrayList<SaveLaterItem> getSaveLaterItems() {
        SQLiteDatabase db = getReadableDatabase();
        // Newest first, with a projection order that matches cursorSaveLaterItem.
        Cursor cursor = db.query(TABLE_SAVE_LATER, new String[]{COL_URL, COL_TITLE, COL_DATE, COL_SAVED}, null, null, null, null, COL_DATE + " DESC");
        ArrayList<SaveLaterItem> saveLaterItems = cursorSaveLaterItem(cursor);
        cursor.close();
        return saveLaterItems;
    }

    public void deleteSaveLaterItem(SaveLaterItem saveLaterItem) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_SAVE_LATER, COL_URL + "=?", new String[]{saveLaterItem.getUrl()});
    }

    public void deleteAllSaveLater() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row of the table.
        db.delete(TABLE_SAVE_LATER, null, null);
    }
    //endregion
}
