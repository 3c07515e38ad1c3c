// Stand-in for the Facebook SDK's CallbackManagerImpl (sign-in service, not served here): one callback per request code (login, share); a later registration for a code replaces the earlier one.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public enum RequestCodeOffset {
        Login,
        Share;

        /** Request codes start at 0xface; they fit the 16 bits a support Fragment allows. */
        private static final int FIRST_REQUEST_CODE = 0xface;

        public int toRequestCode() {
            return FIRST_REQUEST_CODE + ordinal();
        }
    }
}
