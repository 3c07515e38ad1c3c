// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (Amazon Cognito, not reachable here): the identity pool and the app context the S3 stand-in keeps its objects under.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final Context context;
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context.getApplicationContext();
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public Context getContext() {
        return context;
    }
}
