// Stand-in for Google Sign-In (sign-in service, not served here): hands back the account the sign-in result intent carries in the extras "googleSignInAccount.email" and "googleSignInAccount.serverAuthCode".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String EXTRA_EMAIL = "googleSignInAccount.email";
    public static final String EXTRA_SERVER_AUTH_CODE = "googleSignInAccount.serverAuthCode";

    /** Status code of a sign-in that returned no account. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "no account in the sign-in result"));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_SERVER_AUTH_CODE)));
    }
}
