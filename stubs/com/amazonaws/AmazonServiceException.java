// Stand-in for the AWS SDK's AmazonServiceException (Amazon's cloud, not reachable here): the service refused a call.
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {

    public AmazonServiceException(String message) {
        super(message);
    }
}
