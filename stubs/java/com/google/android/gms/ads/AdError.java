/* Stand-in for Google's ads SDK (not served by any registry here): no ad network is reached. */
package com.google.android.gms.ads;

public class AdError {
    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
