// Stand-in for the Facebook SDK's AppEventsLogger (analytics service, not served here): records nothing remote, it only logs.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Application application, String applicationId) {
        Log.d("AppEventsLogger", "activateApp " + applicationId);
    }
}
