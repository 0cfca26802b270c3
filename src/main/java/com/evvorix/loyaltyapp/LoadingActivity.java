/*
 * An abstract splash screen that runs the app's startup steps in order. Each start clears stored
 * person and category data and runs a version check. The VersionCheckResponse callbacks either
 * show a dialog or move on to versionCheckCompletedPositive. That method initialises the
 * PlotProject controller, and its ready callback checks Google Play Services and starts the
 * registration service. When a local "RegistrationComplete" broadcast arrives, the receiver calls
 * loadNextActivity, which routes by the launching intent's URI or falls back to HomeActivity.
 * Because onPause unregisters the receiver and stops the controllers, the broadcast is only caught
 * while this screen is resumed.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evvorix.lastdlib.VersionCheck;
import com.evvorix.lastdlib.gms.RegistrationIntentService;
import com.evvorix.loyaltyapp.geofencing.PlotProjectController;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.shop.CategoryController;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

public abstract class LoadingActivity extends BaseActivity {

    /**
     * Tag for the debug log written when an incoming URI was handled.
     */
    private static final String TAG = "LoadingActivity";

    /**
     * Created again on every start that isn't quitting, reused by the retry button of the
     * no-connection dialog, and stopped in onPause.
     */
    protected VersionCheck mVersionCheck = null;
    protected PersonController mPersonController = null;
    protected TextView mText;
    protected ImageView mLogo;
    protected ProgressBar mProgressBar;

    /**
     * Request code that links the Play Services error dialog to the matching branch in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;
    /**
     * Listens only between onResume and onPause, so a broadcast sent while paused is not seen
     * here.
     */
    protected BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Stays null until a version check ends positively, which is why onPause and
     * onRequestPermissionsResult test it first.
     */
    protected PlotProjectController mPlotProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove the action bar from this view
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }

        setContentView(R.layout.loading_activity);

        mText = (TextView) findViewById(R.id.la_loading_text);
        mLogo = (ImageView) findViewById(R.id.la_loading_logo);
        mProgressBar = (ProgressBar) findViewById(R.id.la_loading_progress_bar);

        // Scales the logo from nothing to full size on both axes over 500 ms; the overshoot
        // interpolator lets it grow past full size before settling back.
        ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f);
        anim.setDuration(500);
        anim.setInterpolator(new OvershootInterpolator());

        mLogo.setAnimation(anim);

        // Any "RegistrationComplete" broadcast moves on to the next screen, whatever its outcome.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * This will only receive a "RegistrationComplete" intent whether it failed or succeeded.
                 */

                loadNextActivity();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();

        // A launch with the "quit" extra set to true closes this screen at once, without clearing
        // data or checking the version.
        if(intent.getBooleanExtra("quit", false)) {
            this.finish();
        } else {
            // Stored person and category data are wiped on every start, including a return from
            // the background, before the version check begins.
            PersonController personController = new PersonController(this);
            personController.clearData();

            CategoryController categoryController = new CategoryController(this);
            categoryController.clearData();

            // A fresh check per start; the one from the last start was stopped in onPause.
            mVersionCheck = new VersionCheck(this, new VersionCheckResponse());
            mVersionCheck.checkVersion();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.createGAScreenView(this, R.string.ga_loading);

        // Registered here rather than in onCreate so it pairs with the unregister call in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("RegistrationComplete"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering first keeps a late broadcast from starting the next screen after this one
        // has lost the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        if(mPersonController != null) {
            mPersonController.stop();
        }

        if(mVersionCheck != null) {
            mVersionCheck.stop();
        }

        if(mPlotProject != null) {
            mPlotProject.stop();
        }
    }

    /**
     * Reached when the check is fine, when an info message is dismissed, or when an optional
     * update is declined; the GCM check only starts once the PlotProject controller reports ready.
     */
    protected void versionCheckCompletedPositive() {

        mPlotProject = new PlotProjectController();
        mPlotProject.init(new PlotProjectController.InitialiseCallback() {

            @Override
            public void onReady() {
                checkGcmRegistration();
            }
        }, this);
    }

    @Override
    public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the PlotProject controller; before it exists they
        // are dropped.
        if(mPlotProject != null)
            mPlotProject.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Check that the play services APK is installed and that this device is allowed to
     * get the Device Token which is used to send push broadcasts.
     */
    protected void checkGcmRegistration() {
        // First, we check if Google Play services is installed and continue if it is
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // Registration goes on in a background service; this screen waits for its broadcast
            // rather than for a return value.
            startService(intent);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    protected boolean checkPlayServices() {

        final GoogleApiAvailability apiAvail = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvail.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A problem the user can fix shows Google's error dialog, whose result comes back
            // through onActivityResult. Any other problem shows a toast and closes the screen.
            // Both paths return false, so registration is not started.
            if(apiAvail.isUserResolvableError(resultCode)) {
                apiAvail.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();

            } else {
                Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the whole check runs again and may show the dialog once more. Other result
        // codes for this request do nothing, leaving the loading screen waiting.
        switch(requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST:
                if(resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                    finish();
                } else if(resultCode == Activity.RESULT_OK) {
                    checkGcmRegistration();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Maps each version check outcome to either continuing the startup steps, retrying, or closing
     * the screen.
     */
    protected class VersionCheckResponse implements VersionCheck.VersionCheckComplete {

        @Override
        public void onResponseOk() {
            versionCheckCompletedPositive();
        }

        @Override
        public void onShowMessage(String message) {

            // Shows an info message whose only button continues startup.
            AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(message)
                    .setNeutralButton(R.string.la_general_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            dialog.dismiss();
                            versionCheckCompletedPositive();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the back key cannot dismiss it, and one of its buttons must
            // decide how startup goes on.
            alert.setCancelable(false);
            alert.show();
        }

        @Override
        public void onMandatoryUpdate(String message) {
            // A null or empty server message is replaced by the built-in text for a required
            // update.
            if(message == null || message.length() == 0) {
                message = getString(R.string.la_loading_message_required);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(message)
                    .setPositiveButton(R.string.la_general_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            dialog.dismiss();
                            // Open market to download the new version
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(String.format(getString(R.string.la_loading_market_url), getPackageName()))));
                            // String.format puts the package name into the market URL resource.
                            // The screen then closes so the old version stops loading.
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.la_general_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                            // Declining a required update closes the screen, so the app cannot go
                            // on.
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setCancelable(false);
            alert.show();
        }

        @Override
        public void onUpdateAvailable(String message) {
            // For an optional update, download sits on the neutral button and declining on the
            // positive one. Declining continues startup as if the check were fine.
            if(message == null || message.length() == 0) {
                message = getString(R.string.la_loading_update_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(message)
                    .setNeutralButton(R.string.la_general_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            dialog.dismiss();
                            // Open market to download the new version
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(String.format(getString(R.string.la_loading_market_url), getPackageName()))));
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.la_general_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                            // Declining the optional update continues startup as though the check
                            // had passed.
                            versionCheckCompletedPositive();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setCancelable(false);
            alert.show();
        }

        @Override
        public void onNoConnection() {

            // "Yes" retries with the same VersionCheck object, so another failure shows this
            // dialog again; "no" closes the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this)
                    .setMessage(R.string.la_loading_no_connection)
                    .setPositiveButton(R.string.la_general_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            dialog.dismiss();
                            mVersionCheck.checkVersion();
                        }
                    })
                    .setNegativeButton(R.string.la_general_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * A null URI or one NavigationHelper.parseURI rejects opens HomeActivity. When parseURI
     * returns true, this screen neither starts HomeActivity nor finishes here.
     */
    protected void loadNextActivity() {
        Uri uri = getIntent().getData();

        if(uri == null || !NavigationHelper.parseURI(this, uri)) {
            // If Uri couldn't be parsed, default to home screen

            Intent intent = new Intent(this, HomeActivity.class);
            // The home intent is passed through LinkingFactory.getIntent with the application
            // context before it is started.
            startActivity(LinkingFactory.getIntent(getApplicationContext(), intent));

            // Finishing removes the loading screen from the back stack, so back from home does not
            // return here.
            finish();
        } else {
            // Intent Uri was loaded
            Log.d(TAG, "Intent Uri: " + uri.toString());
        }
    }
}
