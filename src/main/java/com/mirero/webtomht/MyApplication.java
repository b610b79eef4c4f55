/*
 * Keeps the application context for static access. At process start it initialises History and
 * SaveLaterList and starts the first bookmark load.
 */
package com.mirero.webtomht;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        History.getInstance().init(this);
        SaveLaterList.getInstance().init(this);
        Bookmarks.getInstance().fetchBookmarks(this);
    }
}
