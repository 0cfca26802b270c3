/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play Services analytics).
 * Only what the app calls: getInstance, setDryRun and newTracker. Nothing leaves the device; the
 * trackers it makes keep the hits they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * One instance per application. In dry run, trackers drop their hits instead of keeping them.
 */
public class GoogleAnalytics {

    private static final String TRACKING_ID_NAME = "ga_trackingId";

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private volatile boolean mDryRun = false;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // A new application (for example a new test run in the same process) gets a fresh
        // instance; the same application always gets the same one.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new GoogleAnalytics(appContext);
        }
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    /**
     * Makes a tracker from a tracker configuration XML resource: a &lt;resources&gt; file whose
     * &lt;string name="ga_trackingId"&gt; holds the tracking id.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, readTrackingId(configResId));
    }

    private String readTrackingId(int configResId) {
        XmlResourceParser parser = mContext.getResources().getXml(configResId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && TRACKING_ID_NAME.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.nextText().trim();
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read tracker configuration " + configResId, e);
        } finally {
            parser.close();
        }
        return null;
    }
}
