/*
 * Event object holding a list of SaveLaterItem entries in one public field, stored exactly as its
 * constructor receives it.
 */
package com.mirero.webtomht.events;

import com.mirero.webtomht.model.SaveLaterItem;

import java.util.List;

public class OnSaveLaterListUpdatedEvent {
    public List<SaveLaterItem> saveLaterItems;

    public OnSaveLaterListUpdatedEvent(List<SaveLaterItem> saveLaterItems) {
        this.saveLaterItems = saveLaterItems;
    }
}
