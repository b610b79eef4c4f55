/*
 * Checks when the rating dialog appears and how each of its buttons changes later prompts, and
 * when an ad is recorded before a save or on opening the viewer. All state lives in the default
 * SharedPreferences, so each test seeds keys such as the conversion count or the last ad time,
 * acts on a screen, and then reads the keys back. The save test serves a page from a local
 * PageServer and saves into a temporary folder that FolderDocumentsProvider exposes.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.Constants;
import com.mirero.webtomht.PageServer;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.PreferencesHelper;
import com.mirero.webtomht.helpers.RatingDialogHelper;
import com.mirero.webtomht.host.FolderDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class RatingAndAdsTest extends AppTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads the same default preferences that RatingDialogHelper and PreferencesHelper use, so
     * values written here are the ones the app sees.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void ratingIsAskedAfterEnoughUseThenLaterWaitsTwoDaysAndRateOptsOut() {
        HomeScreenTest.installBrowserAndMailOnly();
        // Four stored conversions are enough for the dialog to open as soon as MainActivity is set
        // up; the second test reaches the same count by calling onSuccessfulConversion four times.
        prefs().edit().putInt(Constants.PREF_NUMBER_OF_SUCCESSFUL_CONVERSIONS, 4).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.dialog_rating_later).performClick();
        assertFalse(dialog.isShowing());
        // Right after "later", onTrigger returns false. The next step moves the asked time back
        // three days (3 × MILLIS_24_HOURS), which is past the two-day wait, so onTrigger then
        // shows the dialog again.
        assertFalse(RatingDialogHelper.onTrigger(home));

        prefs().edit().putLong(Constants.PREF_DATE_RATING_ASKED, System.currentTimeMillis() - 3 * Constants.MILLIS_24_HOURS).commit();
        assertTrue(RatingDialogHelper.onTrigger(home));
        // Clearing the started activities first makes the next read return the store intent fired
        // by the rate button, not one left over from setting up MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_rate).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.mirero.webtomht", store.getDataString());
        // After rate, onTrigger stays false even though the backdated asked time would still pass
        // the two-day wait.
        assertFalse(RatingDialogHelper.onTrigger(home));
    }

    @Test
    public void littleUseAsksNothingAndNoOptsOutForGood() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No conversions have been recorded yet, so nothing is asked.
        assertFalse(RatingDialogHelper.onTrigger(home));
        for (int i = 0; i < 4; i++) {
            RatingDialogHelper.onSuccessfulConversion();
        }
        assertTrue(RatingDialogHelper.onTrigger(home));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_no).performClick();
        // The no button stores PREF_DO_NOT_ASK_RATING_2 as true, which keeps onTrigger false
        // afterwards.
        assertTrue(prefs().getBoolean(Constants.PREF_DO_NOT_ASK_RATING_2, false));
        assertFalse(RatingDialogHelper.onTrigger(home));
    }

    @Test
    public void anAdIsShownBeforeASaveUnlessAdsAreRemovedAndTheSaveGoesOnAfterIt() throws Exception {
        try (PageServer server = new PageServer()) {
            Uri tree = FolderDocumentsProvider.install(temp.getRoot());
            prefs().edit().putBoolean(Constants.PREF_ASK_FOLDER_TO_SAVE, false).commit();
            // With ads removed, the first save must write the file and leave PREF_ADS_SHOWN_DATE
            // at its default of 0.
            PreferencesHelper.setAdsRemoved(true);
            ExportActivity export = ExportSaveTest.openPage(server.url("/article.html"));
            // The first click asks for a folder; chooseFolder answers it with the temporary tree,
            // and the second click performs the save.
            export.findViewById(R.id.activity_export_save_button).performClick();
            ExportSaveTest.chooseFolder(export, tree);
            export.findViewById(R.id.activity_export_save_button).performClick();
            settle();
            assertTrue(new File(temp.getRoot(), "Test Page.mht").exists());
            assertEquals(0, prefs().getLong(Constants.PREF_ADS_SHOWN_DATE, 0));

            PreferencesHelper.setAdsRemoved(false);
            long start = System.currentTimeMillis();
            // With ads back on, this save stamps an ad time no earlier than start, and the page is
            // still saved afterwards, as "Test Page (1).mht" because "Test Page.mht" already
            // exists.
            export.findViewById(R.id.activity_export_save_button).performClick();
            settle();
            assertTrue(prefs().getLong(Constants.PREF_ADS_SHOWN_DATE, 0) >= start);
            assertTrue(new File(temp.getRoot(), "Test Page (1).mht").exists());
            assertEquals(export.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theViewerShowsAtMostOneAdADay() throws Exception {
        File file = temp.newFile("page.mht");
        // The last ad was two days ago, so opening the viewer is allowed to show one and stamp a
        // new time.
        prefs().edit().putLong(Constants.PREF_ADS_SHOWN_DATE, System.currentTimeMillis() - 2 * Constants.MILLIS_24_HOURS).commit();
        Intent view = ContentViewActivity.newIntent(Robolectric.buildActivity(MainActivity.class).setup().get(), file);
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(ContentViewActivity.class, view).setup();
        long shown = prefs().getLong(Constants.PREF_ADS_SHOWN_DATE, 0);
        assertTrue(shown >= start);

        // The 5 ms pause means a new stamp would differ from the first one; the unchanged value
        // shows that the second open on the same day showed no ad.
        Thread.sleep(5);
        Robolectric.buildActivity(ContentViewActivity.class, view).setup();
        assertEquals(shown, prefs().getLong(Constants.PREF_ADS_SHOWN_DATE, 0));
    }
}
