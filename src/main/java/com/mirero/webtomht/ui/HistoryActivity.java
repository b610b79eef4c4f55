/*
 * Lists browsing history and offers actions on each entry. The activity registers on the default
 * EventBus before asking History to fetch entries, and the list is filled only when an
 * OnHistoryUpdatedEvent arrives, replacing the contents of mHistory, which the adapter also wraps.
 * Tapping a row opens the export screen for its URL, and each row's menu can delete, open in a
 * browser, share or bookmark the entry.
 */
package com.mirero.webtomht.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtomht.History;
import com.mirero.webtomht.R;
import com.mirero.webtomht.events.OnHistoryUpdatedEvent;
import com.mirero.webtomht.helpers.DateTimeHelper;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HistoryActivity extends AppCompatActivity {

    private HistoryAdapter mAdapter;
    private ListView mList;
    /**
     * Shared with the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private List<HistoryItem> mHistory = new ArrayList<>();
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the fetchHistory call below means an update event posted during that
        // call still reaches updateUiData.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_history);
        findViewById(R.id.activity_history_button_close).setOnClickListener((view) -> finish());
        setList();
        setEmptyView();
        History.getInstance().fetchHistory(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the bus from delivering events to this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setList() {
        mAdapter = new HistoryAdapter(this, mHistory);
        mList = findViewById(R.id.activity_history_list);
        mList.setAdapter(mAdapter);
    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_history_empty_view);
        updateEmptyView();
    }

    /**
     * The empty view starts visible, since mHistory is empty until the first update, and hides
     * once any entry exists.
     */
    private void updateEmptyView() {
        if (mHistory.size() > 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, HistoryActivity.class);
    }

    /**
     * Popup anchored to the row's more button; each choice acts on the given item, and the list
     * here is only refreshed through updateUiData.
     */
    private void onItemMenuClicked(View view, HistoryItem item) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.menu_item_history);
        popupMenu.setOnMenuItemClickListener((menuItem) -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.menu_item_history_delete) {
                History.getInstance().deleteHistoryItem(getApplicationContext(), item);
            } else if (itemId == R.id.menu_item_history_open_in_browser) {
                Utils.openUrlInBrowser(this, item.getUrl());
            } else if (itemId == R.id.menu_item_history_share) {
                Utils.shareText(this, item.getUrl(), item.getTitle(), getString(R.string.share_link));
            } else if (itemId == R.id.menu_item_history_bookmark) {
                // Opens the bookmark form in create mode, prefilled with the entry's URL and
                // title.
                startActivity(CreateBookmarkActivity.newIntent(this, item.getUrl(), item.getTitle(), CreateBookmarkActivity.MODE_CREATE));
            }
            return true;
        });
        popupMenu.show();
    }

    /**
     * Replaces the whole list with the event's history, then updates the empty view and tells the
     * adapter to redraw.
     */
    @Subscribe
    public void updateUiData(OnHistoryUpdatedEvent event) {
        mHistory.clear();
        mHistory.addAll(event.history);
        updateEmptyView();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Row adapter over mHistory; rows are inflated from item_history when no recycled view is
     * given.
     */
    class HistoryAdapter extends ArrayAdapter<HistoryItem> {

        HistoryAdapter(Activity context, List<HistoryItem> history) {
            // Resource 0 is passed because getView inflates rows itself.
            super(context.getApplicationContext(), 0, history);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryItem item = mHistory.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
            }

            // Listeners are set on every bind because a recycled row may previously have shown a
            // different item.
            convertView.setOnClickListener((view) -> startActivity(ExportActivity.newIntent(HistoryActivity.this, item.getUrl())));

            ((TextView) convertView.findViewById(R.id.item_history_title)).setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.item_history_url)).setText(String.format("%s  |  %s", DateTimeHelper.getReadableDate(item.getDate()), item.getUrl()));
            View moreButton = convertView.findViewById(R.id.item_history_more);
            moreButton.setOnClickListener((view) -> onItemMenuClicked(moreButton, item));

            return convertView;
        }
    }
}
