/*
 * Keeps an in-memory, newest-first copy of the history records stored in the database and
 * broadcasts each reload on EventBus as an OnHistoryUpdatedEvent. Every change is written to the
 * database and then triggers a background reload; while a reload is running, further requests only
 * set a flag, so one more reload follows it however many arrive. Inserts also patch the in-memory
 * list at once, so URL lookups see the change before the reload finishes. The flags and the list
 * carry no locking, and onPostExecute updates them on the main thread.
 */
package com.mirero.webtomht;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mirero.webtomht.events.OnHistoryUpdatedEvent;
import com.mirero.webtomht.helpers.DataBaseHelper;
import com.mirero.webtomht.model.HistoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class History {

    /**
     * Created eagerly, but the list stays empty until init or another call starts the first fetch.
     */
    private static History instance = new History();
    private boolean mIsLoading;
    private boolean mFetchAgain;

    private History(){}

    public static History getInstance(){
        return instance;
    }

    private List<HistoryItem> mHistory = new ArrayList<>();

    public void init(Context context){
        fetchHistory(context);
    }

    /**
     * A fetch requested while one is running runs once more after it.
     */
    public void fetchHistory(Context context){
        if(mIsLoading){
            mFetchAgain = true;
            return;
        }
        mIsLoading = true;
        new FetchHistoryTask(context).execute();
    }

    private class FetchHistoryTask extends AsyncTask<Void, Void, List<HistoryItem>> {

        private Context mContext;

        FetchHistoryTask(Context context){
            this.mContext = context.getApplicationContext();
        }

        @Override
        protected List<HistoryItem> doInBackground(Void... voids) {
            List<HistoryItem> list = DataBaseHelper.getInstance(mContext).getHistory();
            // Sorts by date descending: items dated 300 and 500 come out as [500, 300].
            Collections.sort(list, (o1, o2) -> Long.compare(o2.getDate(), o1.getDate()));
            return list;
        }

        @Override
        protected void onPostExecute(List<HistoryItem> list) {
            // Replaces the whole list with the database contents; any change made while this query
            // ran is picked up by the follow-up fetch below.
            mHistory = list;
            EventBus.getDefault().post(new OnHistoryUpdatedEvent(mHistory));
            // Cleared before the follow-up call, otherwise fetchHistory would only set mFetchAgain
            // again and never start a task.
            History.this.mIsLoading = false;
            if (mFetchAgain) {
                mFetchAgain = false;
                fetchHistory(mContext);
            }
        }
    }

    public void deleteHistoryItem(Context context, HistoryItem item){
        DataBaseHelper.getInstance(context.getApplicationContext()).deleteHistoryItem(item);
        fetchHistory(context);
    }

    public void updateOrInsertHistoryItem(Context context, HistoryItem item){
        System.out.println("got title: " + item.getTitle());
        // If the incoming item has an empty title, it inherits the stored entry's title, so saving
        // the same URL again without a title keeps the old one.
        HistoryItem existingItem = findItemByUrl(item.getUrl());
        if(existingItem != null) {
            if(TextUtils.isEmpty(item.getTitle())){
                String oldTitle = existingItem.getTitle();
                if(!TextUtils.isEmpty(oldTitle)) {
                    item.setTitle(oldTitle);
                }
            }
        }
        // remove(null) changes nothing, so a URL not yet in the list is simply appended.
        mHistory.remove(existingItem);
        mHistory.add(item);
        DataBaseHelper.getInstance(context.getApplicationContext()).updateHistory(item);
        fetchHistory(context);
    }

    public void updateHistoryTitle(Context context, String url, String title) {
        if(TextUtils.isEmpty(title)){
            return;
        }
        HistoryItem oldItem = findItemByUrl(url);
        if(oldItem == null){
            return;
        }

        oldItem.setTitle(title);
        DataBaseHelper.getInstance(context.getApplicationContext()).updateHistory(oldItem);
        fetchHistory(context);
    }

    private HistoryItem findItemByUrl(String url) {
        for(HistoryItem historyItem : mHistory){
            // Exact, case-sensitive comparison; the first match in list order is returned.
            if(historyItem.getUrl().equals(url)){
                return historyItem;
            }
        }
        return null;
    }

    public int getHistorySize(){
        if(mHistory != null){
            return mHistory.size();
        }else {
            return 0;
        }
    }
}
