// Stand-in for Google Sign-In's GoogleSignInClient (sign-in service, not served here): the sign-in intent to start for a result, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    /** Action of the sign-in intent; whoever answers it returns the chosen account as GoogleSignIn's extras. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("requestEmail", options.emailRequested);
        intent.putExtra("serverClientId", options.serverClientIdForAuthCode);
        return intent;
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
