/*
 * Stand-in for Google's consent library (not served by any registry here). The user is outside the
 * EEA unless the setting -Deea=true says otherwise; the consent form prints itself and closes with
 * the choice set as -Dconsent=PERSONALIZED|NON_PERSONALIZED (default NON_PERSONALIZED).
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private final SharedPreferences mStore;

    private ConsentInformation(Context context) {
        mStore = context.getApplicationContext().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Answers at once with the stored status: UNKNOWN until the consent form closed with a choice. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(mStore.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        mStore.edit().putString("status", status.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return Boolean.getBoolean("eea");
    }
}
