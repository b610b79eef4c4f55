package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirero.webtomht.AdsHelper;
import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.Constants;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.RatingDialogHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RatingAndAdsTest extends AppTestCase {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void ratingIsAskedAfterEnoughUseThenLaterWaitsTwoDaysAndRateOptsOut() {
        HomeScreenTest.installBrowserAndMailOnly();
        prefs().edit().putInt(Constants.PREF_NUMBER_OF_SUCCESSFUL_CONVERSIONS, 4).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.dialog_rating_later).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(RatingDialogHelper.onTrigger(home));

        prefs().edit().putLong(Constants.PREF_DATE_RATING_ASKED, System.currentTimeMillis() - 3 * Constants.MILLIS_24_HOURS).commit();
        assertTrue(RatingDialogHelper.onTrigger(home));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_rate).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.mirero.webtomht", store.getDataString());
        assertFalse(RatingDialogHelper.onTrigger(home));
    }

    @Test
    public void littleUseAsksNothingAndNoOptsOutForGood() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(RatingDialogHelper.onTrigger(home));
        for (int i = 0; i < 4; i++) {
            RatingDialogHelper.onSuccessfulConversion();
        }
        assertTrue(RatingDialogHelper.onTrigger(home));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_no).performClick();
        assertTrue(prefs().getBoolean(Constants.PREF_DO_NOT_ASK_RATING_2, false));
        assertFalse(RatingDialogHelper.onTrigger(home));
    }

    @Test
    public void withNoAdLoadedTheActionGoesOnAtOnceAndTheDailyAdWaitsADay() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] done = {0};
        AdsHelper.getInstance().showAd(home, () -> done[0]++);
        assertEquals(1, done[0]);

        prefs().edit().putLong(Constants.PREF_ADS_SHOWN_DATE, System.currentTimeMillis()).commit();
        AdsHelper.getInstance().showAdOnceADay(home, () -> done[0]++);
        assertEquals(1, done[0]);
        prefs().edit().putLong(Constants.PREF_ADS_SHOWN_DATE, System.currentTimeMillis() - 2 * Constants.MILLIS_24_HOURS).commit();
        AdsHelper.getInstance().showAdOnceADay(home, () -> done[0]++);
        assertEquals(2, done[0]);
    }
}
