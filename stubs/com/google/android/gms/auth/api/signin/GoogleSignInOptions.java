// Stand-in for Google Sign-In's GoogleSignInOptions (sign-in service, not served here): the requested scopes, codes and email, kept as given.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    /**
     * Holds no scopes here. Google Sign-In's default also asks for the user's ID and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), null, null, false);

    final List<Scope> scopes;
    final String serverClientIdForAuthCode;
    final String serverClientIdForIdToken;
    final boolean emailRequested;

    private GoogleSignInOptions(List<Scope> scopes, String serverClientIdForAuthCode, String serverClientIdForIdToken, boolean emailRequested) {
        this.scopes = scopes;
        this.serverClientIdForAuthCode = serverClientIdForAuthCode;
        this.serverClientIdForIdToken = serverClientIdForIdToken;
        this.emailRequested = emailRequested;
    }

    public static final class Builder {

        private final List<Scope> scopes;
        private String serverClientIdForAuthCode;
        private String serverClientIdForIdToken;
        private boolean emailRequested;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            serverClientIdForAuthCode = options.serverClientIdForAuthCode;
            serverClientIdForIdToken = options.serverClientIdForIdToken;
            emailRequested = options.emailRequested;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverClientIdForAuthCode = serverClientId;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            serverClientIdForIdToken = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientIdForAuthCode, serverClientIdForIdToken, emailRequested);
        }
    }
}
