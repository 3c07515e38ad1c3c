// Stand-in for Fabric (crash reporting service, not served here): remembers that it was started with its kits, and only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.d("Fabric", "started with " + kits.length + " kit(s)");
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }
}
