// Stand-in for the AWS SDK's BasicAWSCredentials (Amazon's cloud, not reachable here): an access key and secret, kept as given.
package com.amazonaws.auth;

public class BasicAWSCredentials {

    private final String accessKey;
    private final String secretKey;

    public BasicAWSCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }
}
