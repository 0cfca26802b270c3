/*
 * Shows one saver book. onCreate takes the book, or just its id, from saved state or the launching
 * intent, and onResume either binds it at once or fetches it by id through SaverBookController,
 * whose listener then binds it. Binding works out two flags, expired and claimable, and hands them
 * to the stamp, count, expiration and button binders so that each part fades or hides in step. The
 * claim button sends logged-out users to registration; otherwise it requests the reward and offers
 * a dialog that can open a coupon reward through CouponController. The remove button deletes the
 * book, and onStop stops whichever controllers the fields hold.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.CouponController;
import com.evvorix.loyaltyapp.coupons.CouponDetailActivity;
import com.evvorix.loyaltyapp.coupons.CouponModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * <i>Detail view of a saverbook.</i>
 * </p>
 */
public class SaverBookDetailActivity extends BaseActivity {
    /**
     * Key for the book id, used both as an intent extra and as a saved-state key; the id alone is
     * enough, because onResume fetches the book when no model is present.
     */
    public static final String SAVER_BOOK_ID_TAG = "SaverBookIdTag"; // String
    /**
     * Key for the parcelable model; when a model arrives under this key, no network fetch happens.
     */
    public static final String SAVER_BOOK_TAG = "SaverBookTag"; // SaverBookModel
    private static final String TAG = SaverBookDetailActivity.class.getSimpleName();

    /**
     * After onCreate, at least one of these two is non-null, or the activity is finishing;
     * mSaverBook stays null until a fetch completes when only the id was supplied.
     */
    protected String mSaverBookId;
    protected SaverBookModel mSaverBook;
    protected TextView mTitleTextView;
    protected TextView mDescriptionTextView;
    protected RoundedImageView mThumbImageView;
    protected NetworkImageView mHeaderImage;
    protected ProgressBar mProgressBar;

    /**
     * Opacity given to views that count as no longer useful once the book has expired; it defaults
     * to 0.3 when the theme does not set the attribute at index 3.
     */
    protected float mExpiredAlpha;

    // Reference provided xml attributes
    static final int[] ATTRS = new int[]{
            R.attr.la_saver_book_detail_stamp_image_blank,
            R.attr.la_saver_book_detail_stamp_image_rewarded,
            R.attr.la_saver_book_detail_stamp_image_claimable,
            R.attr.la_saver_book_detail_expired_alpha,
    };
    /**
     * Drawable ids resolved from the ATTRS theme attributes; each falls back to R.color.debug_red
     * when the theme lacks the attribute.
     */
    protected int mStampBlankResource;
    protected int mStampRewardedResource;
    protected int mStampClaimableResource;
    // End of reference

    protected SaverBookController mSaverBookController;
    /**
     * Kept in a field so that onStop can stop a coupon fetch that is still pending.
     */
    protected CouponController mCouponController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain values of provided xml attributes which have a reference to a resource
        TypedArray ta = obtainStyledAttributes(ATTRS);
        // Indexes 0 to 3 follow the order of the ATTRS array, so reordering ATTRS means changing
        // these indexes too.
        mStampBlankResource = ta.getResourceId(0, R.color.debug_red);
        mStampRewardedResource = ta.getResourceId(1, R.color.debug_red);
        mStampClaimableResource = ta.getResourceId(2, R.color.debug_red);
        mExpiredAlpha = ta.getFloat(3, 0.3f);
        // Only plain ints and a float are kept, so the TypedArray can be recycled straight away.
        ta.recycle();

        // Fetch the saverbook
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVER_BOOK_ID_TAG)) {
            // Saved state wins over the intent. Because onSaveInstanceState always writes both
            // keys, a restored bundle holds them even when their values are null, and the intent
            // is then not consulted.
            mSaverBookId = savedInstanceState.getString(SAVER_BOOK_ID_TAG);
        } else if(getIntent().hasExtra(SAVER_BOOK_ID_TAG)) {
            mSaverBookId = getIntent().getStringExtra(SAVER_BOOK_ID_TAG);
        }
        // A restored null model leaves mSaverBook null, which sends onResume down the fetch-by-id
        // path.
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVER_BOOK_TAG)) {
            mSaverBook = savedInstanceState.getParcelable(SAVER_BOOK_TAG);
        } else {
            // Obtain the saverbook from the calling activity's intent
            mSaverBook = getIntent().getParcelableExtra(SAVER_BOOK_TAG);
        }

        // finish() only schedules the close; execution carries on into the layout and view setup
        // below.
        if(mSaverBookId == null && mSaverBook == null) {
            Log.e(TAG, "no saverbook set");
            // Can't do without a saverbook
            finish();
        }

        setContentView(R.layout.saver_book_detail_activity);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above, which is why it is used
        // here without a null check.
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);

        // Obtain views
        mProgressBar = (ProgressBar) findViewById(R.id.la_saver_book_detail_progress_bar);
        mHeaderImage = (NetworkImageView) findViewById(R.id.la_saver_book_detail_header_image);
        // The header stays hidden until bindSaverBook has a model and makes it visible.
        mHeaderImage.setVisibility(View.GONE);
        mThumbImageView = (RoundedImageView) findViewById(R.id.la_saver_book_detail_thumb_image);
        mTitleTextView = (TextView) findViewById(R.id.la_saver_book_detail_title);
        mDescriptionTextView = (TextView) findViewById(R.id.la_saver_book_detail_description);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Controllers exist only after a fetch, claim or remove has started, hence the null
        // checks.
        if(mSaverBookController != null) {
            mSaverBookController.stop();
        }
        if(mCouponController != null) {
            mCouponController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once a fetch has stored its result in mSaverBook, later resumes take this branch and
        // bind without fetching again; a failed fetch leaves it null, so the next resume retries.
        if(mSaverBook != null) {
            bindSaverBook();
        } else {
            mSaverBookController = new SaverBookController(this);
            mSaverBookController.getSaverBook(new GetSaverBookListener(), mSaverBookId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both are saved so that a fetched model survives recreation without being fetched again.
        outState.putParcelable(SAVER_BOOK_TAG, mSaverBook);
        outState.putString(SAVER_BOOK_ID_TAG, mSaverBookId);
    }

    /**
     * Requires mSaverBook to be non-null; it is called from onResume and from the fetch listener,
     * and it can run more than once.
     */
    protected void bindSaverBook() {
        // Fire a GA screen view.
        Utils.createGAScreenView(this, R.string.ga_saver_book_detail_,
                Utils.makeGALabel(mSaverBook.title));

        // Hide the progress bar
        mProgressBar.setVisibility(View.INVISIBLE);
        // Fill the views with the specified stuff
        mHeaderImage.setImageUrl(mSaverBook.imageUrl, RequestManager.getImageLoader(this));
        mHeaderImage.setVisibility(View.VISIBLE);
        mThumbImageView.setImageUrl(mSaverBook.thumbImageUrl, RequestManager.getImageLoader(this));
        mTitleTextView.setText(mSaverBook.title);
        mDescriptionTextView.setText(mSaverBook.description);

        // Check if saverbook is expired
        boolean saverBookExpired = false;
        // A null expiration means the book never expires. For example, an expiration of yesterday
        // is before now, so the book counts as expired.
        if(mSaverBook.expiration != null && mSaverBook.expiration.before(new Date())) {
            saverBookExpired = true;
        }
        // Check if the saverbook can be claimed
        boolean canClaim = false;
        // Only an exact match counts: 5 of 5 can be claimed, while 4 of 5 or 6 of 5 cannot.
        if(mSaverBook.rewardedStamps == mSaverBook.stampsNeeded) {
            canClaim = true;
        }

        // If the saverbook is expired it is shown faded
        if(saverBookExpired) {
            // Only these three views are faded here; the stamps and the count apply their own
            // fading rules.
            mTitleTextView.setAlpha(mExpiredAlpha);
            mDescriptionTextView.setAlpha(mExpiredAlpha);
            mThumbImageView.setAlpha(mExpiredAlpha);
        }

        // Each binder works from the two flags alone, so their order does not matter.
        bindStamps(saverBookExpired, canClaim);

        bindStampsCountTextView(saverBookExpired);

        bindExpiration(saverBookExpired, canClaim);

        bindButtons(saverBookExpired, canClaim);
    }

    protected void bindStamps(boolean saverBookExpired, boolean canClaim) {
        // Bind the stamps
        LinearLayout stampsView = (LinearLayout) findViewById(R.id.la_saver_book_detail_stamps_view);
        // Remove stamps of an earlier bind
        stampsView.removeAllViews();
        // One stamp view per needed stamp; a stampsNeeded of zero or less leaves the row empty.
        for (int i = 0; i < mSaverBook.stampsNeeded; i++) {
            // Inflate the stamp and add it to the list
            ImageView stamp = (ImageView) LayoutInflater.from(this)
                    .inflate(R.layout.saverbook_item_stamp, stampsView, false);

            // If the saverbook is expired and the stamps cannot be claimed the saverbook and
            //   stamps are no longer useful
            if(saverBookExpired && !canClaim) {
                // Stamps on an expired book that can still be claimed keep full opacity, because
                // the claim is still possible.
                stamp.setAlpha(mExpiredAlpha);
            }

            // Set the right stamp image
            if(canClaim) {
                // A claimable book shows every stamp as claimable. Otherwise the first
                // rewardedStamps stamps show as rewarded: with 5 needed and 2 rewarded, indexes 0
                // and 1 are rewarded and 2 to 4 are blank.
                stamp.setImageResource(mStampClaimableResource);
            } else if (i < mSaverBook.rewardedStamps) {
                stamp.setImageResource(mStampRewardedResource);
            } else {
                stamp.setImageResource(mStampBlankResource);
            }

            // The stamp was inflated with attachToRoot false so it takes its layout params from
            // stampsView; it is added here explicitly.
            stampsView.addView(stamp);
        }
    }

    protected void bindButtons(boolean saverBookExpired, boolean canClaim) {
        Button claimButton = (Button) findViewById(R.id.la_saver_book_detail_claim);
        // Both buttons are hidden first so a repeat bind starts from a known state.
        claimButton.setVisibility(View.GONE);
        Button removeButton = (Button) findViewById(R.id.la_saver_book_detail_remove);
        removeButton.setVisibility(View.GONE);

        // Expired and claimable shows claim; expired and not claimable shows remove; active and
        // claimable shows claim; active and not claimable shows neither.
        if(saverBookExpired) {
            if(canClaim) {
                claimButton.setVisibility(View.VISIBLE);
                claimButton.setOnClickListener(new OnClickClaimListener());
            } else {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new OnClickRemoveListener());
            }
        } else {
            if(canClaim) {
                claimButton.setVisibility(View.VISIBLE);
                claimButton.setOnClickListener(new OnClickClaimListener());
            }
        }
    }

    protected void bindStampsCountTextView(boolean saverBookExpired) {
        TextView stampsCount = (TextView) findViewById(R.id.la_saver_book_detail_stamps_count);
        // Renders as "rewarded/needed", for example "3/10". The count fades whenever the book has
        // expired, even if it can still be claimed, unlike the stamps.
        stampsCount.setText(String.format("%d/%d", mSaverBook.rewardedStamps, mSaverBook.stampsNeeded));

        if(saverBookExpired) {
            stampsCount.setAlpha(mExpiredAlpha);
        }
    }

    protected void bindExpiration(boolean saverBookExpired, boolean canClaim) {
        TextView expirationTextView = (TextView) findViewById(R.id.la_saver_book_detail_expiration_text);
        // A claimable book hides the date whether or not it has expired.
        if(canClaim) {
            // Date is not useful
            expirationTextView.setVisibility(View.GONE);
        } else if(saverBookExpired) {
            // Saverbook is expired
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // Here expiration is non-null, because saverBookExpired can only be true when it is
            // set; this branch uses the numeric dd-MM-yyyy format.
            expirationTextView.setText(String.format(getString(R.string.la_saver_book_expired_on),
                    df.format(mSaverBook.expiration)));
        } else if(mSaverBook.expiration == null) {
            // Saverbook has no expiration date
            expirationTextView.setVisibility(View.GONE);
        } else {
            // A non-empty result switches to the warning text, which carries both the days string
            // and the long date; an empty result gives the plain valid-till text.
            String expirationDateDays = DateUtils.expirationDateDays(mSaverBook.expiration, this);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            String date = sdf.format(mSaverBook.expiration);

            if(expirationDateDays.length() != 0) {
                expirationTextView.setText(getString(R.string.la_saver_book_detail_valid_till_warning,
                        expirationDateDays, date));
            } else {
                expirationTextView.setVisibility(View.VISIBLE);
                expirationTextView.setText(getString(R.string.la_saver_book_detail_valid_till, date));
            }
        }
    }

    protected void openReward(String rewardType, String rewardId) {
        // Only "coupon" rewards are opened; any other type is just logged, and OnRewardListener
        // finishes the screen itself for those types.
        if(rewardType.equals("coupon")) {
            mCouponController = new CouponController(this);
            // Fetches the coupon. Failure shows a toast and closes this screen; success opens
            // CouponDetailActivity with the coupon and closes this screen.
            mCouponController.getCoupon(rewardId, new CouponController.GetCouponListener() {
                        @Override
                        public void onFailed(String errorString) {
                            Toast.makeText(
                                    SaverBookDetailActivity.this,
                                    errorString,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            SaverBookDetailActivity.this.finish();
                        }

                        @Override
                        public void onCompleted(CouponModel coupon) {
                            Intent intent = new Intent(SaverBookDetailActivity.this,
                                    CouponDetailActivity.class);
                            intent.putExtra("coupon", coupon);
                            SaverBookDetailActivity.this.startActivity(
                                    LinkingFactory.getIntent(
                                            SaverBookDetailActivity.this, intent));
                            SaverBookDetailActivity.this.finish();
                        }
                    }
            );
        } else {
            Log.d(TAG, "unknown reward type: " + rewardType);
        }
    }

    protected class OnClickClaimListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Logged-out users are sent to registration and no claim is attempted.
            if(!Account.isLoggedIn(SaverBookDetailActivity.this)) {
                // Open the registration activity
                Intent i = new Intent(SaverBookDetailActivity.this, RegisterActivity.class);
                SaverBookDetailActivity.this.startActivity(
                        LinkingFactory.getIntent(SaverBookDetailActivity.this, i)
                );
            } else {
                // Else try to claim
                mSaverBookController = new SaverBookController(SaverBookDetailActivity.this);
                mSaverBookController.reward(new OnRewardListener(), mSaverBook.id);
            }

        }
    }

    protected class OnClickRemoveListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Deleting closes the screen on success; on failure it shows a toast and stays open.
            mSaverBookController = new SaverBookController(SaverBookDetailActivity.this);
            mSaverBookController.deleteSaverBook(new SaverBookController.DeleteListener() {
                @Override
                public void onSuccess() {
                    SaverBookDetailActivity.this.finish();
                }

                @Override
                public void onFailed(String errorString) {
                    // Show an error message
                    Toast.makeText(
                            SaverBookDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
                }
            }, mSaverBook.id);
        }
    }

    protected class OnRewardListener implements SaverBookController.RewardListener {
        @Override
        public void onSuccess(final String rewardType, final String rewardId) {
            // Runs after a successful claim and asks whether to go to the reward; either button
            // closes this screen.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(
                    SaverBookDetailActivity.this, new CustomDialog());
            dialog.setCancelButton(getString(R.string.la_saver_book_dialog_goto_reward_cancel));
            dialog.setOkButton(getString(R.string.la_saver_book_dialog_goto_reward_ok));
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    openReward(rewardType, rewardId);
                    dialog.dismiss();
                    // Destroy the activity because it's no longer necessary. A coupon reward
                    // finishes it once the coupon fetch has ended.
                    if(!rewardType.equals("coupon")) {
                        SaverBookDetailActivity.this.finish();
                    }
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    // Destroy the activity because it's no longer necessary
                    SaverBookDetailActivity.this.finish();
                }
            });
            dialog.setMessage(getString(R.string.la_saver_book_dialog_goto_reward_message));
            dialog.setTitle(getString(R.string.la_saver_book_dialog_goto_reward_title));
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onFailed(String errorString) {
            // A failed claim leaves the screen and the claim button in place, so the user can try
            // again.
            Toast.makeText(
                    SaverBookDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
        }
    }

    protected class GetSaverBookListener implements SaverBookController.GetSaverBookControllerListener {
        @Override
        public void onLoadingFailed(String errorString) {
            // Hide the progress bar as there is no use for it anymore
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingCompleted(SaverBookModel saverBook) {
            // Storing the model means later resumes and saved state reuse it instead of fetching
            // it again.
            mSaverBook = saverBook;
            bindSaverBook();
        }
    }
}
