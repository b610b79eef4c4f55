/* Stand-in for Google's ads SDK (not served by any registry here): no ad network is reached. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
