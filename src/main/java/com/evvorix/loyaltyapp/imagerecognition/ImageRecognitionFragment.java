/*
 * Runs a camera image scanner that turns a recognised image name into a reward claim for the
 * current campaign. When the fragment resumes without a scanner, it loads the campaign and then
 * its data, checks the camera permission, and only then builds a VuforiaActivityControl that
 * reports matches back through onScanResult. Each scan is sent to the claim controller with the
 * stored campaign id. The claim's result type picks a handler that opens a link, opens a detail
 * screen or shows a points dialog. The mHasScanResult flag allows one claim at a time, and a scan
 * that needs login is stored so it can be replayed when the user returns.
 */
package com.evvorix.loyaltyapp.imagerecognition;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.imagerecognition.VuforiaActivityControl;
import com.evvorix.imagerecognition.VuforiaResultInterface;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.news.NewsDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;

public class ImageRecognitionFragment extends BaseFragment implements VuforiaResultInterface {

    private static final String TAG = ImageRecognitionFragment.class.getSimpleName();

    private static final String REQUESTED_LOGIN_TAG = "requestedLogin";
    private static final String IMAGE_RECOGNITION_NAME_TAG = "imageRecognitionName";
    private static final String CAMPAIGN_ID_TAG = "campaignId";

    private static final int PERMISSION_REQUEST_CAMERA = 1;

    private VuforiaActivityControl mVuforiaActivityControl;
    protected ProgressBar mProgressBar;
    private FrameLayout mCameraView;
    private CampaignController mCampaignController;
    private ClaimController mClaimController;
    private CampaignModel mCampaignModel;

    /**
     * Drops further scan callbacks while a claim is pending or its result is on screen. It is
     * cleared on resume, on claim failure, when the claimed-before dialog is confirmed and when a
     * points claim fails. It stays set after a successful claim until the next resume.
     */
    private boolean mHasScanResult = false;
    /**
     * Set when the claim needed login. Together with mImageRecognitionName, it makes onResume
     * resend the same scan once the user comes back.
     */
    private boolean mRequestedLogin = false;
    /**
     * Filled from the loaded campaign and sent with every claim. It stays empty until
     * onCampaignLoaded runs or saved state restores it.
     */
    private String mCampaignId = "";
    private String mImageRecognitionName;

    //Permission variables
    private boolean PERMISSION_REQUEST_CAMERA_DENIED = false;
    /**
     * Dialog shown after a camera denial. checkPermission uses whether it exists, whether it is
     * showing and the denied flag (set only by its negative button) to choose between asking
     * again, waiting or leaving.
     */
    private AlertDialog mPermission_dialog;


    public ImageRecognitionFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_recognition_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_image_recognition_progress_bar);
        mCameraView = (FrameLayout) view.findViewById(R.id.la_image_recognition_camera_view);
        mCampaignController = new CampaignController(getContext());
        mClaimController = new ClaimController(getContext());


        if (savedInstanceState != null) {
            // State is restored only when all three keys are present, so a partial bundle leaves
            // all three fields at their defaults.
            if (savedInstanceState.containsKey(REQUESTED_LOGIN_TAG) && savedInstanceState.containsKey(IMAGE_RECOGNITION_NAME_TAG) && savedInstanceState.containsKey(CAMPAIGN_ID_TAG)) {
                mRequestedLogin = savedInstanceState.getBoolean(REQUESTED_LOGIN_TAG);
                mImageRecognitionName = savedInstanceState.getString(IMAGE_RECOGNITION_NAME_TAG);
                mCampaignId = savedInstanceState.getString(CAMPAIGN_ID_TAG);
            }
        }


        // The root view forwards touches to the scanner once it exists. Before that it returns
        // false, so the touch is not consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mVuforiaActivityControl != null && mVuforiaActivityControl.onTouchEvent(event);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a login started from onRequireLogin still replays the scan if the fragment
        // is recreated while the register screen is open.
        outState.putBoolean(REQUESTED_LOGIN_TAG, mRequestedLogin);
        outState.putString(IMAGE_RECOGNITION_NAME_TAG, mImageRecognitionName);
        outState.putString(CAMPAIGN_ID_TAG, mCampaignId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both controllers are stopped every time the fragment stops. A later onResume rebuilds
        // the load chain only if the scanner was never created.
        mCampaignController.stop();
        mClaimController.stop();
    }

    private void loadCampaign() {
        // A failed campaign load shows the controller's own message, while a missing campaign or
        // failed data load shows the localized generic error. Each case hides the spinner and
        // leaves the scanner unbuilt, so the next onResume tries again.
        mCampaignController.loadCampaign(new CampaignController.LoadCampaignListener() {
            @Override
            public void onFailed(String errorString) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCampaignLoaded(CampaignModel campaignModel) {
                mCampaignModel = campaignModel;
                // The id is kept in its own field because onScanResult sends it with each claim
                // and onSaveInstanceState saves it across recreation.
                mCampaignId = mCampaignModel.getId();
                loadCampaignData();
            }

            @Override
            public void onNoCampaign() {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getContext(), ErrorLocalization.localize(getContext(), "Fatal Error"), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadCampaignData() {
        mCampaignController.loadCampaignData(new CampaignController.LoadCampaignDataListener() {
            @Override
            public void onFailed(String errorString) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getContext(), ErrorLocalization.localize(getContext(), "Fatal Error"), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted() {
                // The permission check, and with it scanner creation, starts only after the
                // campaign data has loaded.
                init();
            }
        }, mCampaignModel);
    }

    protected void init() {
        checkPermission();
    }

    protected void initWithPermission() {
        mProgressBar.setVisibility(View.INVISIBLE);
        // The scanner is created only here, after the camera permission is known to be granted.
        // Passing this as the result interface makes it report matches to onScanResult.
        mVuforiaActivityControl = new VuforiaActivityControl(getActivity());
        mVuforiaActivityControl.init("vuforia.dat", "vuforia.xml", Config.getInstance(getContext()).VUFORIA_LICENCE_KEY(), mCameraView, this);
    }

    protected void checkPermission() {
        // Without the permission there are four cases. With no dialog yet, it asks the system. If
        // a dialog exists but is hidden and deny was not chosen, it asks again, as when the user
        // returns from settings and onResume reruns the chain. After deny was chosen, it leaves
        // via back. If a dialog is still on screen and deny was not chosen, it does nothing.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initWithPermission();
        } else {
            if (mPermission_dialog == null) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);

            } else if (!mPermission_dialog.isShowing() && !PERMISSION_REQUEST_CAMERA_DENIED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);

            } else if (PERMISSION_REQUEST_CAMERA_DENIED) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initWithPermission();

                } else {
                    // Once the user has picked deny in the dialog, no new dialog is built, and
                    // checkPermission then backs out.
                    if (!PERMISSION_REQUEST_CAMERA_DENIED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.la_image_recognition_permission_denied_message))
                                .setPositiveButton(R.string.la_image_recognition_permission_denied_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Navigate user to the app settings
                                        Intent intent = new Intent();
                                        // Opens this app's system details page, where the camera
                                        // can be allowed. On return, onResume finds no scanner and
                                        // runs the load chain, which checks the permission again.
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        getActivity().startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.la_image_recognition_permission_denied_denied, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag must be set before checkPermission runs so that
                                        // it takes the back-press branch instead of asking again.
                                        PERMISSION_REQUEST_CAMERA_DENIED = true;
                                        mPermission_dialog.dismiss();
                                        //Check permission again, so the user goes back now that the permission is denied.
                                        checkPermission();
                                    }
                                });

                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                            mPermission_dialog = builder.create();
                            mPermission_dialog.show();
                        } else {

                            mPermission_dialog = builder.create();
                            mPermission_dialog.show();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A screen view is logged each time the fragment becomes visible to the user.
            Utils.createGAScreenView(getContext(), R.string.ga_image_recognition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the replay below so the remembered scan passes the guard in onScanResult.
        mHasScanResult = false;
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onResume();
        }

        // Replays a scan that stopped for login. The flag is cleared first so the replay happens
        // once, and a second login request sets it again.
        if (mRequestedLogin && mImageRecognitionName != null) {
            mRequestedLogin = false;
            onScanResult(mImageRecognitionName);
        }
        // With no scanner yet, the whole load chain restarts, so a load failure on one resume is
        // retried on the next.
        if (mVuforiaActivityControl == null) {
            loadCampaign();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onConfigurationChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVuforiaActivityControl != null) {
            mVuforiaActivityControl.onDestroy();
        }
    }

    @Override
    public void onScanResult(final String name) {
        // Any callback that arrives while the flag is set is dropped, so one recognised image
        // leads to one claim until the flag is cleared.
        if (!mHasScanResult) {
            mHasScanResult = true;
            // Logs the scan as an analytics event labelled with the recognised name.
            Utils.createGAEventButtonPress(getContext(), R.string.ga_image_recognition_scan_result_, Utils.makeGALabel(name));
            mProgressBar.setVisibility(View.VISIBLE);

            mClaimController.claim(new ClaimController.ClaimListener() {
                @Override
                public void onCompleted(ClaimModel claimModel) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    onResultClaimed(claimModel);
                }

                @Override
                public void onFailed(String errorString) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // A failed claim only clears the flag and hides the spinner, so no message is
                    // shown and the next scan tries again.
                    mHasScanResult = false;
                }

                @Override
                public void onRequireLogin() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mRequestedLogin = true;
                    // The name is stored for onResume to replay after the register screen closes.
                    // mHasScanResult stays set in the meantime, so scans in between are ignored.
                    mImageRecognitionName = name;
                    Intent intent = new Intent(getContext(), RegisterActivity.class);
                    startActivity(LinkingFactory.getIntent(getContext(), intent));
                }

                @Override
                public void onClaimedBefore(String errorString) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getContext(), new CustomDialog());

                    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                        @Override
                        public void onClick() {
                            // The flag is cleared only when the user confirms, so scanning stays
                            // paused while the dialog is up.
                            mHasScanResult = false;
                            dialog.dismiss();
                        }
                    });

                    dialog.setMessage(getResources().getString(R.string.la_image_recognition_claimed_before_description));
                    dialog.setTitle(getResources().getString(R.string.la_image_recognition_claimed_before_title));
                    dialog.show(getChildFragmentManager(), "dialog");
                }
            }, mCampaignId, name);
        }
    }

    protected void onResultClaimed(ClaimModel claimModel) {
        // Each known result type passes the claim to its own handler, which casts the misc payload
        // to the matching type. An unknown type is only logged, and the flag stays set until the
        // next resume.
        switch (claimModel.resultType) {
            case TYPE_OPEN_INTERNAL_LINK:
                onResultOpenInternalLink(claimModel);
                break;
            case TYPE_SHOW_VIDEO_MESSAGE:
                onResultShowVideo(claimModel);
                break;
            case TYPE_EARN_POINTS:
                onResultEarnPoints(claimModel);
                break;
            case TYPE_EARN_VOUCHER:
                onResultEarnVoucher(claimModel);
                break;
            default:
                Log.e(TAG, String.format("unknown type: %s", claimModel.resultType));
        }
    }

    protected void onResultOpenInternalLink(ClaimModel claimModel) {
        ClaimModel.OpenInternalLink misc = (ClaimModel.OpenInternalLink) claimModel.getMisc();
        // The payload's link type and link are passed on for in-app navigation.
        NavigationHelper.parseInternalLink(getContext(), misc.internalLinkType, misc.internalLink);
    }

    protected void onResultShowVideo(ClaimModel claimModel) {
        ClaimModel.NotificationMiscType misc = (ClaimModel.NotificationMiscType) claimModel.getMisc();
        // Video results open the news detail screen, keyed by the notification id from the
        // payload.
        Intent notificationDetailIntent = LinkingFactory.getIntent(getContext(), new Intent(getContext(), NewsDetailActivity.class));
        notificationDetailIntent.putExtra("notificationId", misc.notificationId);
        startActivity(notificationDetailIntent);
    }

    protected void onResultEarnPoints(ClaimModel claimModel) {
        ClaimModel.EarnPoints misc = (ClaimModel.EarnPoints) claimModel.getMisc();
        if (misc.successful) {
            // On success the dialog shows the formatted point amount with no title, and OK only
            // dismisses it. The flag stays set until the next resume.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getContext(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });

            NumberFormat mPointFormat = com.evvorix.lastdlib.Utils.getPointsFormatter();
            // The amount is scaled by 0.01 before formatting, so an amount of 250 passes 2.5 to
            // the shared points formatter.
            String points = mPointFormat.format(misc.amount * 0.01f);
            String message = String.format(getResources().getString(R.string.la_image_recognition_point_reward_description), points);

            dialog.setMessage(message);
            dialog.setTitle(null);
            dialog.show(getFragmentManager(), "dialog");
        } else {
            // An unsuccessful earn shows the generic localized error and clears the flag so the
            // user can scan again.
            Toast.makeText(getContext(), ErrorLocalization.localize(getContext(), "Fatal Error"), Toast.LENGTH_LONG).show();
            mHasScanResult = false;
        }
    }

    protected void onResultEarnVoucher(ClaimModel claimModel) {
        ClaimModel.NotificationMiscType misc = (ClaimModel.NotificationMiscType) claimModel.getMisc();
        // Voucher results open the notification detail screen with the payload's notification id.
        Intent notificationDetailIntent = LinkingFactory.getIntent(getContext(), new Intent(getContext(), NotificationDetailActivity.class));
        notificationDetailIntent.putExtra("notificationId", misc.notificationId);
        startActivity(notificationDetailIntent);
    }
}
