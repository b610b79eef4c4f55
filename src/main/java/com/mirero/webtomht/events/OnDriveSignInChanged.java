/*
 * Marker event with no data; DriveHelper posts it after a sign-in, a failed sign-in and a
 * sign-out.
 */
package com.mirero.webtomht.events;

public class OnDriveSignInChanged {
}
