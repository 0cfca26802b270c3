/*
 * Stand-in for com.facebook.FacebookAuthorizationException (Facebook SDK sign-in): a login the
 * user or Facebook refused.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
