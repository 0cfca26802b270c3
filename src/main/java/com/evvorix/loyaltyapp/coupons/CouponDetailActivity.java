/*
 * Shows one coupon, passed in by intent extra or restored from saved state, and reveals its code
 * in one of two ways chosen by codeVisibilityType. For type 0, a logged-in user sees the code as a
 * generated barcode, which is fetched through CouponController when the coupon carries an empty
 * code. For any other type, the code is hidden behind a page-turn view. Turning to page 1 redeems
 * the coupon through the controller, records the open time and starts a countdown that refreshes
 * every 300 ms and closes the screen when the remaining time runs out. mOpenTime ties these steps
 * together: -1 means not yet opened, and the value survives recreation through the saved-instance
 * bundle. Logged-out users get prompts that open RegisterActivity.
 */
package com.evvorix.loyaltyapp.coupons;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.barcode.ZXing;
import com.evvorix.lastdlib.CustomProgressBar;
import com.evvorix.lastdlib.PageTurnLayout;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CouponDetailActivity extends BaseActivity {
    private static final String TAG = CouponDetailActivity.class.getSimpleName();

    /**
     * Key used both for the intent extra that carries the coupon and for the saved-instance entry,
     * so a caller launching this screen must put a parcelable CouponModel under it.
     */
    public static final String COUPON_TAG = "coupon";
    /**
     * Saved-instance key for mOpenTime, written only while the coupon counts as opened.
     */
    private static final String OPEN_TIME_TAG = "OpenTimeTag";

    protected ViewGroup mCurlLayout;
    /**
     * Two-page turn view: page 0 hides the code, and page 1 holds the three open lines with the
     * countdown and the code.
     */
    protected PageTurnLayout mCurlView;

    protected ProgressBar mProgressBar;
    protected TextView mTitleTextView;
    protected TextView mLabelTextView;
    protected RoundedImageView mImageView;
    protected ImageButton mFavoriteButton;
    protected TextView mBarcodeTextView;
    protected ImageView mBarcodeImageView;
    protected TextView mExpirationTextView;
    protected TextView mDescriptionTextView;
    protected TextView mCurlViewPageOpenLine1;
    protected TextView mCurlViewPageOpenLine2;
    protected TextView mCurlViewPageOpenLine3;

    protected ZXing mZXing;
    protected CustomProgressBar mCustomProgressBar;
    protected ScrollView mScrollView;
    protected TextView mLoginText;
    protected Button mLoginButton;

    protected ViewGroup mLogin2Layout;
    protected TextView mLogin2Text;
    protected Button mLogin2Button;

    protected CouponController mCouponController;
    protected CouponModel mCoupon;

    /**
     * Wall-clock millis at which the coupon was redeemed, or -1 while it is not opened; onResume,
     * bindCurlView and the countdown all branch on this sentinel.
     */
    private long mOpenTime;

    /**
     * Replaced by each startCountdownUpdate call; onPause removes the pending runnable from
     * whichever handler is current.
     */
    private Handler mCountdownHandler;
    private Runnable mCountdownRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked before the intent, so a code fetched or redeemed after launch is
        // kept across recreation instead of being reset to the original extra.
        if(savedInstanceState != null && savedInstanceState.containsKey(COUPON_TAG)) {
            mCoupon = savedInstanceState.getParcelable(COUPON_TAG);
        } else if(getIntent().hasExtra(COUPON_TAG)) {
            mCoupon = getIntent().getParcelableExtra(COUPON_TAG);
        } else {
            Log.d(TAG, "No Coupon found");
            // Returning here leaves every view field and the controller null; onStop and
            // onSaveInstanceState guard for this path with their null checks.
            finish();
            return;
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(OPEN_TIME_TAG)) {
            mOpenTime = savedInstanceState.getLong(OPEN_TIME_TAG);
        } else {
            // A missing saved value means the coupon is treated as not opened in this instance.
            mOpenTime = -1;
        }

        // Marked read before any view work, so reaching this point at all counts as reading the
        // coupon.
        CouponController.setCouponRead(this, mCoupon.id);

        mCouponController = new CouponController(this);

        setContentView(R.layout.coupon_detail_activity);

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);

        mProgressBar = findViewById(R.id.la_coupon_detail_progress_bar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mScrollView = findViewById(R.id.la_coupon_detail_scroll_view);

        mTitleTextView = findViewById(R.id.la_coupon_detail_title);
        mLabelTextView = findViewById(R.id.la_coupon_detail_label);
        mLabelTextView.setVisibility(View.GONE);
        mImageView = findViewById(R.id.la_coupon_detail_image);
        mFavoriteButton = findViewById(R.id.la_coupon_detail_favorite);
        mCustomProgressBar = findViewById(R.id.la_coupon_detail_animated_background);
        mBarcodeImageView = findViewById(R.id.la_coupon_detail_barcode_image);
        mBarcodeTextView = findViewById(R.id.la_coupon_detail_barcode_text);
        mExpirationTextView = findViewById(R.id.la_coupon_detail_expiration_date);
        mDescriptionTextView = findViewById(R.id.la_coupon_detail_description);

        mLoginText = findViewById(R.id.la_coupon_detail_login_text);
        mLoginButton = findViewById(R.id.la_coupon_detail_login_button);

        mLogin2Layout = findViewById(R.id.la_coupon_detail_login2_layout);

        mLogin2Text = findViewById(R.id.la_coupon_detail_login2_text);
        mLogin2Button = findViewById(R.id.la_coupon_detail_login2_button);

        mCurlLayout = findViewById(R.id.la_coupon_detail_curl_layout);

        mCurlView = findViewById(R.id.la_coupon_detail_curl_page_turn_layout);

        mCurlViewPageOpenLine1 = findViewById(R.id.la_coupon_detail_curl_page_2_line_1);
        mCurlViewPageOpenLine2 = findViewById(R.id.la_coupon_detail_curl_page_2_line_2);
        mCurlViewPageOpenLine3 = findViewById(R.id.la_coupon_detail_curl_page_2_line_3);

        // Login status is bound before the coupon data so the login and barcode views have their
        // visibility set; onResume binds the status again.
        bindLoginStatus();
        bindCoupon();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility type 0: the code is shown as a barcode; otherwise it is revealed through the curl view
        if(mCoupon.codeVisibilityType == 0) {
            // The user may have logged in from this screen's login button meanwhile.
            bindLoginStatus();
            // The barcode is only fetched or drawn for a logged-in user; an empty code is first
            // requested through the controller, whose callback then draws it.
            if (Account.isLoggedIn(this)) {
                if(mCoupon.code.isEmpty()) {
                    loadBarcode();
                } else {
                    bindBarcode();
                }
            }
        } else {
            // An already opened coupon, such as after rotation with mOpenTime restored from the
            // bundle, is shown straight on page 1 with turning locked, and the countdown restarts
            // because onPause removed it.
            if(mOpenTime != -1) {
                mCurlView.setCurrentPage(1);
                mCurlView.disableTurning();
                bindBarcode();
                startCountdownUpdate();
            } else {
                bindLoginStatus();
                // Reached only while unopened, so the page-turn listener is installed again on
                // each resume.
                bindCurlView();
            }
        }

        Utils.createGAScreenView(this, R.string.ga_coupon_detail_, Utils.makeGALabel(mCoupon.name));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Null until a countdown has started; removing the callbacks stops the 300 ms loop while
        // the screen is not in the foreground.
        if(mCountdownHandler != null) {
            mCountdownHandler.removeCallbacks(mCountdownRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The controller is null when onCreate ended early for a missing coupon.
        if(mCouponController != null) {
            mCouponController.stop();
        }
    }

    // Binds the UI depending on the login status
    protected void bindLoginStatus() {
        // Type 0 uses the inline login text and button beside the barcode views; other types hide
        // that pair and use the second login layout. Each call sets the click listener again,
        // replacing the previous one.
        if(mCoupon.codeVisibilityType == 0) {
            if (Account.isLoggedIn(this)) {
                mLoginText.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.GONE);
                mBarcodeTextView.setVisibility(View.VISIBLE);
                mBarcodeImageView.setVisibility(View.VISIBLE);
                mCustomProgressBar.setVisibility(View.VISIBLE);
            } else {
                mBarcodeTextView.setVisibility(View.GONE);
                mBarcodeImageView.setVisibility(View.GONE);
                mCustomProgressBar.setVisibility(View.GONE);
                mLoginText.setVisibility(View.VISIBLE);
                mLoginButton.setVisibility(View.VISIBLE);

                mLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CouponDetailActivity.this, RegisterActivity.class);
                        startActivity(LinkingFactory.getIntent(CouponDetailActivity.this, intent));
                    }
                });
            }
            mLogin2Layout.setVisibility(View.GONE);
        } else {
            mLoginText.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.GONE);

            if(Account.isLoggedIn(this)) {
                mLogin2Layout.setVisibility(View.GONE);
                mCurlLayout.setVisibility(View.VISIBLE);
            } else {
                // The curl layout is left as is here; bindCurlView hides it for a logged-out user.
                mLogin2Layout.setVisibility(View.VISIBLE);
                mLogin2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CouponDetailActivity.this, RegisterActivity.class);
                        startActivity(LinkingFactory.getIntent(CouponDetailActivity.this, intent));
                    }
                });
            }
        }
    }

    public void bindCurlView() {
        if(mCoupon.codeVisibilityType == 0) {
            mCurlLayout.setVisibility(View.GONE);
        } else if(!Account.isLoggedIn(this)) {
            mCurlLayout.setVisibility(View.GONE);
        } else {
            // The listener is only installed while unopened, and the open lines stay invisible
            // until onCouponUsed reveals them, so the code and countdown do not show during the
            // turn.
            if(mOpenTime == -1) {
                mCurlViewPageOpenLine1.setVisibility(View.INVISIBLE);
                mCurlViewPageOpenLine2.setVisibility(View.INVISIBLE);
                mCurlViewPageOpenLine3.setVisibility(View.INVISIBLE);

                mCurlView.setOnPageTurnedListener(new PageTurnLayout.OnPageTurnedListener() {
                    @Override
                    public void onPageTurned(int newPage) {
                        // Only the turn to page 1 matters. Turning is locked first so the page
                        // cannot be turned again while the request runs; the logged-out branch
                        // snaps back to page 0 and unlocks before sending the user to register.
                        if (newPage == 1) {
                            Utils.createGAEventButtonPress(CouponDetailActivity.this, R.string.ga_coupon_detail_swipe_open);
                            mCurlView.disableTurning();
                            if (Account.isLoggedIn(CouponDetailActivity.this)) {
                                useCoupon();
                            } else {
                                mCurlView.setCurrentPage(0);
                                mCurlView.enableTurning();
                                Intent intent = new Intent(CouponDetailActivity.this, RegisterActivity.class);
                                startActivity(LinkingFactory.getIntent(CouponDetailActivity.this, intent));
                            }
                        }
                    }
                });
            }
        }
    }

    // Loads the coupon's barcode
    protected void loadBarcode() {
        // Only code and codeType are copied into the existing mCoupon, leaving its other fields as
        // received; this updated object is what onSaveInstanceState stores. A failure only shows a
        // toast, so the barcode views stay without a code.
        mCouponController.getCoupon(mCoupon.id, new CouponController.GetCouponListener() {
            @Override
            public void onFailed(String errorString) {
                Toast.makeText(CouponDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted(CouponModel coupon) {
                mCoupon.code = coupon.code;
                mCoupon.codeType = coupon.codeType;

                // Display the barcode
                bindBarcode();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mCoupon is null when onCreate finished early.
        if(mCoupon != null) {
            outState.putParcelable(COUPON_TAG, mCoupon);
        }

        // Nothing is written for -1; onCreate reads the missing key back as -1.
        if(mOpenTime != -1) {
            outState.putLong(OPEN_TIME_TAG, mOpenTime);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so the Up case reports the item as handled; every other item defers to
        // the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed in the Action Bar.
                Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    // This activity is part of this app's task, so simply navigate up
                    ActivityCompat.finishAfterTransition(this);
                }

                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // Binds the coupon data to the UI
    protected void bindCoupon() {
        // Name of the coupon
        mTitleTextView.setText(mCoupon.name);

        // Favorite indicator
        boolean favorite = CouponController.isFavorite(this, mCoupon.id);

        // The icon state comes from the controller's stored favourites, read once here; later
        // changes go through onFavoriteClicked.
        updateFavoriteIcon(favorite);

        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavoriteClicked();
            }
        });

        // Coupon image
        mImageView.setImageUrl(mCoupon.image, RequestManager.getImageLoader(this));

        // Expire date
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Day-month-year with two-digit day and month and a four-digit year, formatted in the
        // device's default locale.
        mExpirationTextView.setText(sdf.format(mCoupon.expirationDate));

        // Text description
        mDescriptionTextView.setText(mCoupon.description);
    }

    protected void bindBarcode() {
        // Type 0 draws the code as a barcode image plus its text; other types put the plain code
        // on the middle line of the curl view's open page.
        if(mCoupon.codeVisibilityType == 0) {
            // Generate the barcode image
            mZXing = new ZXing();

            // Fixed pixel size passed to the generator, three times as wide as it is tall.
            final int WIDTH = 600;
            final int HEIGHT = 200;
            Drawable d = mZXing.generateBarcode(this, mCoupon.codeType, mCoupon.code, WIDTH, HEIGHT);
            // When generation returns null, the image view keeps what it showed before, while the
            // text below still shows the code.
            if (d != null)
                mBarcodeImageView.setImageDrawable(d);

            // Barcode text
            mBarcodeTextView.setText(mCoupon.code);
        } else {
            mCurlViewPageOpenLine2.setText(mCoupon.code);
        }
    }

    protected void useCoupon() {
        // On failure, the view returns to page 0 and turning is unlocked, undoing the lock set in
        // onPageTurned so the user can turn the page again.
        mCouponController.useCoupon(mCoupon.id, new CouponController.UseCouponListener() {
            @Override
            public void onFailed(String errorString) {
                Toast.makeText(CouponDetailActivity.this, errorString, Toast.LENGTH_LONG).show();
                mCurlView.setCurrentPage(0);
                mCurlView.enableTurning();
            }

            @Override
            public void onCompleted(CouponModel coupon) {
                onCouponUsed(coupon);
            }
        });
    }

    protected void onCouponUsed(CouponModel coupon) {
        // The response supplies the code, its type and the number of seconds it stays valid;
        // copying these into mCoupon keeps them in saved state.
        mCoupon.code = coupon.code;
        mCoupon.codeType = coupon.codeType;
        mCoupon.codeRemainingTime = coupon.codeRemainingTime;

        mCurlViewPageOpenLine1.setVisibility(View.VISIBLE);
        mCurlViewPageOpenLine2.setVisibility(View.VISIBLE);
        mCurlViewPageOpenLine3.setVisibility(View.VISIBLE);

        // The countdown is measured from this local moment with the device clock.
        mOpenTime = System.currentTimeMillis();

        boolean favorite = CouponController.isFavorite(this, mCoupon.id);
        // A used coupon is dropped from favourites locally and through the controller; both
        // listener callbacks are empty, so the result of that request has no effect here.
        if(favorite) {
            CouponController.removeFromFavorites(this, mCoupon.id);
            mCouponController.removeFavourite(new CouponController.DeleteFavouriteListener() {
                @Override
                public void onFailed(String errorString) {
                }

                @Override
                public void onCompleted(ArrayList<String> favourites) {}
            }, mCoupon.id);
        }

        bindBarcode();

        startCountdownUpdate();

    }

    protected void startCountdownUpdate() {
        // new Handler() binds to the looper of the calling thread, so the runnable runs on the UI
        // thread that updates the text views.
        mCountdownHandler = new Handler();
        // The runnable reposts itself every 300 ms until onPause removes it or updateRemainingTime
        // finishes the activity.
        mCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Update the UI
                updateRemainingTime();

                // Redo after 300 ms
                mCountdownHandler.postDelayed(mCountdownRunnable, 300);
            }
        };

        // Do first run after 0 ms
        mCountdownHandler.post(mCountdownRunnable);
    }

    protected void updateFavoriteIcon(boolean favorite) {
        mFavoriteButton.setImageResource(favorite ? R.drawable.ic_coupon_fav_selected : R.drawable.ic_coupon_fav_unselected);
    }

    // Called each time the user clicks the Fav button
    protected void onFavoriteClicked() {
        if (Account.isLoggedIn(this)) {
            boolean favorite = CouponController.isFavorite(this, mCoupon.id);

            // The icon flips before the request returns and is put back in onFailed, so the button
            // shows the intended state at once and reverts if the request fails.
            if(!favorite) {
                // Add to Favorites
                updateFavoriteIcon(true);
                mCouponController.addFavourite(new CouponController.AddFavouriteListener() {
                    @Override
                    public void onFailed(String errorString) {
                        Toast.makeText(CouponDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
                        updateFavoriteIcon(false);
                    }

                    @Override
                    public void onCompleted(ArrayList<String> favourites) {
                        updateFavoriteIcon(true);

                        Snackbar snackbar = Snackbar.make(mScrollView, R.string.la_coupon_detail_snackbar_added, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                }, mCoupon.id);
            } else {
                // Remove from Favorites
                updateFavoriteIcon(false);
                mCouponController.removeFavourite(new CouponController.DeleteFavouriteListener() {
                    @Override
                    public void onFailed(String errorString) {
                        Toast.makeText(CouponDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
                        updateFavoriteIcon(true);
                    }

                    @Override
                    public void onCompleted(ArrayList<String> favourites) {
                        Snackbar snackbar = Snackbar.make(mScrollView, R.string.la_coupon_detail_snackbar_removed, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                }, mCoupon.id);
            }
        } else {
            onFavoriteClickedNotLoggedIn();
        }
    }

    protected void onFavoriteClickedNotLoggedIn() {
        // The object returned by LinkingFactory.getDialog is cast, so the factory must hand back a
        // CustomDialog.
        final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(CouponDetailActivity.this, new CustomDialog());

        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(CouponDetailActivity.this, RegisterActivity.class);
                startActivity(LinkingFactory.getIntent(CouponDetailActivity.this, intent));
                dialog.dismiss();
            }
        });

        dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        });

        // Back press can dismiss the dialog as well as the cancel button.
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.la_coupon_list_dialog_login_message));
        dialog.setOkButton(getString(R.string.la_coupon_list_dialog_login_ok));
        dialog.setCancelButton(getString(R.string.la_coupon_list_dialog_login_cancel));

        dialog.show(getSupportFragmentManager(), "dialog");
    }

    private void updateRemainingTime() {
        long currentTime = System.currentTimeMillis();

        long duration = currentTime - mOpenTime;
        // toSeconds truncates, so a partial second does not count as elapsed.
        long durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);

        // For example, codeRemainingTime 300 with 125900 ms since opening gives durationInSeconds
        // 125 and 175 remaining, shown as 2 minutes and 55 seconds. The max clamps an overdue tick
        // to 0 so negative time is never shown.
        int totalRemainingSeconds = mCoupon.codeRemainingTime - (int)durationInSeconds;
        totalRemainingSeconds = Math.max(0, totalRemainingSeconds);

        int remainingMinutes = totalRemainingSeconds / 60;
        int remainingSeconds = totalRemainingSeconds % 60;

        mCurlViewPageOpenLine1.setText(getString(R.string.la_coupon_detail_curl_page_2_line_1, remainingMinutes, remainingSeconds));

        // Resetting mOpenTime before finishing keeps the open time out of any saved state, and the
        // screen closes once the code has run out.
        if(totalRemainingSeconds <= 0) {
            mOpenTime = -1;

            finish();
        }
    }
}
