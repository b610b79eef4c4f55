/*
 * Checks the history screen against pages visited through the export screen, and the History store
 * underneath it. The newest visit is listed at position 0. Each row's overflow menu bookmarks,
 * shares, opens in a browser or deletes the entry, and the empty view appears once the last row is
 * gone. A second test writes to the store directly to check how an update with an empty title is
 * merged.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.History;
import com.mirero.webtomht.PageServer;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.DataBaseHelper;
import com.mirero.webtomht.host.Screen;
import com.mirero.webtomht.model.HistoryItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HistoryTest extends AppTestCase {

    private static ListView list(HistoryActivity activity) {
        return activity.findViewById(R.id.activity_history_list);
    }

    private static View row(HistoryActivity activity, int position) {
        // Passing null as convertView makes the adapter build a fresh row on each call, so each
        // lookup or click works on the current data at that position.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    @Test
    public void visitedPagesAreListedWithTitlesAndCanBeOpenedSharedAndDeleted() throws Exception {
        HistoryActivity history;
        String url;
        // The server closes once both visits are recorded; the steps after it use only the stored
        // entries.
        try (PageServer server = new PageServer()) {
            url = server.url("/article.html");
            ExportSaveTest.openPage(server.url("/empty.html"));
            ExportSaveTest.openPage(url);
            history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
            HistoryActivity screen = history;
            idleUntil(() -> list(screen).getAdapter().getCount() == 2);
        }
        assertEquals(View.INVISIBLE, history.findViewById(R.id.activity_history_empty_view).getVisibility());
        assertEquals("Test Page", ((TextView) row(history, 0).findViewById(R.id.item_history_title)).getText().toString());
        // The URL line ends with two spaces, a bar, two spaces and then the address; only that
        // ending is checked.
        assertTrue(((TextView) row(history, 0).findViewById(R.id.item_history_url)).getText().toString().endsWith("  |  " + url));

        row(history, 0).performClick();
        assertEquals(url, nextStarted(history, ExportActivity.class).getStringExtra(Intent.EXTRA_TEXT));

        row(history, 0).findViewById(R.id.item_history_more).performClick();
        assertTrue(Screen.clickMenuItem("menu_item_history_bookmark"));
        Intent bookmark = nextStarted(history, CreateBookmarkActivity.class);
        assertEquals("Test Page", bookmark.getStringExtra("extra_title"));

        row(history, 0).findViewById(R.id.item_history_more).performClick();
        assertTrue(Screen.clickMenuItem("menu_item_history_share"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        row(history, 0).findViewById(R.id.item_history_more).performClick();
        assertTrue(Screen.clickMenuItem("menu_item_history_open_in_browser"));
        assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Row 1 is the empty page's entry and is deleted first. After the refresh the article sits
        // alone at row 0.
        row(history, 1).findViewById(R.id.item_history_more).performClick();
        assertTrue(Screen.clickMenuItem("menu_item_history_delete"));
        HistoryActivity screen = history;
        // Deletions update the list asynchronously, so each one waits for the new count.
        idleUntil(() -> list(screen).getAdapter().getCount() == 1);
        row(history, 0).findViewById(R.id.item_history_more).performClick();
        assertTrue(Screen.clickMenuItem("menu_item_history_delete"));
        idleUntil(() -> list(screen).getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, history.findViewById(R.id.activity_history_empty_view).getVisibility());
    }

    @Test
    public void anEmptyNewTitleKeepsTheStoredOne() {
        settle();
        History.getInstance().updateOrInsertHistoryItem(RuntimeEnvironment.getApplication(),
                new HistoryItem("http://example.org/", "Stored", 1));
        // Updating the same URL with an empty title keeps the stored title but takes the new date,
        // 2.
        History.getInstance().updateOrInsertHistoryItem(RuntimeEnvironment.getApplication(),
                new HistoryItem("http://example.org/", "", 2));
        settle();
        HistoryItem stored = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getHistory().get(0);
        assertEquals("Stored", stored.getTitle());
        assertEquals(2, stored.getDate());
    }
}
