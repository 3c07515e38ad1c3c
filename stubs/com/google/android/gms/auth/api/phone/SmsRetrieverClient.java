// Stand-in for Play services' SmsRetrieverClient (needs the Play services app on a device): starting the retriever succeeds; the SMS itself arrives as an SMS_RETRIEVED_ACTION broadcast.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Task.forResult(null);
    }
}
