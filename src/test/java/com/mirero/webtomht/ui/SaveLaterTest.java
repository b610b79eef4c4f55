/*
 * Exercises the save-later flow. Text shared to the save-later target is stored in the database
 * and listed by SaveLaterActivity. Items are opened one at a time in ExportActivity with prev and
 * next paging, and are marked saved once a save finishes. Rows are built straight from the list
 * adapter so that views can be read without scrolling, and idleUntil waits for background loads to
 * reach the adapter. Item menus and the overflow menu are driven by item name through
 * Screen.clickMenuItem.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.PageServer;
import com.mirero.webtomht.R;
import com.mirero.webtomht.SaveLaterList;
import com.mirero.webtomht.helpers.DataBaseHelper;
import com.mirero.webtomht.host.FolderDocumentsProvider;
import com.mirero.webtomht.host.Screen;
import com.mirero.webtomht.model.SaveLaterItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SaveLaterTest extends AppTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Sends an ACTION_SEND intent to the share_target_save_later target, then settles pending work
     * so the item is stored before the caller reads the list or the database.
     */
    private static void share(String text, String subject) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
        Robolectric.buildActivity(shareTarget(intent, R.string.share_target_save_later), intent).setup();
        settle();
    }

    private static ListView list(SaveLaterActivity activity) {
        return activity.findViewById(R.id.activity_save_later_list);
    }

    /**
     * Passes a null convertView, so each call builds a fresh row from the current item instead of
     * reusing an earlier view.
     */
    private static View row(SaveLaterActivity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    @Test
    public void sharedLinksAreListedOpenedWithThePagerAndMarkedSavedAfterSaving() throws Exception {
        try (PageServer server = new PageServer()) {
            Uri tree = FolderDocumentsProvider.install(temp.getRoot());
            // The shared text mixes words with the address; the subject "Article" becomes the row
            // title.
            share("read this with Node.js " + server.url("/article.html"), "Article");
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.added_to_save_later),
                    ShadowToast.getTextOfLatestToast());
            // With a null subject, the row title falls back to the URL, as the assertion on row 0
            // shows.
            share(server.url("/empty.html"), null);

            SaveLaterActivity later = Robolectric.buildActivity(SaveLaterActivity.class).setup().get();
            // The later share is listed first: position 0 is empty.html and position 1 is the
            // Article.
            idleUntil(() -> list(later).getAdapter().getCount() == 2);
            assertEquals(server.url("/empty.html"), ((TextView) row(later, 0).findViewById(R.id.item_save_later_title)).getText().toString());
            assertEquals("Article", ((TextView) row(later, 1).findViewById(R.id.item_save_later_title)).getText().toString());
            // Passing row 0 as convertView for item 1 checks that a reused row sets its URL line
            // back to VISIBLE.
            View reused = list(later).getAdapter().getView(1, row(later, 0), list(later));
            assertEquals(View.VISIBLE, reused.findViewById(R.id.item_save_later_url).getVisibility());

            row(later, 0).performClick();
            Intent first = nextStarted(later, ExportActivity.class);
            // Opening from the list passes the list size and the position, so the pager can show
            // "1 / 2" and disable prev at position 0.
            assertEquals(2, first.getIntExtra(ExportActivity.EXTRA_LIST_COUNT, -1));
            assertEquals(0, first.getIntExtra(ExportActivity.EXTRA_LIST_POSITION, -1));
            ExportActivity export = Robolectric.buildActivity(ExportActivity.class, first).setup().get();
            assertFalse(export.findViewById(R.id.activity_export_pager_prev).isEnabled());
            assertEquals("1 / 2", ((TextView) export.findViewById(R.id.activity_export_pager_text)).getText().toString());
            // Next finishes this export screen and leads to a new ExportActivity intent for
            // position 1.
            export.findViewById(R.id.activity_export_pager_next).performClick();
            assertTrue(export.isFinishing());
            Intent second = nextStarted(later, ExportActivity.class);
            assertEquals(1, second.getIntExtra(ExportActivity.EXTRA_LIST_POSITION, -1));

            ExportActivity article = Robolectric.buildActivity(ExportActivity.class, second).setup().get();
            settle();
            // Position 1 is the last of two items, so next is disabled here.
            assertFalse(article.findViewById(R.id.activity_export_pager_next).isEnabled());
            article.findViewById(R.id.activity_export_save_button).performClick();
            ExportSaveTest.chooseFolder(article, tree);
            // Writes "ask_folder_on_save" as false straight into the default preferences file
            // (package name plus "_preferences"), so the second click saves without asking for a
            // folder again.
            RuntimeEnvironment.getApplication().getSharedPreferences(
                    RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                    .edit().putBoolean("ask_folder_on_save", false).commit();
            article.findViewById(R.id.activity_export_save_button).performClick();
            settle();
            assertEquals(article.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

            // The saved mark reaches the list only after the save; waiting for hasSaved and then
            // settling lets the adapter refresh before the check icon and the delete-saved button
            // are tested.
            idleUntil(() -> SaveLaterList.getInstance().hasSaved());
            settle();
            ImageView icon = row(later, 1).findViewById(R.id.item_save_later_ic);
            assertEquals(R.drawable.ic_check, shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, later.findViewById(R.id.activity_save_later_delete_saved).getVisibility());

            // Delete saved removes only the saved Article item and leaves empty.html.
            later.findViewById(R.id.activity_save_later_delete_saved).performClick();
            idleUntil(() -> list(later).getAdapter().getCount() == 1);
            assertEquals(server.url("/empty.html"), ((SaveLaterItem) list(later).getAdapter().getItem(0)).getUrl());

            // The overflow menu is a popup; idling the main looper shows it before one of its
            // items can be clicked.
            later.findViewById(R.id.activity_save_later_button_more).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Screen.clickMenuItem("menu_save_later_delete_all"));
            idleUntil(() -> list(later).getAdapter().getCount() == 0);
        }
    }

    @Test
    public void emptySharedTextAddsNothing() throws Exception {
        // Empty shared text stores nothing: there is no toast and no database row.
        share("", "Nothing");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getSaveLaterItems().isEmpty());
    }

    @Test
    public void itemMenuSharesOpensBookmarksAndDeletes() throws Exception {
        share("https://example.org/a", "A");
        SaveLaterActivity later = Robolectric.buildActivity(SaveLaterActivity.class).setup().get();
        idleUntil(() -> list(later).getAdapter().getCount() == 1);
        // The same more view is clicked again before each menu choice, because choosing an item
        // closes the popup.
        View more = row(later, 0).findViewById(R.id.item_save_later_more);
        more.performClick();
        assertTrue(Screen.clickMenuItem("menu_item_save_later_share"));
        // Share wraps the send intent in a chooser, so the inner intent, which carries the URL and
        // subject, is read from EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A", send.getStringExtra(Intent.EXTRA_SUBJECT));
        more.performClick();
        assertTrue(Screen.clickMenuItem("menu_item_save_later_open_in_browser"));
        assertEquals("https://example.org/a", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        more.performClick();
        assertTrue(Screen.clickMenuItem("menu_item_save_later_bookmark"));
        // Bookmark passes the item title to CreateBookmarkActivity as "extra_title".
        assertEquals("A", nextStarted(later, CreateBookmarkActivity.class).getStringExtra("extra_title"));
        more.performClick();
        assertTrue(Screen.clickMenuItem("menu_item_save_later_delete"));
        idleUntil(() -> list(later).getAdapter().getCount() == 0);
    }
}
