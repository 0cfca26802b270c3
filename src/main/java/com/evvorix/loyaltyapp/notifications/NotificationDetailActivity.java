/*
 * Shows the detail screen for one notification. onCreate resolves the notification id and sets up
 * the views with the content hidden. onResume then binds a model passed in the intent, or fetches
 * one through NotificationController and NotificationListener. Binding fills the title, a relative
 * date, an HTML message, an image carousel or video player chosen by type, and a link button whose
 * label and action depend on the internal link type. Claim links require login and run through
 * GeofenceController or ClaimController, and ClaimHandler rebinds the screen with the returned
 * model; all controllers are stopped in onStop.
 */
package com.evvorix.loyaltyapp.notifications;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;
import com.evvorix.loyaltyapp.imagerecognition.ClaimController;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.FullScreenVideoActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MediaController;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.Date;

/**
 * The bind and visibility methods are overrides from IMessagesDetailActivity, so the loading flow
 * depends on these view lookups running before any visibility change.
 */
public class NotificationDetailActivity extends BaseActivity implements IMessagesDetailActivity {

    /**
     * Key read from both the launch intent and the saved-state bundle; the model key, when
     * present, carries a Parcelable that lets onResume skip the network fetch.
     */
    public static final String TAG_NOTIFICATION_ID     = "notificationId";
    public static final String TAG_NOTIFICATION_MODEL   = "notificationModel";
    public static final String TAG = NotificationDetailActivity.class.getSimpleName();

    /**
     * Restored from saved state before the intent, used as the read-tracking key in
     * bindNotificationItem and as the id for getNotification.
     */
    protected String mNotificationId;
    protected NotificationController mNotificationController;

    protected TextView mTitleTextView;
    protected HtmlTextView mMessageHtmlTextView;
    protected Button mLinkButton;
    private TextView mDateTextView;
    protected ProgressBar mProgressBar;

    protected ScrollView mScrollView;

    // Image Carousel:
    protected ViewGroup mImageLayout;
    protected ImageCarousel mImageCarousel;

    // Video:
    protected ViewGroup mVideoLayout;
    protected NetworkImageView mVideoThumbImageView;
    protected VideoView mVideoView;
    protected ImageView mVideoPlayImageView;
    /**
     * Set to true only in onFullScreenPressed and not cleared anywhere in this class; while true,
     * initVideoPlayer skips autoplay and onPrepared leaves the thumbnail and play button showing.
     */
    protected boolean mRequestedFullscreen;

    /**
     * Both claim controllers stay null until the first claim attempt, which is why onStop checks
     * them before stopping.
     */
    protected GeofenceController mGeofenceController;
    protected ClaimController mIRClaimController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_detail_activity);

        // ID:
        if (savedInstanceState != null && savedInstanceState.containsKey(TAG_NOTIFICATION_ID)) {
            mNotificationId = savedInstanceState.getString(TAG_NOTIFICATION_ID);
        } else if (getIntent().hasExtra(TAG_NOTIFICATION_ID)) {
            mNotificationId = getIntent().getStringExtra(TAG_NOTIFICATION_ID);
            // An empty id calls finish(), but unlike the branch below there is no return, so
            // toolbar and view setup still run for this call.
            if (mNotificationId.equals("")) {
                Log.d( TAG, "notificationId is empty" );
                finish();
            }
        } else {
            Log.d( TAG, "no notificationId set" );
            finish();
            return;
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        }

        // Must run before setFieldsVisibilityForLoading, which dereferences mVideoLayout and
        // mImageLayout without null checks.
        bindFields();

        // GONE hides the scrollable content while the progress bar shows; setVisibleAfterLoading
        // reverses both once data arrives.
        setFieldsVisibilityForLoading( View.GONE );

        mNotificationController = new NotificationController(this);
    }

    @Override
    public void bindFields() {
        mProgressBar = (ProgressBar) findViewById(R.id.la_notification_detail_progress_bar);
        mTitleTextView = (TextView) findViewById(R.id.la_notification_detail_title);
        mDateTextView = (TextView) findViewById(R.id.la_notification_detail_date_time);
        mMessageHtmlTextView = (HtmlTextView) findViewById(R.id.la_notification_detail_message);
        mLinkButton = (Button) findViewById(R.id.la_notification_detail_link_button);
        bindScrollView();
    }

    @Override
    public void bindScrollView() {
        mScrollView = (ScrollView) findViewById(R.id.la_notification_detail_scroll_view);
        // Video:
        mVideoLayout = (ViewGroup) findViewById(R.id.la_notification_detail_video_layout);
        mVideoThumbImageView = (NetworkImageView) findViewById(R.id.la_notification_detail_video_thumb);
        mVideoView = (VideoView) findViewById(R.id.la_notification_detail_video_container);
        mVideoPlayImageView = (ImageView) findViewById(R.id.la_notification_detail_video_play);
        // Image Carousel:
        mImageLayout = (ViewGroup) findViewById(R.id.la_notification_detail_image_layout);
        mImageCarousel = (ImageCarousel) findViewById(R.id.la_notification_detail_image_carousel);
    }

    @Override
    public void setFieldsVisibilityForLoading(int visible) {
        // Both media layouts are always hidden here regardless of the argument; the type switch in
        // bindNotificationItem reveals at most one of them.
        mVideoLayout.setVisibility(View.GONE);
        mImageLayout.setVisibility(View.GONE);
        if (mScrollView != null) {
            mScrollView.setVisibility(visible);
        }
    }

    @Override
    public void setVisibleAfterLoading(){
        mProgressBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    protected TextView getDateTextView() {
        return mDateTextView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the screen, e.g. after full-screen video or login, so
        // without a passed model the notification is fetched again each time.
        if (getIntent().hasExtra(TAG_NOTIFICATION_MODEL)) {
            NotificationModel model = getIntent().getParcelableExtra(TAG_NOTIFICATION_MODEL);
            loadedDone(model);
        } else {
            mNotificationController.getNotification(mNotificationId, new NotificationListener());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the notification controller is created in onCreate; the other two exist only after
        // a claim button press.
        if (mNotificationController != null) {
            mNotificationController.stop();
        }
        if (mGeofenceController != null) {
            mGeofenceController.stop();
        }
        if (mIRClaimController != null) {
            mIRClaimController.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by the first branch of onCreate when the activity is recreated.
        outState.putString(TAG_NOTIFICATION_ID, mNotificationId);
    }

    /**
     * Called on first load and again after each successful claim, so analytics, read marking and
     * every view are refreshed from whatever model is passed; read marking uses mNotificationId,
     * not the model's own id.
     */
    protected void bindNotificationItem(NotificationModel notification){
        Utils.createGAScreenView(this, R.string.ga_notification_detail_, Utils.makeGALabel(notification.getTitle()));
        MenuCountItemHelper.addReadItem( this, MenuCountItemHelper.NOTIFICATION, mNotificationId );

        mTitleTextView.setText(notification.getDetailTitle());

        bindDateMessageValue(notification);

        mMessageHtmlTextView.setHtmlFromString(notification.getDetailMessage());
        // initialize image layout
        mImageLayout.setBackgroundColor(PlaceholderUtils.getPlaceholderColor(this));
        // initialize video layout
        mVideoLayout.setBackgroundColor(PlaceholderUtils.getPlaceholderColor(this));

        // set media: 1 = images, 2 = video
        switch (notification.getType()) {
            case 1:
                initImageCarousel(notification);
                break;
            case 2:
                initVideoPlayer(notification);
                break;
            default:
                break;
        }

        initLinkButton(notification);
    }

    @Override
    public void bindDateMessageValue(Object message) {
        NotificationModel model = (NotificationModel)message;

        // Used only as a fallback: a model without a date shows the relative span for the current
        // moment.
        Date t = new Date();

        if (model.getDateTime() != null) {
            mDateTextView.setText( DateUtils.getRelativeTimeSpanString(model.getDateTime().getTime()) );
        } else {
            mDateTextView.setText( DateUtils.getRelativeTimeSpanString( t.getTime()) );
        }
    }

    protected void initImageCarousel(NotificationModel notification) {
        mImageLayout.setVisibility(View.VISIBLE);
        // An empty list leaves the carousel unchanged but the layout still visible with its
        // placeholder background.
        if (notification.getMediaUrlList().size() > 0) {
            mImageCarousel.setImageList(notification.getMediaUrlList());
        }
    }

    protected void initVideoPlayer(final NotificationModel notification) {
        mVideoLayout.setVisibility(View.VISIBLE);

        // Index 0 is always the video path; the thumbnail prefers index 1. For example, [clip.mp4,
        // thumb.jpg] loads thumb.jpg, while [clip.mp4] loads the thumbnail from clip.mp4 itself.
        // An empty first entry leaves the layout visible with no player set up.
        if (notification.getMediaUrlList().size() > 0 && !notification.getMediaUrlList().get(0).isEmpty()) {
            mVideoThumbImageView.setVisibility(View.VISIBLE);
            mVideoPlayImageView.setVisibility(View.VISIBLE);
            if (notification.getMediaUrlList().size() > 1) {
                mVideoThumbImageView.setImageUrl(notification.getMediaUrlList().get(1), RequestManager.getImageLoader(this));
            } else {
                mVideoThumbImageView.setImageUrl(notification.getMediaUrlList().get(0), RequestManager.getImageLoader(this));
            }

            MediaController mediaController = new MediaController(this);

            mediaController.setMediaPlayer(mVideoView);
            mediaController.setAnchorView(mVideoView);
            mediaController.setExtendedMediaPlayerControl(new MediaController.ExtendedMediaPlayerControl() {
                @Override
                public void onFullScreenPressed() {
                    mRequestedFullscreen = true;
                    Intent intent = new Intent(NotificationDetailActivity.this, FullScreenVideoActivity.class);
                    intent.putExtra("url", notification.getMediaUrlList().get(0));
                    // NO_HISTORY drops the full-screen activity from the back stack as soon as it
                    // is left.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(LinkingFactory.getIntent(NotificationDetailActivity.this, intent));
                }
            });

            mVideoView.setVideoPath(notification.getMediaUrlList().get(0));
            mVideoView.setMediaController(mediaController);
            if (!mRequestedFullscreen) {    // attempt not to replay the video if we are returning from fullscreen mode
                mVideoView.start();
            } else {
                mVideoThumbImageView.setVisibility(View.VISIBLE);
                mVideoPlayImageView.setVisibility(View.VISIBLE);
            }

            // Restores the thumbnail and play button at the end so the click listener below can
            // restart playback.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mVideoThumbImageView.setVisibility(View.VISIBLE);
                    mVideoPlayImageView.setVisibility(View.VISIBLE);
                }
            });

            // Prepared fires asynchronously after setVideoPath, so the thumbnail stays visible
            // until the video can actually play.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (!mRequestedFullscreen) {
                        // hide placeholder and play button on start
                        mVideoThumbImageView.setVisibility(View.INVISIBLE);
                        mVideoPlayImageView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // play video (hide placeholder)
            mVideoPlayImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mVideoThumbImageView.setVisibility(View.INVISIBLE);
                    mVideoPlayImageView.setVisibility(View.INVISIBLE);
                    mVideoView.start();
                }
            });
        }
    }

    /**
     * Chooses the label for already-claimed links: claimsLeft 3 gives the claim-again text with
     * the enabled state untouched, claimsLeft 0 gives the disabled text and disables the button.
     * It never re-enables; ClaimHandler does that after a claim.
     */
    private int setLinkingButton(NotificationModel notification){
        int idMessage;
        if (notification.getClaimsLeft() != 0) {
            /** claims left */
            idMessage = R.string.la_notification_detail_button_claim_again;
        } else {
            idMessage = R.string.la_notification_detail_button_claim_disabled;
            mLinkButton.setEnabled(false);
        }
        return idMessage;
    }

    protected void initLinkButton(NotificationModel notification) {
        // Null or empty link type hides the button entirely, so no click listener is attached.
        if (TextUtils.isEmpty(notification.getDetailInternalLinkType())) {
            // no link to display: hide
            mLinkButton.setVisibility(View.GONE);
        } else {
            int idMessage;
            // The four claim types get claim labels; any other non-empty type gets the generic
            // label and is handed to NavigationHelper on click.
            switch (notification.getDetailInternalLinkType()) {
                case "geofenceUnclaimed":
                    idMessage = R.string.la_notification_detail_button_claim; break;
                case "imageRecognitionUnclaimed":
                    idMessage = R.string.la_notification_detail_button_claim; break;
                case "geofenceClaimed":
                    idMessage = setLinkingButton(notification); break;
                case "imageRecognitionClaimed":
                    idMessage = setLinkingButton(notification); break;
                default:
                    idMessage = R.string.la_notification_detail_button; break;
            }
            mLinkButton.setText(idMessage);
            // A new listener is attached on each bind so it captures the latest model, including
            // one returned by a claim.
            mLinkButton.setOnClickListener(new OnLinkedClicked(notification));
        }
    }

    public class OnLinkedClicked implements View.OnClickListener {
        private NotificationModel notification;

        public OnLinkedClicked(NotificationModel model){
            this.notification = model;
        }

        @Override
        public void onClick(final View v) {
            Utils.createGAEventButtonPress(NotificationDetailActivity.this, R.string.ga_notification_view__button,
                    Utils.makeGALabel(notification.getDetailTitle()));
            // Mirrors the switch in initLinkButton: claimed and unclaimed variants both start a
            // claim, so a claimed notification can be claimed again while claims remain.
            switch (notification.getDetailInternalLinkType()) {
                case "geofenceUnclaimed":
                    claimGeofence(notification); break;
                case "imageRecognitionUnclaimed":
                    claimImageRecon(notification); break;
                case "geofenceClaimed":
                    claimGeofence(notification); break;
                case "imageRecognitionClaimed":
                    claimImageRecon(notification); break;
                default:
                    NavigationHelper.parseInternalLink(NotificationDetailActivity.this,
                                                       notification.getDetailInternalLinkType(),
                                                       notification.getDetailInternalLink());
            }

        }
    }

    /**
     * Logged-out users go to registration instead. The geofence claim is keyed by the detail
     * internal link, while the image-recognition claim below uses the notification id. Disabling
     * the button blocks repeat taps until ClaimHandler reports back.
     */
    private void claimGeofence(NotificationModel notification) {
        if (!SXAuth.isLoggedIn(this)) {
            needLogin();
        } else {
            mGeofenceController = new GeofenceController(this);
            mGeofenceController.claimGeoAward(new ClaimHandler(), notification.getDetailInternalLink());
            mLinkButton.setEnabled(false);
        }
    }

    private void claimImageRecon(NotificationModel notification){
        if (!SXAuth.isLoggedIn(this)) {
           needLogin();
        } else {
            // A new controller replaces the field on each claim, so onStop stops only the most
            // recent one.
            mIRClaimController = new ClaimController(this);
            mIRClaimController.reward(new ClaimHandler(), notification.getId());
            mLinkButton.setEnabled(false);
        }
    }

    private void needLogin(){
        Intent intent = new Intent(this, RegisterActivity.class);
        // Passes finishOnLogin=true to RegisterActivity; when this screen resumes afterwards,
        // onResume binds or fetches the notification again.
        intent.putExtra("finishOnLogin", true);
        startActivity(LinkingFactory.getIntent(this, intent));
    }

    protected void loadedDone(NotificationModel notification){
        // Content is made visible before binding, so a failure inside binding still leaves the
        // scroll view shown.
        setVisibleAfterLoading();
        bindNotificationItem(notification);
    }

    protected class NotificationListener implements IDefaultListener<NotificationModel> {

        @Override
        public void onCompleted(NotificationModel notification) {
            loadedDone(notification);
        }

        @Override
        public void onFailed(String errorString) {
            // Only the progress bar is hidden; the scroll view stays GONE from loading, so the
            // screen shows just the toast text.
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(NotificationDetailActivity.this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    protected class ClaimHandler implements IDefaultListener<NotificationModel> {

        @Override
        public void onFailed(String errorString) {
            Toast.makeText(NotificationDetailActivity.this, errorString, Toast.LENGTH_LONG).show();
            // Re-enabled so the user can retry after a failed claim.
            mLinkButton.setEnabled(true);
        }

        @Override
        public void onCompleted(NotificationModel notification) {
            // Rebinding re-runs initLinkButton, which may disable the button; the enabled state
            // set below then overrides it. For example, claimsLeft 0 shows the no-claims toast and
            // leaves the button disabled, while claimsLeft 2 shows the claims-left toast and
            // enables it.
            bindNotificationItem(notification);
            if (notification.getClaimsLeft() == 0) {
                Toast.makeText(NotificationDetailActivity.this, R.string.la_notification_detail_feedback_no_claims_left,
                        Toast.LENGTH_LONG).show();
                mLinkButton.setEnabled(false);
            } else {
                Toast.makeText(NotificationDetailActivity.this, R.string.la_notification_detail_feedback_claims_left,
                        Toast.LENGTH_LONG).show();
                mLinkButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The Up arrow finishes this activity instead of navigating to a declared parent,
            // returning to whatever screen launched it.
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
