// Stand-in for Play services' ConnectionResult (Google Play services, not served here): the status code for "available".
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
