/*
 * Shows the bookmarks in a list that is filled through the EventBus. onCreate registers for
 * events, builds the list, empty view and add button, then asks Bookmarks to fetch. Each
 * OnBookmarksUpdatedEvent then replaces the list contents. A row opens the export screen for its
 * URL, toggles its pin, or opens a menu to delete, share, open in a browser or edit. Changes are
 * sent to the Bookmarks singleton, and the list itself is rewritten only in updateUiData.
 */
package com.mirero.webtomht.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtomht.Bookmarks;
import com.mirero.webtomht.R;
import com.mirero.webtomht.events.OnBookmarksUpdatedEvent;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BookmarksActivity extends AppCompatActivity {

    /**
     * This is the same list instance the adapter wraps, so updateUiData changes it in place
     * instead of replacing it.
     */
    private List<Bookmark> mBookmarks = new ArrayList<>();
    private ListView mList;
    private View mEmptyView;
    private BookmarksAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers before the fetch at the end of onCreate, so an update event
        // posted during fetchBookmarks can reach it. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_bookmarks);
        findViewById(R.id.activity_bookmarks_button_close).setOnClickListener(v -> finish());
        setList();
        setEmptyView();
        setAddButton();
        // The fetch runs after setList and setEmptyView, because updateUiData uses mAdapter and
        // mEmptyView.
        Bookmarks.getInstance().fetchBookmarks(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setList() {
        mAdapter = new BookmarksAdapter(this, mBookmarks);
        mList = findViewById(R.id.activity_bookmarks_list);
        mList.setAdapter(mAdapter);
    }

    private void setAddButton() {
        // Create mode receives a null URL and title, so the form opens empty.
        findViewById(R.id.activity_bookmarks_add).setOnClickListener(v -> startActivity(CreateBookmarkActivity.newIntent(BookmarksActivity.this, null, null, CreateBookmarkActivity.MODE_CREATE)));
    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_bookmarks_empty_view);
        updateEmptyView();
    }

    private void updateEmptyView() {
        // INVISIBLE rather than GONE keeps the empty view's space in the layout.
        if (mBookmarks.size() > 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, BookmarksActivity.class);
    }

    private void onItemMenuClicked(View view, Bookmark bookmark) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.inflate(R.menu.menu_item_bookmark);
        // The listener returns true for every item, including IDs not listed, so each click counts
        // as handled.
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_item_bookmark_delete:
                    Bookmarks.getInstance().deleteBookmark(getApplicationContext(), bookmark);
                    break;
                case R.id.menu_item_bookmark_share:
                    Utils.shareText(this, bookmark.getUrl(), bookmark.getTitle(), getString(R.string.share_link));
                    break;
                case R.id.menu_item_bookmark_open_in_browser:
                    Utils.openUrlInBrowser(this, bookmark.getUrl());
                    break;
                case R.id.menu_item_bookmark_edit:
                    // The current URL and title are passed so that edit mode starts from the
                    // existing values.
                    startActivity(CreateBookmarkActivity.newIntent(this, bookmark.getUrl(), bookmark.getTitle(), CreateBookmarkActivity.MODE_EDIT));
                    break;
            }
            return true;
        });
        menu.show();
    }

    private void updateBookmark(Bookmark bookmark) {
        Bookmarks bookmarkManager = Bookmarks.getInstance();
        // The bookmark's URL is passed in both URL positions along with its current title and pin
        // state. A fetch follows, so a fresh update event redraws the list.
        bookmarkManager.updateBookmark(getApplicationContext(), bookmark.getUrl(), bookmark.getUrl(), bookmark.getTitle(), bookmark.isPinned());
        bookmarkManager.fetchBookmarks(getApplicationContext());
    }

    @Subscribe
    public void updateUiData(OnBookmarksUpdatedEvent event) {
        // The event's list fully replaces the shown bookmarks, and the empty view is updated
        // before the adapter is told to redraw.
        mBookmarks.clear();
        mBookmarks.addAll(event.bookmarks);
        updateEmptyView();
        mAdapter.notifyDataSetChanged();
    }

    class BookmarksAdapter extends ArrayAdapter<Bookmark> {

        BookmarksAdapter(Activity activity, List<Bookmark> bookmarks) {
            // Resource ID 0 is passed because getView inflates its own row layout.
            super(activity.getApplicationContext(), 0, bookmarks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row reads from mBookmarks, the list the adapter was given, so its positions
            // match.
            Bookmark bookmark = mBookmarks.get(position);
            if (convertView == null) {
                // A new view is inflated only when no recycled one is offered. Recycled rows get
                // every text and listener set again below, so no earlier bookmark stays attached.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, parent, false);
            }
            convertView.setOnClickListener(v -> BookmarksActivity.this.startActivity(ExportActivity.newIntent(BookmarksActivity.this, bookmark.getUrl())));
            ((TextView) convertView.findViewById(R.id.item_bookmark_title)).setText(bookmark.getTitle());
            ((TextView) convertView.findViewById(R.id.item_bookmark_url)).setText(bookmark.getUrl());
            ImageButton imagePin = convertView.findViewById(R.id.item_bookmark_pin_button);
            imagePin.setImageResource(bookmark.isPinned() ? R.drawable.ic_pin : R.drawable.ic_pin_inactive);
            imagePin.setOnClickListener(v -> {
                // The flag is flipped on the in-memory object and then saved. The icon changes
                // only when the refreshed list redraws the row.
                if (bookmark.isPinned()) {
                    bookmark.setPinned(false);
                    updateBookmark(bookmark);
                } else {
                    bookmark.setPinned(true);
                    updateBookmark(bookmark);
                }
            });
            View moreButton = convertView.findViewById(R.id.item_bookmark_more);
            moreButton.setOnClickListener(v -> onItemMenuClicked(moreButton, bookmark));
            return convertView;
        }
    }
}
