package com.evvorix.lastdlib;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Helper class that extends the LinkMovementMethod class to capture if an exception is thrown
 * when trying to open a link inside a TextView.
 *
 */
public class MovementCheck extends LinkMovementMethod {
    private static String TAG = "MovementCheck";

    private static MovementCheck sInstance;


    /**
     * Any exception while following a link is logged and the touch is reported as handled, so it
     * does not reach the view.
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean result;
        try {
            result = super.onTouchEvent(widget, buffer, event);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open link with exception " + ex.toString());
            result = true;
        }
        return result;
    }

    /**
     * One shared instance serves every TextView; this class keeps no per-view state.
     */
    public static MovementCheck getInstance()
    {
        if(sInstance == null)
            sInstance = new MovementCheck();

        return sInstance;
    }

}
