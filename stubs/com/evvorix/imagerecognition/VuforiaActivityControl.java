/*
 * Stand-in for com.evvorix.imagerecognition.VuforiaActivityControl (the camera image recognition
 * module built on the Vuforia engine, a device library that is not rebuilt here). The engine's
 * licence check stays in force: every licence key is refused, so no scan starts and
 * onScanResult is never called from here. Lifecycle and touch calls are accepted and do nothing.
 */
package com.evvorix.imagerecognition;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class VuforiaActivityControl {
    private static final String TAG = VuforiaActivityControl.class.getSimpleName();

    /**
     * @param activity the Activity the camera would run in
     */
    public VuforiaActivityControl(Activity activity) {
    }

    /**
     * Would load the data set files, check the licence key and start the camera in cameraView.
     * The licence key is refused, so nothing starts.
     *
     * @param dataSetDatFile the data set's .dat file
     * @param dataSetXmlFile the data set's .xml file
     * @param licenceKey     the Vuforia licence key
     * @param cameraView     the view the camera image would be shown in
     * @param resultInterface receives recognised targets
     */
    public void init(String dataSetDatFile, String dataSetXmlFile, String licenceKey, ViewGroup cameraView,
                     VuforiaResultInterface resultInterface) {
        Log.e(TAG, "Vuforia licence key refused; image recognition does not start");
    }

    /**
     * @return false: with no engine running no touch is handled
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onConfigurationChanged() {
    }

    public void onDestroy() {
    }
}
