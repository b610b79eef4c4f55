/*
 * Keeps an in-memory, newest-first copy of the save-later records from the database, reloads it in
 * the background after each change and broadcasts each reload as an OnSaveLaterListUpdatedEvent.
 * init registers this instance with EventBus and starts the first load; from then on, each
 * OnContentSavedEvent marks the item with the matching URL as saved and writes it back.
 * Overlapping reload requests collapse into a single follow-up reload through the mIsLoading and
 * mFetchAgain flags.
 */
package com.mirero.webtomht;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mirero.webtomht.events.OnContentSavedEvent;
import com.mirero.webtomht.events.OnSaveLaterListUpdatedEvent;
import com.mirero.webtomht.helpers.DataBaseHelper;
import com.mirero.webtomht.model.SaveLaterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SaveLaterList {

    private static SaveLaterList instance = new SaveLaterList();

    private SaveLaterList(){}
    public static SaveLaterList getInstance(){
        return instance;
    }

    private boolean mIsLoading;
    private boolean mFetchAgain;

    private List<SaveLaterItem> mList = new ArrayList<>();

    public void init(Context context){
        // EventBus throws if the same subscriber registers twice, so init must run only once for
        // this singleton.
        EventBus.getDefault().register(this);
        fetchSaveLaterList(context);
    }

    public void fetchSaveLaterList(Context context){
        if(mIsLoading){
            // The running fetch may have queried before this change, so another one follows it.
            mFetchAgain = true;
            return;
        }
        mIsLoading = true;
        new FetchSaveLaterTask(context).execute();
    }

    private class FetchSaveLaterTask extends AsyncTask<Void, Void, List<SaveLaterItem>> {

        private Context mContext;

        FetchSaveLaterTask(Context context){
            this.mContext = context.getApplicationContext();
        }

        @Override
        protected List<SaveLaterItem> doInBackground(Void... voids) {
            List<SaveLaterItem> list = DataBaseHelper.getInstance(mContext).getSaveLaterItems();
            // Newest first: dates 100, 900 and 400 come out as 900, 400, 100.
            Collections.sort(list, (o1, o2) -> Long.compare(o2.getDate(), o1.getDate()));
            return list;
        }

        @Override
        protected void onPostExecute(List<SaveLaterItem> list) {
            mList = list;
            EventBus.getDefault().post(new OnSaveLaterListUpdatedEvent(mList));
            // Reset before the follow-up so fetchSaveLaterList starts a new task instead of only
            // setting the flag again.
            SaveLaterList.this.mIsLoading = false;
            if (mFetchAgain) {
                mFetchAgain = false;
                fetchSaveLaterList(mContext);
            }

        }
    }

    public void deleteAllSaved(Context context){
        // Walks from the end so removing an item never shifts the ones still to be visited; with
        // saved items at indexes 1 and 2 of 3, index 2 goes first and index 1 is still valid.
        for(int i = mList.size() - 1; i >= 0; i--){
            SaveLaterItem saveLaterItem = mList.get(i);
            if(saveLaterItem.isSaved()){
                DataBaseHelper.getInstance(context).deleteSaveLaterItem(saveLaterItem);
                mList.remove(saveLaterItem);
            }
        }
        fetchSaveLaterList(context);
    }

    public boolean hasSaved(){
        for(SaveLaterItem saveLaterItem : mList){
            if(saveLaterItem.isSaved()){
                return true;
            }
        }
        return false;
    }

    public void deleteAll(Context context) {
        // The local list is emptied first, so hasSaved and findItemByUrl see no items even before
        // the reload arrives.
        mList.clear();
        DataBaseHelper.getInstance(context).deleteAllSaveLater();
        fetchSaveLaterList(context);
    }

    public void deleteItem(Context context, String url) {
        SaveLaterItem item = findItemByUrl(url);
        if(item != null) {
            deleteItem(context, item);
        }
    }
    /**
     * Unlike the add path, the item stays in the in-memory list until the reload replaces it.
     */
    public void deleteItem(Context context, SaveLaterItem item){
        DataBaseHelper.getInstance(context.getApplicationContext()).deleteSaveLaterItem(item);
        fetchSaveLaterList(context);
    }

    public void addOrUpdateToSaveLater(Context context, SaveLaterItem item){
        SaveLaterItem existingItem = findItemByUrl(item.getUrl());
        if(existingItem != null) {
            if(TextUtils.isEmpty(item.getTitle())){
                String oldTitle = existingItem.getTitle();
                if(!TextUtils.isEmpty(oldTitle)) {
                    item.setTitle(oldTitle);
                }
            }
        }
        // remove(null) does nothing, so a new URL is just appended; an existing entry is swapped
        // for the new object.
        mList.remove(existingItem);
        mList.add(item);
        DataBaseHelper.getInstance(context.getApplicationContext()).addOrUpdateSaveLaterItem(item);
        fetchSaveLaterList(context);
    }

    private void markSaved(Context context, String url, boolean saved) {
        SaveLaterItem oldItem = findItemByUrl(url);
        if(oldItem == null){
            return;
        }

        // Changes the shared object in place, then reuses the add-or-update path so the database
        // row is rewritten; because existingItem is this same object, it is removed and re-added
        // at the end of the list.
        oldItem.setIsSaved(saved);
        addOrUpdateToSaveLater(context, oldItem);

    }

    public SaveLaterItem findItemByUrl(String url) {
        for(SaveLaterItem saveLaterItem : mList){
            if(saveLaterItem.getUrl().equals(url)){
                return saveLaterItem;
            }
        }
        return null;
    }

    @Subscribe
    public void onContentSavedEvent(OnContentSavedEvent event){
        markSaved(event.context, event.url, true);
    }
}
