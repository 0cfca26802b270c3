/*
 * Stand-in for com.facebook.AccessToken (Facebook SDK sign-in): the token and user id of a login,
 * made on this device by the LoginManager stand-in.
 */
package com.facebook;

public final class AccessToken {
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
