/*
 * Event object holding a list of HistoryItem entries in one public field, stored exactly as given.
 */
package com.mirero.webtomht.events;

import com.mirero.webtomht.model.HistoryItem;

import java.util.List;

public class OnHistoryUpdatedEvent {
    public List<HistoryItem> history;

    public OnHistoryUpdatedEvent(List<HistoryItem> history) {
        this.history = history;
    }
}
