// Stand-in for the Facebook SDK's LoginManager (sign-in service, not served here): login starts an ACTION_LOGIN intent for a result; the result Intent's extras are the signed-in profile: "facebook.user_id", "facebook.name", "facebook.verified" (boolean), "facebook.friend_count" (int), "facebook.token", optional "facebook.permissions" (String ArrayList granted; default: those requested).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_USER_ID = "facebook.user_id";
    public static final String EXTRA_NAME = "facebook.name";
    public static final String EXTRA_VERIFIED = "facebook.verified";
    public static final String EXTRA_FRIEND_COUNT = "facebook.friend_count";
    public static final String EXTRA_TOKEN = "facebook.token";
    public static final String EXTRA_PERMISSIONS = "facebook.permissions";

    private static LoginManager instance;

    private List<String> requestedPermissions = new ArrayList<>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * Starts an intent with this stub's ACTION_LOGIN action and permissions extra. The SDK instead
     * opens its own login screen or the Facebook app.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            callback.onError(new FacebookException("The login result carries no access token"));
            return true;
        }
        // Granted permissions come from the result extras, or from the last requested list when
        // that extra is absent. The SDK takes them from the login response instead.
        List<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
        AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                new HashSet<>(granted != null ? granted : requestedPermissions),
                data.getStringExtra(EXTRA_USER_ID),
                data.getStringExtra(EXTRA_NAME),
                data.getBooleanExtra(EXTRA_VERIFIED, false),
                data.getIntExtra(EXTRA_FRIEND_COUNT, 0));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
