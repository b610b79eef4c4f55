/*
 * Stand-in for Google's sign-in service and Play services, which are absent here: the sign-in
 * screen's answer for an account, and the Drive access token that Play services would hand out
 * (the one the Drive stand-in accepts). Registered in robolectric.properties.
 */
package com.mirero.webtomht.host;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    /** The result that Google's sign-in screen returns once the user signed in with this address. */
    public static Intent signInResult(String email) {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return DriveServer.TOKEN;
    }
}
