/*
 * Loads, shows and throttles one interstitial ad for the whole app through a single shared
 * instance. A load first asks the consent service for the user's status, and then either shows a
 * consent form or goes straight to building an ad request, personalized or not, whose result is
 * stored in one shared field. Showing reads that field, and when the ad closes or fails the field
 * is cleared and a new load begins. A shared-preferences timestamp, written when an ad actually
 * appears, lets callers limit ads to one per day.
 */
package com.mirero.webtomht;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mirero.webtomht.helpers.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class AdsHelper {

    public static final String TAG = "Ads Helper";
    /**
     * Created eagerly, so every activity that calls getInstance sees the same loaded ad and
     * consent form.
     */
    private static final AdsHelper ourInstance = new AdsHelper();
    /**
     * Null means no ad is ready. loadAd and showAd both branch on this value, and the load
     * callback and resetAd are the only places that change it.
     */
    private InterstitialAd mInterstitialAd;

    private ConsentForm mForm;

    public static AdsHelper getInstance() {
        return ourInstance;
    }

    private AdsHelper() {
    }

    /**
     * Runs on every load path once consent is known. When consentStatus is false, the request
     * carries the "npa" extra set to "1", which asks the AdMob adapter for non-personalized ads.
     */
    private void initAd(Activity activity, boolean consentStatus) {
        MobileAds.initialize(activity.getApplicationContext());
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        Log.i(TAG, "Personalized: " + consentStatus + " ads");

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (!consentStatus) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = adRequestBuilder.build();

        // The load is asynchronous: mInterstitialAd stays null until onAdLoaded runs, so a showAd
        // call made before then reports done at once without an ad.
        InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(TAG, loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Skips the consent check and the request when an ad is already held, so calling it repeatedly
     * does not replace a ready ad.
     */
    public void loadAd(final Activity activity) {
        if (mInterstitialAd == null) {
            getConsentStatusAndInitAds(activity);
        }
    }

    private void getConsentStatusAndInitAds(final Activity activity) {
        // Check user's consent status first.
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"YOUR_PUBLISHER_ID"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // When the request location is outside the EEA and known, the stored consent
                // status is ignored and personalized ads are requested.
                boolean inEea = ConsentInformation.getInstance(activity.getBaseContext()).isRequestLocationInEeaOrUnknown();
                if (inEea) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            // We've never gotten consent from this user.
                            AdsHelper.this.displayConsentForm(activity);
                            break;
                        case PERSONALIZED:
                            // Normal ads flow.
                            initAd(activity, true);
                            break;
                        case NON_PERSONALIZED:
                            // Non-personalized ad flow.
                            initAd(activity, false);
                            break;
                    }
                } else {
                    // User is not in the EU.
                    // Non-EU user ad flow. Should follow this instead of the personalized and non-personalized flows above.
                    Log.d(TAG, "Not in EU, displaying normal ads");
                    initAd(activity, true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /**
     * The form shows itself from onConsentFormLoaded, and closing it starts the ad load with the
     * choice the user made.
     */
    public void displayConsentForm(final Activity activity) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://sites.google.com/view/pdf-converter-privacy-policy/policy");
        } catch (MalformedURLException e) {
            Log.e(TAG, "Display Consent Form: Error processing privacy policy url", e);
        }
        // mForm is assigned before load() is called at the end of this method, so the loaded
        // callback can read it.
        mForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        mForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Any result other than PERSONALIZED, including the user preferring
                        // ad-free, leads to non-personalized ads.
                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            initAd(activity, true);
                        } else {
                            initAd(activity, false);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.e(TAG, "Display Consent Form: Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        mForm.load();
    }

    /**
     * The listener is always called exactly once: right away when no ad is ready, or later from
     * resetAd after the ad is dismissed or fails to show.
     */
    public void showAd(final Activity activity, final OnAdListener listener) {
        if (mInterstitialAd == null) {
            listener.onDone();
        } else {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    Log.d(TAG, "The ad was dismissed.");
                    resetAd(listener, activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    resetAd(listener, activity);
                    Log.d(TAG, "The ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(TAG, "The ad was shown.");
                    // The time is stored only when the ad really appears, so a failed show does
                    // not count against the daily limit. commit() writes synchronously, so the
                    // value is saved before this callback returns.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                    prefs.edit()
                            .putLong("pref_ads_shown_date", System.currentTimeMillis())
                            .commit();
                }
            });
            mInterstitialAd.show(activity);
        }
    }

    /**
     * Reads the same key that showAd writes. If no ad was ever shown, the default 0 is not today,
     * so an ad is tried. If one was shown earlier today, only the listener is called.
     */
    public void showAdOnceADay(final Activity activity, final OnAdListener listener) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long adShownDate = prefs.getLong("pref_ads_shown_date", 0);
        // When an ad was already shown today no ad is shown, and the listener is done at once.
        if (!Utils.isDateToday(adShownDate)) {
            AdsHelper.getInstance().showAd(activity, listener);
        } else {
            listener.onDone();
        }
    }

    /**
     * The order matters. The field must be null before loadAd runs, because loadAd starts a new
     * load only when no ad is held. Clearing it also keeps a used ad from being shown again.
     */
    private void resetAd(OnAdListener listener, Activity activity) {
        listener.onDone();
        mInterstitialAd = null;
        AdsHelper.getInstance().loadAd(activity);
    }

    /**
     * Callers continue their own flow in onDone whether or not an ad was shown.
     */
    public interface OnAdListener {
        void onDone();
    }
}
