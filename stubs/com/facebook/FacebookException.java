/*
 * Stand-in for com.facebook.FacebookException (Facebook SDK sign-in): the error a
 * FacebookCallback receives.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
