// Stand-in for Google Analytics v4's Tracker (Play services, not served here): records nothing remote, it only logs the screen name.
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
        Log.d("Tracker", "screen " + screenName);
    }
}
