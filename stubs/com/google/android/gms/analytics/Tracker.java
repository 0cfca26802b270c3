/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play Services analytics).
 * Only what the app calls (setScreenName, send, set for the user id "&uid"), plus getSentHits to
 * read back the hits it kept. Nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit it is sent, each one a map of GA parameters: the hit's own ("&t", "&ec", ...)
 * over the tracker's ("&tid", "&cd" screen name, "&uid" user id). In dry run no hit is kept.
 */
public class Tracker {
    private static final String TAG = "GAv4";

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new HashMap<>();
    private final List<Map<String, String>> mSentHits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        set("&tid", trackingId);
    }

    /**
     * Sets a parameter sent with every later hit; null removes it. The user id is "&uid".
     */
    public synchronized void set(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        if (mAnalytics.isDryRun()) {
            Log.v(TAG, "Dry run is enabled. Hit not sent: " + hit);
            return;
        }
        mSentHits.add(Collections.unmodifiableMap(hit));
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }
}
