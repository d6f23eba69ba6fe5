/*
 * Stand-in for GoogleSignIn of Google Play services (play-services-auth), here because Google's
 * sign-in service can't be had. It keeps one local account: signed in once SignInActivity, the
 * target of the sign-in intent, returns, and signed out by GoogleSignInClient.signOut().
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    private static final String PREFERENCES = "google_sign_in_stand_in";
    private static final String SIGNED_IN = "signed_in";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext());
    }

    /**
     * The local account, or null while signed out.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return preferences(context).getBoolean(SIGNED_IN, false) ? GoogleSignInAccount.createDefault() : null;
    }

    static void setSignedIn(Context context, boolean signedIn) {
        preferences(context).edit().putBoolean(SIGNED_IN, signedIn).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
