/*
 * Stand-in for Google's sign-in screen (play-services-auth), here because Google's sign-in service
 * can't be had: it signs the one local account in and returns RESULT_OK at once.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.setSignedIn(this, true);
        setResult(RESULT_OK);
        finish();
    }
}
