// Stand-in for the Facebook SDK's GraphResponse (Graph API, not served here): null error for an answered request, else the error that refused it.
package com.facebook;

public class GraphResponse {

    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
