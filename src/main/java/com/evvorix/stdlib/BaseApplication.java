/*
 * Application base class that sets up a shared analytics tracker at startup and declares hooks
 * that subclasses override. onCreate gets the GoogleAnalytics singleton and turns on dry-run mode
 * when isDebugBuild reports a debug build. It then builds the tracker from R.xml.analytics, and
 * getTracker hands that tracker out statically. isDebugBuild, setUserIdentifier, logout and
 * HtmlTextViewLinkClicked throw unless a subclass overrides them, so isDebugBuild must be supplied
 * before onCreate runs. createTypefaceLoader defaults to a loader that finds no font for any name.
 */
package com.evvorix.stdlib;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.URLSpan;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evvorix.stdlib.typeface.TypefaceLoader;

public class BaseApplication extends Application {

    /**
     * Static so getTracker can reach the tracker without an application instance; it is null until
     * onCreate has run.
     */
    private static GoogleAnalytics mAnalytics;
    private static Tracker mTracker;


    @Override
    public void onCreate() {
        super.onCreate();

        // initialize google analytics
        mAnalytics = GoogleAnalytics.getInstance(this);
        // Dry run keeps hits from being sent; this call throws unless the subclass overrides
        // isDebugBuild.
        if (isDebugBuild())
            mAnalytics.setDryRun(true);

        mTracker = mAnalytics.newTracker(R.xml.analytics);
    }

    /**
     * Subclasses should override this method to return a {@link TypefaceLoader} implementation
     *
     * @return {@link TypefaceLoader} implementation class
     */
    public TypefaceLoader createTypefaceLoader() {
        return new DefaultTypefaceLoader();
    }

    protected boolean isDebugBuild() {
        throw new RuntimeException("Override isDebugBuild in your BaseApplication subclass");
    }

    /**
     * Subclasses must override this method to set a user identifier.
     *
     * @param identifier your identifier
     */
    public void setUserIdentifier(String identifier) {
        throw new RuntimeException("Override setUserIdentifier in your BaseApplication subclass");
    }

    public String[] getOverridablePackageNames() {
        return new String[] { "com.evvorix.stdlib" };
    }

    public void logout() {
        throw new RuntimeException("Override logout in your BaseApplication subclass");
    }

    static class DefaultTypefaceLoader implements TypefaceLoader {

        @Override
        public Typeface loadFont(String typefaceName) {
            // Null tells a caller that no font exists for the name, so the view keeps its own
            // typeface.
            return null;
        }

    }

    public static Tracker getTracker(){
        return mTracker;
    }

    public void HtmlTextViewLinkClicked (Context context, URLSpan url) {
        throw new RuntimeException("Override logout in your BaseApplication subclass");
    }

}
