/*
 * Tests DataBaseHelper's handling of older databases. It writes an old schema file by hand,
 * reopens it through the helper and reads the bookmarks back. A version 3 file with bookmarks
 * keeps them all and pins the three newest. A version 3 file without bookmarks, or a version 1
 * file, gets three pinned search-site bookmarks.
 */
package com.mirero.webtomht.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.model.Bookmark;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class DataBaseHelperTest extends AppTestCase {

    /** Replaces the app's database by one of schema version 1 (history only) or 3 holding the given bookmarks. */
    private static List<Bookmark> upgradeFrom(int version, int bookmarkCount) throws Exception {
        // The app start begins a bookmark load that opens the database; it must finish before the
        // file is replaced.
        settle();
        // Without this the helper would keep using the connection to the deleted file.
        closeDatabase();
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("WebToPdf.db");
        SQLiteDatabase db = context.openOrCreateDatabase("WebToPdf.db", 0, null);
        db.execSQL("CREATE TABLE history (url TEXT, title TEXT, date INTEGER DEFAULT -1)");
        if (version == 3) {
            db.execSQL("CREATE TABLE bookmarks (url TEXT, title TEXT, date INTEGER DEFAULT -1)");
            db.execSQL("CREATE TABLE save_later (url TEXT, title TEXT, date INTEGER DEFAULT -1, saved INTEGER DEFAULT 0)");
        }
        // Dates run 1..n, so site n is the newest; with 5 bookmarks, site5 has date 5 and should
        // come first.
        for (int i = 1; i <= bookmarkCount; i++) {
            db.execSQL("INSERT INTO bookmarks (url, title, date) VALUES (?, ?, ?)",
                    new Object[]{"http://site" + i + ".org", "Site " + i, i});
        }
        // This writes the file's user version, the number the helper compares against its own
        // schema version on opening.
        db.setVersion(version);
        db.close();
        return DataBaseHelper.getInstance(context).getBookmarks();
    }

    @Test
    public void upgradeFromVersion3PinsTheThreeNewestBookmarks() throws Exception {
        List<Bookmark> bookmarks = upgradeFrom(3, 5);
        assertEquals(5, bookmarks.size());
        for (int i = 0; i < 5; i++) {
            // Expected order is site5 down to site1, with positions 0 to 2 (site5, site4, site3)
            // pinned.
            assertEquals("http://site" + (5 - i) + ".org", bookmarks.get(i).getUrl());
            assertEquals(i < 3, bookmarks.get(i).isPinned());
        }
    }

    @Test
    public void upgradeFromVersion3WithoutBookmarksSeedsTheSearchPins() throws Exception {
        List<Bookmark> bookmarks = upgradeFrom(3, 0);
        assertEquals(3, bookmarks.size());
        assertEquals("google.com", bookmarks.get(0).getUrl());
        assertEquals("bing.com", bookmarks.get(1).getUrl());
        assertEquals("yahoo.com", bookmarks.get(2).getUrl());
        for (Bookmark bookmark : bookmarks) {
            assertTrue(bookmark.isPinned());
        }
    }

    @Test
    public void upgradeFromVersion1AddsTheLaterTablesAndSeedsTheSearchPins() throws Exception {
        assertEquals(3, upgradeFrom(1, 0).size());
        // A version 1 file has no save_later table, so reading an empty list shows the table now
        // exists.
        assertTrue(DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getSaveLaterItems().isEmpty());
    }
}
