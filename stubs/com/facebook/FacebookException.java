// Stand-in for the Facebook SDK's FacebookException (sign-in service, not served here): a failed login or Graph request.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
