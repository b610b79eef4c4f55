/*
 * Tests the main screen and what it launches: the first-run coach screen, the remove-ads purchase
 * button, settings with the privacy policy, and the feedback and rating links. Installed apps are
 * faked through the Robolectric package manager. Purchases are pushed into InAppPurchaseService by
 * calling its update listener directly, and the button is checked again after a pause and resume.
 * With activity checks turned on, starting an intent that no installed activity handles fails as
 * it would on a device. That is why the rate action has to fall back to its web address.
 */
package com.mirero.webtomht.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.mirero.webtomht.AppTestCase;
import com.mirero.webtomht.Constants;
import com.mirero.webtomht.R;
import com.mirero.webtomht.helpers.InAppPurchaseService;
import com.mirero.webtomht.helpers.PreferencesHelper;
import com.mirero.webtomht.host.Screen;
import com.mirero.webtomht.host.ShadowBillingClient;
import com.mirero.webtomht.host.ShadowRendererWebView;
import com.mirero.webtomht.ui.preferences.PreferencesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;

import java.util.Collections;
import java.util.List;

public class HomeScreenTest extends AppTestCase {

    /** A browser and a mail app on the device, and no app store. */
    static void installBrowserAndMailOnly() {
        // Only https views and mailto sends can be resolved; with no store app, store links have
        // no handler.
        install("Browser", Intent.ACTION_VIEW, "https");
        install("Mail", Intent.ACTION_SENDTO, "mailto");
        // With checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void install(String name, String action, String scheme) {
        // Package and class share one made-up name, so each fake app is a single activity.
        ComponentName app = new ComponentName("org.example." + name, "org.example." + name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without it would
        // never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static void menu(MainActivity home, String item) {
        home.findViewById(R.id.activity_main_more).performClick();
        // The popup menu is shown via the main looper, so the looper is idled before the item is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screen.clickMenuItem(item));
    }

    @Test
    public void coachScreenShowsOnTheFirstStartOnlyAndFromHelp() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the first start the main screen opens the coach screen with the main coach layout.
        Intent coach = nextStarted(home, CoachActivity.class);
        assertEquals(R.layout.content_coach_main, coach.getIntExtra(CoachActivity.EXTRA_CONTENT_LAYOUT_ID, 0));
        CoachActivity screen = Robolectric.buildActivity(CoachActivity.class, coach).setup().get();
        screen.findViewById(R.id.activity_coach_button).performClick();
        assertTrue(screen.isFinishing());

        // A second start no longer opens the coach screen by itself; only the help menu does.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextStarted(again, CoachActivity.class));
        menu(again, "menu_activity_main_help");
        assertNotNull(nextStarted(again, CoachActivity.class));
    }

    @Test
    public void removeAdsStaysUnpaidAndOnlyAPurchaseMarksIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Button removeAds = controller.get().findViewById(R.id.btn_ads_free);
        assertEquals(controller.get().getString(R.string.remove_ads), removeAds.getText().toString());
        // Consumes the coach intent from the first start so it is not mistaken for a later launch.
        nextStarted(controller.get(), CoachActivity.class);
        removeAds.performClick();
        settle();
        // Clicking only launches a billing offer for the remove_ads product. Without a purchase
        // callback, the preference and label stay unchanged.
        assertEquals("remove_ads", ShadowBillingClient.getLastOffer().getSku());
        assertFalse(PreferencesHelper.getAdsRemoved());
        assertEquals(controller.get().getString(R.string.remove_ads), removeAds.getText().toString());

        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A remove_ads purchase in the JSON form that the billing listener receives.
        Purchase removeAdsPurchase = new Purchase("{\"orderId\":\"1\",\"packageName\":\"com.mirero.webtomht\","
                + "\"productId\":\"remove_ads\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\","
                + "\"acknowledged\":true}", "signature");
        InAppPurchaseService.INSTANCE.onPurchasesUpdated(ok, List.of(removeAdsPurchase));
        // The label changes after the pause and resume, so the screen reads the stored purchase
        // state when it returns to the foreground.
        controller.pause().resume();
        assertEquals(controller.get().getString(R.string.ads_removed), removeAds.getText().toString());
        // Once ads are removed the button loses its click listener, so it cannot start another
        // purchase.
        assertFalse(removeAds.hasOnClickListeners());

        // An update with no purchases clears the ads-removed flag again, so the flag follows the
        // latest purchase list.
        InAppPurchaseService.INSTANCE.onPurchasesUpdated(ok, Collections.emptyList());
        assertFalse(PreferencesHelper.getAdsRemoved());
    }

    @Test
    public void settingsTurnImagesOffAndLinkThePrivacyPolicy() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(home, "menu_activity_main_settings");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                nextStarted(home, PreferencesActivity.class)).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);

        // Clicking the load-images preference turns it off, and a newly opened export screen
        // applies that to its origin web view.
        fragment.findPreference(Constants.PREF_LOAD_IMAGES).performClick();
        ExportActivity export = ExportSaveTest.openPage("http://127.0.0.1:1/none.html");
        assertFalse(((WebView) export.findViewById(R.id.activity_export_web_view_origin)).getSettings().getLoadsImagesAutomatically());

        // The policy link is found by position, as the third preference on the screen.
        Preference policyLink = fragment.getPreferenceScreen().getPreference(2);
        policyLink.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The link opens the in-app PolicyActivity by explicit component.
        ComponentName target = view.getComponent();
        assertEquals(PolicyActivity.class.getName(), target.getClassName());
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, view).setup().get();
        assertEquals("Privacy Policy", policy.getTitle().toString());
        ShadowRendererWebView page = Shadow.extract(policy.findViewById(R.id.webview));
        assertTrue(page.getPageHtml().contains("<h1>Privacy Policy</h1>"));
        // The toolbar's up button finishes the policy screen.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        policy.onOptionsItemSelected(up);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void feedbackWritesAnEmailAndRateFallsBackToTheWebStore() {
        installBrowserAndMailOnly();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start intents from setup, such as the coach screen, are cleared so the next one read is
        // the menu's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        menu(home, "menu_activity_main_feedback");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Constants.EMAIL_FEEDBACK, mail.getDataString());

        menu(home, "menu_activity_main_rate");
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no store app installed, the rate action falls back to the store's web page, which
        // the fake browser handles.
        assertEquals("https://play.google.com/store/apps/details?id=com.mirero.webtomht", rate.getDataString());
    }
}
