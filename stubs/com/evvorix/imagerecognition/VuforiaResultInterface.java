/*
 * Stand-in for com.evvorix.imagerecognition.VuforiaResultInterface (the camera image recognition
 * module built on the Vuforia engine): how a recognised target reaches the app.
 */
package com.evvorix.imagerecognition;

public interface VuforiaResultInterface {
    /**
     * @param name the name of the recognised target in the data set
     */
    void onScanResult(String name);
}
