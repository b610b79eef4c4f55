/* Stand-in for Google's ads SDK (not served by any registry here): no ad network is reached. */
package com.google.ads.mediation.admob;

/** Names the AdMob network for its extras bundle in AdRequest.Builder. */
public class AdMobAdapter {
}
