/*
 * Stand-in for Google's ads SDK (not served by any registry here): no ad network is reached. Every
 * load is filled with a house ad; showing it prints a line, and the user closes it at once.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {

    /** Asks for non-personalised ads when the request carries the AdMob extra "npa" = "1". */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        boolean nonPersonalized = request.getNetworkExtrasBundle(AdMobAdapter.class) != null
                && "1".equals(request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        System.out.println("[ad] loaded an interstitial ad (" + (nonPersonalized ? "non-personalised" : "personalised") + ")");
        callback.onAdLoaded(new InterstitialAd() {
            private FullScreenContentCallback mCallback;

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                mCallback = callback;
            }

            @Override
            public void show(Activity activity) {
                System.out.println("[ad] an interstitial ad is shown, and closed");
                if (mCallback != null) {
                    mCallback.onAdShowedFullScreenContent();
                    mCallback.onAdDismissedFullScreenContent();
                }
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
