/*
 * Holds one bookmark: a URL, a title, a long date value and a pinned flag, all changeable through
 * setters. Two bookmarks are equal when their URLs match, whatever their title, date or pin state,
 * so collections find a bookmark by its address alone.
 */
package com.mirero.webtomht.model;

public class Bookmark {

    private String mUrl;
    private String mTitle;
    private long mDate;
    private boolean mPinned;

    public Bookmark(String url, String title, long date, boolean pinned) {
        mUrl = url;
        mTitle = title;
        mDate = date;
        mPinned = pinned;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        // The URL is stored as given, as the constructor does. Equality and hashing use it.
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

    public boolean isPinned() {
        return mPinned;
    }

    public void setPinned(boolean pinned) {
        mPinned = pinned;
    }

    @Override
    public boolean equals(Object obj) {
        // An exact class match is required, so an instance of a subclass never equals a Bookmark.
        if (obj == null || obj.getClass() != Bookmark.class) {
            return false;
        }
        Bookmark item = (Bookmark) obj;
        // The URL of obj must be non-null, or equals throws NullPointerException.
        return item.getUrl().equals(getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
