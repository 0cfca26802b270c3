/*
 * Stand-in for com.facebook.FacebookCallback (Facebook SDK sign-in): how a login result reaches
 * the app.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
