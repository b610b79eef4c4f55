/*
 * Event object holding a url and the application context derived from the context passed in, never
 * the passed context itself.
 */
package com.mirero.webtomht.events;

import android.content.Context;

public class OnContentSavedEvent {
    public Context context;
    public String url;

    public OnContentSavedEvent(Context context, String url) {
        this.context = context.getApplicationContext();
        this.url = url;
    }
}
