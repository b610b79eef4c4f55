/*
 * Decides when to ask the user to rate the app, shows the rating dialog, and counts successful
 * conversions that feed that decision. All state lives in the default shared preferences: a "do
 * not ask" flag, the time the user last chose "later", and the conversion counter. onTrigger
 * checks these in order (flag, then a two-day wait, then usage thresholds) and only then builds
 * the dialog. Each of the dialog's buttons writes its choice back to preferences and logs an
 * analytics event. onSuccessfulConversion is the other entry point; it raises the counter that
 * onTrigger later reads.
 */
package com.mirero.webtomht.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirero.webtomht.History;
import com.mirero.webtomht.MyApplication;
import com.mirero.webtomht.R;

public class RatingDialogHelper {

    public static final String PACKAGE_NAME = "com.mirero.webtomht";

    /**
     * Returns true only when the dialog was actually shown; every earlier exit returns false
     * without touching preferences.
     */
    public static boolean onTrigger(final Activity activity) {

        final SharedPreferences sharedPreferences = getSharedPreferences();

        boolean dontAskAgainBool = sharedPreferences.getBoolean("pref_do_not_ask_rating_2", false);
        if (dontAskAgainBool) {
            return false;
        }

        boolean periodIsLongEnough = false;

        // The default 0 means a user who never pressed "later" passes the wait check at once.
        long dontAskTimeMillis = sharedPreferences.getLong("pref_date_rating_asked", 0);
        // 48 * 60 * 60 * 1000 = 172,800,000 ms, which still fits in an int before being widened
        // for the long subtraction.
        periodIsLongEnough = System.currentTimeMillis() - dontAskTimeMillis > 48 * 60 * 60 * 1000; // 2 days

        if (!periodIsLongEnough) {
            return false;
        }

        boolean showDialog = false;

        // Either condition alone is enough: more than 5 history entries or more than 3
        // conversions, for example 6 entries with 0 conversions shows the dialog.
        if (History.getInstance().getHistorySize() > 5) {
            showDialog = true;
        }

        if (getNumberOfSuccessfulConversion() > 3) {
            showDialog = true;
        }

        if (!showDialog) {
            return false;
        }

        final Dialog dialog = new Dialog(activity);

        final LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams")
        View dialogRoot = inflater.inflate(R.layout.dialog_ask_rating, null);
        // "No" sets the same flag that stops onTrigger at its first check, so the dialog never
        // returns.
        dialogRoot.findViewById(R.id.dialog_rating_no).setOnClickListener((view) -> {
            // do not ask again
            sharedPreferences.edit().putBoolean("pref_do_not_ask_rating_2", true).commit();
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ask_rating_no", null);
            dialog.dismiss();
        });

        // "Later" only restarts the two-day wait; once it has passed and the usage thresholds
        // still hold, the dialog appears again.
        dialogRoot.findViewById(R.id.dialog_rating_later).setOnClickListener((view -> {
            // write current date
            sharedPreferences.edit().putLong("pref_date_rating_asked", System.currentTimeMillis()).commit();
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ask_rating_later", null);
            dialog.dismiss();
        }));

        dialogRoot.findViewById(R.id.dialog_rating_rate).setOnClickListener((view -> {
            // The market: scheme needs an installed store app; without one, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + PACKAGE_NAME)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
            }

            sharedPreferences.edit().putBoolean("pref_do_not_ask_rating_2", true).commit();
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ask_rating_rate", null);

            dialog.dismiss();
        }));

        dialog.setContentView(dialogRoot);
        dialog.show();

        return true;
    }

    /**
     * Read and write are separate steps and apply() saves asynchronously, so the counter simply
     * grows by one from the value read here.
     */
    public static void onSuccessfulConversion() {
        int numOfConversions = getNumberOfSuccessfulConversion();
        getSharedPreferences().edit()
                .putInt("pref_number_of_successful_conversions", numOfConversions + 1)
                .apply();
    }

    private static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
    }

    private static int getNumberOfSuccessfulConversion() {
        return getSharedPreferences().getInt("pref_number_of_successful_conversions", 0);
    }
}
