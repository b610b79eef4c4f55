/*
 * Stand-in for Google's consent library (not served by any registry here). The user is outside the
 * EEA unless the setting -Deea=true says otherwise; the consent form prints itself and closes with
 * the choice set as -Dconsent=PERSONALIZED|NON_PERSONALIZED (default NON_PERSONALIZED).
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
