/*
 * Reads and writes two values in the app's default shared preferences, the folder to save into and
 * whether ads are removed, each with a fallback when unset, using the application context from
 * MyApplication.
 */
package com.mirero.webtomht.helpers;

import android.preference.PreferenceManager;

import com.mirero.webtomht.MyApplication;

public class PreferencesHelper {
    public static String getFolderToSave() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("folder_to_save", "");
    }

    public static void setFolderToSave(String folder) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                .edit()
                .putString("folder_to_save", folder)
                .commit();
    }

    public static boolean getAdsRemoved() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("pref_ads_removed", false);
    }

    public static void setAdsRemoved(boolean adsRemoved) {
        // Same synchronous commit as setFolderToSave; getAdsRemoved returns false until this has
        // stored a value.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                .edit()
                .putBoolean("pref_ads_removed", adsRemoved)
                .commit();
    }
}
