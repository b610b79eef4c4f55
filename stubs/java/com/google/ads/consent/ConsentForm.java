/*
 * Stand-in for Google's consent library (not served by any registry here). The user is outside the
 * EEA unless the setting -Deea=true says otherwise; the consent form prints itself and closes with
 * the choice set as -Dconsent=PERSONALIZED|NON_PERSONALIZED (default NON_PERSONALIZED).
 */
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Context mContext;
    private final ConsentFormListener mListener;
    private final boolean mPersonalizedOption;
    private final boolean mNonPersonalizedOption;

    private ConsentForm(Builder builder) {
        mContext = builder.mContext;
        mListener = builder.mListener;
        mPersonalizedOption = builder.mPersonalizedOption;
        mNonPersonalizedOption = builder.mNonPersonalizedOption;
    }

    public void load() {
        mListener.onConsentFormLoaded();
    }

    /** Shows the form's options, then closes it with the set choice, which is stored. */
    public void show() {
        System.out.println("[consent form] personalised ads: " + (mPersonalizedOption ? "offered" : "not offered")
                + ", non-personalised ads: " + (mNonPersonalizedOption ? "offered" : "not offered"));
        mListener.onConsentFormOpened();
        ConsentStatus choice = ConsentStatus.valueOf(System.getProperty("consent", ConsentStatus.NON_PERSONALIZED.name()));
        System.out.println("[consent form] chose " + choice);
        ConsentInformation.getInstance(mContext).setConsentStatus(choice);
        mListener.onConsentFormClosed(choice, false);
    }

    public static class Builder {
        private final Context mContext;
        private ConsentFormListener mListener;
        private boolean mPersonalizedOption;
        private boolean mNonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            mContext = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            mPersonalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            mNonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
