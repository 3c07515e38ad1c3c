// Stand-in for Play services' Scope (Google Play services, not served here): an OAuth scope URI.
package com.google.android.gms.common.api;

public class Scope {

    final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
