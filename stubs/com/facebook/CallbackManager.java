/*
 * Stand-in for com.facebook.CallbackManager (Facebook SDK sign-in). The host fragment passes its
 * onActivityResult calls in; the manager hands each one to the callback registered for its
 * request code.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /**
     * @return true when a registered callback took the result
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
