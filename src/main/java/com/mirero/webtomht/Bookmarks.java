/*
 * Keeps one shared in-memory copy of the bookmark table. Every write goes straight to
 * DataBaseHelper and then calls fetchBookmarks. That starts a background load, and its
 * onPostExecute swaps in the new list and posts OnBookmarksUpdatedEvent. mIsLoading and
 * mFetchAgain fold any requests made during a load into one more load, so a write made while a
 * load is running is still picked up. isBookmarked and updateBookmark read only the cached list,
 * so they see a write only once its reload has finished.
 */
package com.mirero.webtomht;

import android.content.Context;
import android.os.AsyncTask;

import com.mirero.webtomht.events.OnBookmarksUpdatedEvent;
import com.mirero.webtomht.helpers.DataBaseHelper;
import com.mirero.webtomht.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Same cached-list pattern as History: reloaded from the database after every change and
 * announced through OnBookmarksUpdatedEvent.
 */
public class Bookmarks {

    private static Bookmarks instance = new Bookmarks();
    /**
     * True from the start of a load until its onPostExecute; while it is set, fetchBookmarks only
     * records a request.
     */
    private boolean mIsLoading;
    /**
     * Any number of requests made during one load collapse into this single flag, so at most one
     * extra load follows.
     */
    private boolean mFetchAgain;

    private Bookmarks(){}

    public static Bookmarks getInstance(){
        return instance;
    }

    /**
     * Starts empty, so isBookmarked returns false until the first load finishes; it is replaced as
     * a whole, never edited in place.
     */
    private List<Bookmark> mBookmarks = new ArrayList<>();

    /**
     * A fetch requested while one is running runs once more after it.
     */
    public void fetchBookmarks(Context context){
        if(mIsLoading){
            mFetchAgain = true;
            return;
        }
        mIsLoading = true;
        new FetchBookmarksTask(context).execute();
    }

    private class FetchBookmarksTask extends AsyncTask<Void, Void, List<Bookmark>> {

        private Context mContext;

        FetchBookmarksTask(Context context){
            // The application context keeps the running task from holding on to an activity.
            this.mContext = context.getApplicationContext();
        }

        @Override
        protected List<Bookmark> doInBackground(Void... voids) {
            // The query orders by date, newest first.
            return DataBaseHelper.getInstance(mContext).getBookmarks();
        }

        @Override
        protected void onPostExecute(List<Bookmark> list) {
            mBookmarks = list;
            EventBus.getDefault().post(new OnBookmarksUpdatedEvent(mBookmarks));
            // Cleared before the flag check, so the fetchBookmarks call below really starts a load
            // instead of only setting mFetchAgain again.
            Bookmarks.this.mIsLoading = false;
            if (mFetchAgain) {
                mFetchAgain = false;
                fetchBookmarks(mContext);
            }
        }
    }

    /**
     * Checks only the loaded list, not the database.
     */
    public boolean isBookmarked(String url){
        return findBookmarkByUrl(url) != null;
    }

    public void addBookmark(Context context, Bookmark bookmark){
        DataBaseHelper.getInstance(context.getApplicationContext()).addBookmark(bookmark);
        fetchBookmarks(context);
    }

    /**
     * Replaces the bookmark stored under origUrl; the original date is kept.
     */
    public void updateBookmark(Context context, String origUrl, String newUrl, String title, boolean pinned){
        Bookmark oldBookmark = findBookmarkByUrl(origUrl);
        // When origUrl is not in the loaded list (for example, before the first load has
        // finished), the edited bookmark gets the current time as its date.
        long date = oldBookmark != null ? oldBookmark.getDate() : System.currentTimeMillis();
        DataBaseHelper.getInstance(context.getApplicationContext())
                .replaceBookmark(origUrl, new Bookmark(newUrl, title, date, pinned));
        fetchBookmarks(context);
    }

    public void deleteBookmark(Context context, String url){
        deleteBookmark(context, new Bookmark(url, null, 0, false));
    }

    public void deleteBookmark(Context context, Bookmark bookmark){
        DataBaseHelper.getInstance(context.getApplicationContext()).deleteBookmark(bookmark);
        fetchBookmarks(context);
    }

    private Bookmark findBookmarkByUrl(String url) {
        for(Bookmark bookmark : mBookmarks){
            if(bookmark.getUrl().equals(url)){
                return bookmark;
            }
        }
        return null;
    }
}
