/*
 * Event object holding a list of Bookmark items in one public field, stored exactly as the
 * constructor receives it.
 */
package com.mirero.webtomht.events;

import com.mirero.webtomht.model.Bookmark;

import java.util.List;

public class OnBookmarksUpdatedEvent {
    public List<Bookmark> bookmarks;

    public OnBookmarksUpdatedEvent(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }
}
