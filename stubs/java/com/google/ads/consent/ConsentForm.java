/* Stand-in for Google's consent library (not served by any registry here): the user is outside the EEA. */
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener mListener;

    private ConsentForm(ConsentFormListener listener) {
        mListener = listener;
    }

    /** No form can be fetched here, so loading reports an error. */
    public void load() {
        if (mListener != null) {
            mListener.onConsentFormError("The consent form is not available");
        }
    }

    public void show() {
    }

    public static class Builder {
        private ConsentFormListener mListener;

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(mListener);
        }
    }
}
