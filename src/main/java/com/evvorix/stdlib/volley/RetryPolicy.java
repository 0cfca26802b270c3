/*
 * Volley retry policy: 15-second timeout, no retries by default, backoff multiplier 1 so the
 * timeout never grows.
 */
package com.evvorix.stdlib.volley;

import com.android.volley.DefaultRetryPolicy;

public class RetryPolicy extends DefaultRetryPolicy {

    public static final int TIMEOUT_MS = 15000;
    public static final int MAX_RETRIES = 0;

    public RetryPolicy() {
        super(TIMEOUT_MS, MAX_RETRIES, 1f);
    }

    @SuppressWarnings("unused")
    public RetryPolicy(int timeoutMs, int maxNumRetries) {
        super(timeoutMs, maxNumRetries, 1f);
    }
}
