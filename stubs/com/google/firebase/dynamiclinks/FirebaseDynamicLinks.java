// Stand-in for Firebase Dynamic Links (the service is shut down): the link is the data URI of the intent that opened the app; no data gives a null result, as for an intent without a link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return Task.forResult(null);
        }
        return Task.forResult(new PendingDynamicLinkData(intent.getData()));
    }
}
