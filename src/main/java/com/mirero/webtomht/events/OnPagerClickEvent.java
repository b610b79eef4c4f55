/*
 * Event object pairing a pager position with an action, ACTION_NEXT or ACTION_PREV; the
 * constructor takes position before action, the reverse of the field order.
 */
package com.mirero.webtomht.events;

public class OnPagerClickEvent {
    public static final int ACTION_NEXT = 0;
    public static final int ACTION_PREV = 1;
    public int action;
    public int position;

    public OnPagerClickEvent(int position, int action) {
        this.action = action;
        this.position = position;
    }
}
