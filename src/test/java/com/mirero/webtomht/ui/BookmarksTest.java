/*
 * Drives the bookmark screens under Robolectric: the pinned row on the home screen,
 * BookmarksActivity's list and item menus, CreateBookmarkActivity in create and edit mode, and
 * ExportActivity's bookmark button. Bookmarks reloads its list on a background task after each
 * change, so every check after a change waits with idleUntil for the list or the pinned row to
 * reach the expected state. A fresh database holds three pinned seed bookmarks, so counts start at
 * 3.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.PageServer;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.DataBaseHelper;
import com.mirero.webtomht.host.Screen;
import com.mirero.webtomht.model.Bookmark;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BookmarksTest extends AppTestCase {

    private static ListView list(BookmarksActivity activity) {
        return activity.findViewById(R.id.activity_bookmarks_list);
    }

    private static Bookmark bookmark(BookmarksActivity activity, int position) {
        return (Bookmark) list(activity).getAdapter().getItem(position);
    }

    /**
     * Builds the form from the intent the calling screen started, fills in the address and title,
     * and presses add. A finishing form means the input was accepted.
     */
    private static CreateBookmarkActivity form(Intent intent, String url, String title) {
        CreateBookmarkActivity form = Robolectric.buildActivity(CreateBookmarkActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.activity_new_bookmark_url)).setText(url);
        ((EditText) form.findViewById(R.id.activity_new_bookmark_title)).setText(title);
        form.findViewById(R.id.activity_new_bookmark_button_add).performClick();
        return form;
    }

    @Test
    public void addEditPinAndDeleteBookmarksWithThePinnedRowOnHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout pinned = home.findViewById(R.id.activity_main_pinned_layout);
        // Waits for the three seed pins, which arrive only after the startup load; Google is
        // first.
        idleUntil(() -> pinned.getChildCount() == 3);
        assertEquals("Google", ((TextView) pinned.getChildAt(0).findViewById(R.id.item_pinned_title)).getText().toString());
        pinned.getChildAt(0).performClick();
        // The pinned item hands its stored address to ExportActivity unchanged, still without a
        // scheme.
        assertEquals("google.com", nextStarted(home, ExportActivity.class).getStringExtra(Intent.EXTRA_TEXT));

        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        idleUntil(() -> list(bookmarks).getAdapter().getCount() == 3);
        bookmarks.findViewById(R.id.activity_bookmarks_add).performClick();
        Intent create = nextStarted(bookmarks, CreateBookmarkActivity.class);
        assertTrue(form(create, "example.org/news", "News").isFinishing());
        idleUntil(() -> list(bookmarks).getAdapter().getCount() == 4);
        assertEquals("http://example.org/news", bookmark(bookmarks, 0).getUrl());

        // A fresh row from getView with no convertView is bound to the current data, so the test
        // does not depend on the ListView's laid-out children.
        View row = list(bookmarks).getAdapter().getView(0, null, list(bookmarks));
        row.findViewById(R.id.item_bookmark_more).performClick();
        assertTrue(Screen.clickMenuItem("menu_item_bookmark_edit"));
        Intent edit = nextStarted(bookmarks, CreateBookmarkActivity.class);
        CreateBookmarkActivity editForm = form(edit, "example.org/today", "Today");
        // The same form opened from edit shows the edit title; the count staying at 4 below shows
        // the edit replaced the bookmark rather than adding one.
        assertEquals(bookmarks.getString(R.string.edit_bookmark),
                ((TextView) editForm.findViewById(R.id.activity_create_bookmark_screen_title)).getText().toString());
        idleUntil(() -> "Today".equals(bookmark(bookmarks, 0).getTitle()));
        assertEquals("http://example.org/today", bookmark(bookmarks, 0).getUrl());
        assertEquals(4, list(bookmarks).getAdapter().getCount());

        // Pinning in the list must reach the home screen too, through the same update event: its
        // pinned row grows from 3 to 4.
        list(bookmarks).getAdapter().getView(0, null, list(bookmarks)).findViewById(R.id.item_bookmark_pin_button).performClick();
        idleUntil(() -> pinned.getChildCount() == 4);
        ImageButton pin = list(bookmarks).getAdapter().getView(0, null, list(bookmarks)).findViewById(R.id.item_bookmark_pin_button);
        assertEquals(R.drawable.ic_pin, shadowOf(pin.getDrawable()).getCreatedFromResId());

        // The row is rebuilt, since the earlier view was bound to the bookmark before the edit and
        // pin.
        row = list(bookmarks).getAdapter().getView(0, null, list(bookmarks));
        row.findViewById(R.id.item_bookmark_more).performClick();
        assertTrue(Screen.clickMenuItem("menu_item_bookmark_delete"));
        // Deleting the pinned bookmark drops both the list and the pinned row back to 3.
        idleUntil(() -> list(bookmarks).getAdapter().getCount() == 3 && pinned.getChildCount() == 3);
    }

    @Test
    public void theFormRefusesMissingAddressOrTitle() {
        Intent intent = CreateBookmarkActivity.newIntent(Robolectric.buildActivity(BookmarksActivity.class).setup().get(),
                null, null, CreateBookmarkActivity.MODE_CREATE);
        // Three bad inputs: an empty address, text with no address in it, and an empty title. Each
        // must show the invalid_web_address toast and leave the form open.
        for (String[] input : new String[][]{{"", "Title"}, {"no address here", "Title"}, {"example.org", ""}}) {
            // Clearing old toasts makes sure the check reads this round's toast, not one left from
            // the previous input.
            ShadowToast.reset();
            CreateBookmarkActivity form = form(intent, input[0], input[1]);
            assertEquals(form.getString(R.string.invalid_web_address), ShadowToast.getTextOfLatestToast());
            assertTrue(!form.isFinishing());
        }
    }

    @Test
    public void shareAndOpenInBrowserStartTheirIntents() {
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        idleUntil(() -> list(bookmarks).getAdapter().getCount() == 3);
        View more = list(bookmarks).getAdapter().getView(0, null, list(bookmarks)).findViewById(R.id.item_bookmark_more);
        more.performClick();
        assertTrue(Screen.clickMenuItem("menu_item_bookmark_share"));
        // shareText wraps its intent in a chooser, so the ACTION_SEND sits in the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("google.com", send.getStringExtra(Intent.EXTRA_TEXT));
        more.performClick();
        assertTrue(Screen.clickMenuItem("menu_item_bookmark_open_in_browser"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://google.com", view.getDataString());
    }

    @Test
    public void exportScreenBookmarkButtonAddsOrDeletesAndFollowsUpdates() throws Exception {
        try (PageServer server = new PageServer()) {
            ExportActivity export = ExportSaveTest.openPage(server.url("/article.html"));
            ImageButton button = export.findViewById(R.id.activity_export_button_bookmark);
            // The border icon shows the page is not bookmarked.
            assertEquals(R.drawable.ic_bookmark_border, shadowOf(button.getDrawable()).getCreatedFromResId());

            button.performClick();
            Intent create = nextStarted(export, CreateBookmarkActivity.class);
            assertNotNull(create);
            CreateBookmarkActivity form = Robolectric.buildActivity(CreateBookmarkActivity.class, create).setup().get();
            // The form comes prefilled with the page title from ARTICLE's <title>.
            assertEquals("Test Page", ((EditText) form.findViewById(R.id.activity_new_bookmark_title)).getText().toString());
            form.findViewById(R.id.activity_new_bookmark_button_add).performClick();
            idleUntil(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_bookmark);

            // The second click deletes the bookmark directly, with no form in between.
            button.performClick();
            idleUntil(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_bookmark_border);
            // Runs the remaining main-looper work before the try block stops the server.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aBookmarkedPageSharedIntoTheAppShowsAsBookmarked() throws Exception {
        try (PageServer server = new PageServer()) {
            // Writing straight into the database skips the cached Bookmarks list.
            DataBaseHelper.getInstance(RuntimeEnvironment.getApplication())
                    .addBookmark(new Bookmark(server.url("/article.html"), "Test Page", 1, false));
            // resetSingletons plus a new onCreate act as a fresh process start, so the button
            // state can only come from the startup bookmark load.
            resetSingletons();
            RuntimeEnvironment.getApplication().onCreate();
            ExportActivity export = ExportSaveTest.openPage(server.url("/article.html"));
            ImageButton button = export.findViewById(R.id.activity_export_button_bookmark);
            assertEquals(R.drawable.ic_bookmark, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }
}
