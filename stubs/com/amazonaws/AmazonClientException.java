// Stand-in for the AWS SDK's AmazonClientException (Amazon's cloud, not reachable here): the client could not complete a call.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }
}
