package com.mirero.webtomht.model;

/**
 * A visited page with its title and the time it was last opened.
 */
public class HistoryItem {

    private String mUrl;
    private String mTitle;
    private long mDate;

    public HistoryItem(String url, String title, long date) {
        mUrl = url;
        mTitle = title;
        mDate = date;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public long getDate() {
        return mDate;
    }
}
