/*
 * Lists the save-later items kept by the SaveLaterList singleton, with per-item actions and bulk
 * deletes. onCreate registers on the default EventBus, builds the views and then asks
 * SaveLaterList to fetch. Each OnSaveLaterListUpdatedEvent replaces the local list, refreshes the
 * empty view and delete-saved button, and redraws the adapter. Deletes also go through
 * SaveLaterList, so the screen changes only when the next update event arrives. An
 * OnPagerClickEvent steps from an opened item to its previous or next neighbour by starting a new
 * ExportActivity.
 */
package com.mirero.webtomht.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mirero.webtomht.R;
import com.mirero.webtomht.SaveLaterList;
import com.mirero.webtomht.events.OnPagerClickEvent;
import com.mirero.webtomht.events.OnSaveLaterListUpdatedEvent;
import com.mirero.webtomht.helpers.Utils;
import com.mirero.webtomht.model.SaveLaterItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SaveLaterActivity extends AppCompatActivity {

    /**
     * This same list instance backs the adapter, so it is changed in place with clear and addAll
     * and never reassigned.
     */
    private List<SaveLaterItem> mSaveLaterList = new ArrayList<>();

    private View mDeleteSavedButton;

    private View mEmptyView;

    private ListView mList;

    private SaveLaterListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before fetchSaveLaterList at the end of onCreate. The list, empty view and
        // delete button are all set up before that fetch, so the first update finds every view
        // ready.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_save_later);
        findViewById(R.id.activity_save_later_button_close).setOnClickListener(view -> finish());

        setList();
        setEmptyView();
        setMoreButton();
        setDeleteSavedButton();

        SaveLaterList.getInstance().fetchSaveLaterList(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void setList() {
        mAdapter = new SaveLaterListAdapter(this, mSaveLaterList);
        mList = findViewById(R.id.activity_save_later_list);
        mList.setAdapter(mAdapter);
    }

    private void setEmptyView() {
        mEmptyView = findViewById(R.id.activity_save_later_empty_view);
        updateEmptyView();
    }

    private void setDeleteSavedButton() {
        mDeleteSavedButton = findViewById(R.id.activity_save_later_delete_saved);
        mDeleteSavedButton.setOnClickListener(view -> SaveLaterList.getInstance().deleteAllSaved(getApplicationContext()));
        updateDeleteSavedButtonVisibility();
    }

    /**
     * Shown only when the list has items and SaveLaterList.hasSaved() is true; an empty list
     * always hides it.
     */
    private void updateDeleteSavedButtonVisibility() {
        if (!mSaveLaterList.isEmpty() && SaveLaterList.getInstance().hasSaved())
            mDeleteSavedButton.setVisibility(View.VISIBLE);
        else
            mDeleteSavedButton.setVisibility(View.GONE);
    }

    private void setMoreButton() {
        findViewById(R.id.activity_save_later_button_more).setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.inflate(R.menu.menu_activity_save_later);
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.menu_save_later_delete_all)
                    SaveLaterList.getInstance().deleteAll(getApplicationContext());
                return true;
            });
            popupMenu.show();
        });
    }

    /**
     * The empty view is visible only while the local list has no items.
     */
    private void updateEmptyView() {
        if (mSaveLaterList.size() > 0)
            mEmptyView.setVisibility(View.INVISIBLE);
        else
            mEmptyView.setVisibility(View.VISIBLE);
    }

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, SaveLaterActivity.class);
    }

    /**
     * Passes the list size and the item's position along with the link. Both are indexes into the
     * current local list.
     */
    private void openListItem(String link, int position) {
        startActivity(ExportActivity.newIntent(this, link, mSaveLaterList.size(), position));
    }

    private void onItemMenuClicked(View view, final SaveLaterItem saveLaterItem) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.menu_item_save_later);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menu_item_save_later_share:
                    Utils.shareText(this, saveLaterItem.getUrl(), saveLaterItem.getTitle(), getString(R.string.share_link));
                    break;
                case R.id.menu_item_save_later_open_in_browser:
                    Utils.openUrlInBrowser(this, saveLaterItem.getUrl());
                    break;
                case R.id.menu_item_save_later_bookmark:
                    startActivity(CreateBookmarkActivity.newIntent(this, saveLaterItem.getUrl(), saveLaterItem.getTitle(), CreateBookmarkActivity.MODE_CREATE));
                    break;
                case R.id.menu_item_save_later_delete:
                    SaveLaterList.getInstance().deleteItem(getApplicationContext(), saveLaterItem);
                    break;
            }
            return true;
        });
        popupMenu.show();
    }

    @Subscribe
    public void updateUi(OnSaveLaterListUpdatedEvent event) {
        // Copies the event's items into the adapter's own list, so notifyDataSetChanged below sees
        // the new contents.
        mSaveLaterList.clear();
        mSaveLaterList.addAll(event.saveLaterItems);

        updateEmptyView();
        updateDeleteSavedButtonVisibility();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onPagerClickEvent(OnPagerClickEvent event) {
        int currentPos = event.position;
        int lastActionId = event.action;

        // Neighbours are looked up by index in the current local list. With three items, PREV from
        // position 0 and NEXT from position 2 do nothing, while NEXT from position 1 opens the
        // item at position 2.
        if (lastActionId == OnPagerClickEvent.ACTION_PREV && currentPos != 0) {
            int previousPos = currentPos - 1;
            openListItem(mSaveLaterList.get(previousPos).getUrl(), previousPos);
        }
        if (lastActionId == OnPagerClickEvent.ACTION_NEXT && currentPos < mSaveLaterList.size() - 1) {
            int nextPos = currentPos + 1;
            openListItem(mSaveLaterList.get(nextPos).getUrl(), nextPos);
        }
    }

    class SaveLaterListAdapter extends ArrayAdapter<SaveLaterItem> {

        SaveLaterListAdapter(Activity activity, List<SaveLaterItem> list) {
            // Resource id 0 is passed because getView inflates item_save_later itself and never
            // uses ArrayAdapter's default view.
            super(activity.getApplicationContext(), 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads from mSaveLaterList, the adapter's backing list, so position indexes the same
            // items the adapter counts.
            final SaveLaterItem saveLaterItem = mSaveLaterList.get(position);

            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_save_later, parent, false);
            // Listeners are set on every bind because rows are recycled. Setting them here ties
            // the row to its current item and position, not to the item it first showed.
            convertView.setOnClickListener(view -> openListItem(saveLaterItem.getUrl(), position));

            TextView title = convertView.findViewById(R.id.item_save_later_title);
            TextView url = convertView.findViewById(R.id.item_save_later_url);
            ImageView statusIcon = convertView.findViewById(R.id.item_save_later_ic);

            // An item without a title shows its URL in the title line and hides the separate URL
            // line.
            if (saveLaterItem.getTitle() != null) {
                title.setText(saveLaterItem.getTitle());
                url.setText(saveLaterItem.getUrl());
                url.setVisibility(View.VISIBLE);
            } else {
                title.setText(saveLaterItem.getUrl());
                url.setVisibility(View.GONE);
            }
            // Check icon for saved items, download icon for items not yet saved.
            if (saveLaterItem.isSaved())
                statusIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_check));
            else
                statusIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.ic_download));
            View more = convertView.findViewById(R.id.item_save_later_more);
            more.setOnClickListener(view -> onItemMenuClicked(more, saveLaterItem));

            return convertView;
        }
    }
}
