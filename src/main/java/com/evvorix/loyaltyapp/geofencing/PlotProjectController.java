package com.evvorix.loyaltyapp.geofencing;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.evvorix.geofencing.PlotProject;
import com.evvorix.loyaltyapp.R;

/**
 * This is the central instance for enabling and disabling the GPS check functionallity
 * It ensures:
 * - the backend sends activation code
 * - the user has allowed GPS
 *
 * Thats it.
 */
public class PlotProjectController {

    /**
     * A TAG for debug messages to be used by Log.X
     */
    private static final String TAG = PlotProjectController.class.getSimpleName();

    /**
     * Interface for the class that calls the ProjectController
     */
    public interface InitialiseCallback {
        void onReady();
    }

    /**
     * Checks whether geofencing is active on the backend
     */
    private GeofenceController mGeofenceController;

    /**
     * The Internal class handling the GPS callbacks
     */
    private PlotProject mPlotProject;

    /**
     * Interface to pass to the class that calls this class
     */
    private InitialiseCallback mInitialiseCallback;

    /**
     * The Activity used to check and request the location permission
     */
    private Activity mActivity;

    /**
     * A code for location permission callback
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;


    public PlotProjectController(){
        mPlotProject = new PlotProject();
    }

    /**
     * We check all requirements for GPS to get started
     */
    public void init(InitialiseCallback callback, Activity activity) {

        mInitialiseCallback = callback;
        mActivity = activity;
        mPlotProject.init(activity);

        // This flag is also set when location permission is denied. Once it is set, init skips the
        // backend check and never asks again until setUserDisabled(context, false) is called.
        if(GeofenceController.getUserDisabled(activity)){
            if(mPlotProject.isEnabled()){
                mPlotProject.disable();
            }
            mInitialiseCallback.onReady();
        }else{
            mGeofenceController = new GeofenceController(activity);
            mGeofenceController.checkIsActive(new isActiveListener());
        }
    }

    public void stop(){
        // mGeofenceController is null when init took the user-disabled branch or was never called.
        if(mGeofenceController!=null) {
            mGeofenceController.stop();
        }
    }

    protected void checkPermission(){
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initWithPermission();
        }else{
            requestLocationPermission();
        }
    }

    protected void initWithPermission(){
        mPlotProject.enable();
        if(mInitialiseCallback!=null) {
            mInitialiseCallback.onReady();
        }
    }

    protected void requestLocationPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The dialog is not cancelable, so the user must press one of the buttons and one of them
        // always leads to onReady.
        builder.setMessage(R.string.la_plot_project_controller_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.la_plot_project_controller_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION);
                    }
                })
                .setNegativeButton(R.string.la_plot_project_controller_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onPermissionDenied();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSION_REQUEST_FINE_LOCATION){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initWithPermission();
                // permission was granted
            } else {
                // permission denied
                onPermissionDenied();
            }
        }
    }

    protected void onPermissionDenied(){
        GeofenceController.setUserDisabled(mActivity, true);
        if(mInitialiseCallback!=null){
            mInitialiseCallback.onReady();
        }
    }

    protected class isActiveListener implements GeofenceController.ActiveListener {

        @Override
        public void onFailed(String errorString) {
            Log.d(TAG, "failed to check plotproject status");
            // On a failed check nothing is enabled or disabled, so mPlotProject keeps whatever
            // state it had.
            mInitialiseCallback.onReady();
        }

        @Override
        public void onCompleted(boolean isActive) {
            if(isActive){
                checkPermission();
            }else{
                // Here disable() is called unconditionally, unlike the user-disabled branch in
                // init, which checks isEnabled() first.
                mPlotProject.disable();
                mInitialiseCallback.onReady();
            }
        }
    }
}
