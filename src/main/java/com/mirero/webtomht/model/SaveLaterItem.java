/*
 * Holds one save-later entry: a URL, a title, a long date value and a flag for whether the page
 * has been saved. Equality and hash code use only the URL, so an entry with the same URL but a new
 * title, date or flag equals the old one.
 */
package com.mirero.webtomht.model;

public class SaveLaterItem {

    private String mUrl;
    private String mTitle;
    private long mDate;
    private boolean mIsSaved;

    public boolean isSaved() {
        return mIsSaved;
    }

    public void setIsSaved(boolean isSaved) {
        this.mIsSaved = isSaved;
    }

    public SaveLaterItem(String url, String title, long date, boolean isSaved) {
        mUrl = url;
        mTitle = title;
        mDate = date;
        mIsSaved = isSaved;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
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

    public void setDate(long date) {
        mDate = date;
    }

    @Override
    public boolean equals(Object obj) {
        // An exact class match is required, so subclass instances never compare equal.
        if (obj == null || obj.getClass() != SaveLaterItem.class) {
            return false;
        }
        SaveLaterItem item = (SaveLaterItem) obj;
        return item.getUrl().equals(getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
