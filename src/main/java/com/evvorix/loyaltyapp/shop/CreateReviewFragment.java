/*
 * Builds a screen where the user writes a product review, with a star rating, a title and a body,
 * and posts it through a ReviewController in two steps. The product id comes from saved state or
 * the host activity's intent. Subclasses may set style fields before the view exists; onCreateView
 * then applies them. The place menu action checks the input, disables the form, and creates the
 * review. Once the review completes, its rating is posted, and success closes the activity.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

public class CreateReviewFragment extends BaseFragment {
    private static final String TAG = "CreateReviewFragment";

    /**
     * Shown only while a request is running; onResume also uses its visibility to tell that a
     * request was cut off.
     */
    protected ProgressBar mProgressBar;
    /**
     * The container whose children are disabled while a request runs and enabled again on every
     * failure or completion path.
     */
    protected LinearLayout mContentView;

    protected String mProductId;

    protected TextView mRatingLabel;
    protected RatingBar mRating;
    protected EditText mTitle;
    protected EditText mContent;

    /**
     * Read only in onCreateView, so setBackgroundResource must run before the view is created to
     * have any effect.
     */
    protected Integer mBackgroundResource;

    /**
     * A null style field leaves the layout's own look; style() applies only the fields that have
     * been set.
     */
    protected Integer mRatingColor;
    protected Typeface mRatingTypeface;
    protected Integer mRatingFontSize;

    protected Integer mTitleInputColor;
    protected Integer mTitleInputFontSize;
    protected Typeface mTitleInputTypeface;
    protected Integer mTitleInputBackgroundResource;

    protected Integer mContentInputColor;
    protected Integer mContentInputFontSize;
    protected Typeface mContentInputTypeface;
    protected Integer mContentInputBackgroundResource;

    /**
     * Created afresh in each onCreateView and stopped in onPause.
     */
    ReviewController mReviewController;

    /**
     * Holds the review returned by the first step. While it is set, placing again posts only a
     * rating against its id and creates no second review.
     */
    protected ReviewModel mCreatedReview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_review_fragment, null);
        setHasOptionsMenu(true);

        // Saved state wins over the intent, and onSaveInstanceState writes the id back, so it
        // survives recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("productId")) {
            mProductId = savedInstanceState.getString("productId");
        } else {
            Intent intent = getActivity().getIntent();
            mProductId = intent.getStringExtra("productId");
        }

        // A missing id is only logged; the form still builds, and a null id is passed on to the
        // controller when placing.
        if (mProductId == null) {
            Log.e(TAG, "no productId set");
        }

        mContentView = (LinearLayout) view.findViewById(R.id.la_create_review_content_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_create_review_progressbar);
        mRatingLabel = (TextView) view.findViewById(R.id.la_create_review_rate);
        mRating = (RatingBar) view.findViewById(R.id.la_create_review_rating);
        mTitle = (EditText) view.findViewById(R.id.la_create_review_title);
        mContent = (EditText) view.findViewById(R.id.la_create_review_content);

        mReviewController = new ReviewController(getActivity());

        mProgressBar.setVisibility(View.INVISIBLE);

        if(mBackgroundResource != null) {
            view.setBackgroundResource(mBackgroundResource);
        }

        // Runs after the views are looked up, because style() dereferences them.
        style();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.createGAScreenView(getActivity(), R.string.ga_shop_review_create);

        // A review or rating cut off by onPause gets no answer, so input comes back for another
        // try.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mReviewController.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("productId", mProductId);
    }

    /**
     * The style setters call getResources(), so they need the fragment attached. Their values show
     * only if set before onCreateView calls this.
     */
    protected void style() {
        if (mRatingColor != null) {
            mRatingLabel.setTextColor(mRatingColor);
        }

        if (mRatingTypeface != null) {
            mRatingLabel.setTypeface(mRatingTypeface);
        }

        if (mRatingFontSize != null) {
            mRatingLabel.setTextSize(mRatingFontSize);
        }

        if (mTitleInputColor != null) {
            mTitle.setTextColor(mTitleInputColor);
        }

        if (mTitleInputTypeface != null) {
            mTitle.setTypeface(mTitleInputTypeface);
        }

        if(mTitleInputFontSize != null) {
            mTitle.setTextSize(mTitleInputFontSize);
        }

        if (mTitleInputBackgroundResource != null) {
            mTitle.setBackgroundResource(mTitleInputBackgroundResource);
        }

        if (mContentInputColor != null) {
            mContent.setTextColor(mContentInputColor);
        }

        if (mContentInputTypeface != null) {
            mContent.setTypeface(mContentInputTypeface);
        }

        if(mContentInputFontSize != null) {
            mContent.setTextSize(mContentInputFontSize);
        }

        if (mContentInputBackgroundResource != null) {
            mContent.setBackgroundResource(mContentInputBackgroundResource);
        }
    }

    /**
     * Runs the checks in order. Only the first failing check takes focus and sets the message, but
     * every failing check still clears success. Example: a zero rating and a two-letter title
     * focus the rating bar and show the no-rating message.
     */
    protected Boolean validateRating() {
        Boolean success = true;
        Boolean focusOnInput = false;
        Integer errorMsg = null;

        // The bar returns a float, and 0 means no star is selected.
        if (mRating.getRating() == 0){
            if(!focusOnInput) {
                mRating.requestFocus();
                focusOnInput = true;
            }
            if (errorMsg == null) {
                errorMsg = R.string.la_error_review_no_rating;
            }
            success = false;
            focusOnInput = true;
        }

        if (mTitle.getText().toString().length() == 0) {
            if(!focusOnInput) {
                mTitle.requestFocus();
                focusOnInput = true;
            }
            if (errorMsg == null) {
                errorMsg = R.string.la_shop_review_no_title;
            }
            success = false;
            focusOnInput = true;
        }

        // An empty title also fails this check, but the no-title message set above is kept. A
        // three-letter title gets the too-short message. Length is counted untrimmed, so four
        // spaces pass.
        if (mTitle.getText().toString().length() < 4) {
            if(!focusOnInput) {
                mTitle.requestFocus();
                focusOnInput = true;
            }
            if (errorMsg == null) {
                errorMsg = R.string.la_shop_review_title_to_short;
            }
            success = false;
            focusOnInput = true;
        }

        if (mContent.getText().toString().length() == 0) {
            if(!focusOnInput) {
                mContent.requestFocus();
                focusOnInput = true;
            }
            if (errorMsg == null) {
                errorMsg = R.string.la_shop_review_no_content;
            }
            success = false;
            focusOnInput = true;
        }

        // Bodies of 0 to 9 characters fail here; an empty body keeps the no-content message.
        if (mContent.getText().toString().length() < 10) {
            if(!focusOnInput) {
                mContent.requestFocus();
                focusOnInput = true;
            }
            if (errorMsg == null) {
                errorMsg = R.string.la_shop_review_content_to_short;
            }
            success = false;
            focusOnInput = true;
        }

        if (!success) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    // On dismissal, the soft keyboard is asked to show so the focused field can be
                    // corrected.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            });
            dialog.setMessage(getResources().getString(errorMsg));
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            // The caller disabled the form before validating, so a failed check must enable it
            // again here.
            Utils.disableUserInteraction(mContentView, false);
        }

        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The form is locked before validation. On success it stays locked until a listener
        // answers; on failure validateRating unlocks it.
        if (item.getItemId() == R.id.la_shop_review_place) {
            Utils.disableUserInteraction(mContentView, true);
            if (validateRating()) {
                mProgressBar.setVisibility(View.VISIBLE);
                ReviewModel review = new ReviewModel();
                review.title = mTitle.getText().toString();
                review.content = mContent.getText().toString();

                ReviewRating rating = new ReviewRating();
                // The float star value is truncated, so 3.5 stars is sent as 3.
                rating.percentage = (int)mRating.getRating();
                review.rating = rating;

                // After a rating failure the review already exists, so only the rating is posted
                // again and the review built above is not sent.
                if (mCreatedReview != null) {
                    // The bar is read again at send time, so a rating changed after the failure is
                    // the one posted.
                    mReviewController.createRating(mCreatedReview.id, (int)mRating.getRating(), "product", mProductId, new RatingResponseListener());
                } else {
                    mReviewController.createReview(review, "product", mProductId, new ReviewResponseListener());
                }
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void setBackgroundResource(int resource) {
        mBackgroundResource = resource;
    }

    protected void setRatingStyle(int color, Typeface typeface, int fontSize) {
        mRatingColor = getResources().getColor(color);
        mRatingTypeface = typeface;
        mRatingFontSize = fontSize;
    }

    protected void setTitleStyle(int color, Typeface typeface, int fontSize) {
        mTitleInputColor = getResources().getColor(color);
        mTitleInputTypeface = typeface;
        mTitleInputFontSize = fontSize;
    }

    protected void setContentStyle(int color, Typeface typeface, int fontSize) {
        mContentInputColor = getResources().getColor(color);
        mContentInputTypeface = typeface;
        mContentInputFontSize = fontSize;
    }

    /**
     * Handles the first step. A failure ends the request and shows the controller's text. Success
     * chains the rating step while the progress bar stays visible.
     */
    protected class ReviewResponseListener implements ReviewController.CreateReviewListener {

        @Override
        public void onFailed(String description) {
            // Hiding the bar and unlocking the form lets the user change the input and place again
            // from the menu.
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(description);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(ReviewModel review) {
            // Stored before the rating is sent, so if the rating step fails, a retry skips
            // straight to the rating.
            mCreatedReview = review;
            // Uses the id the server returned and the bar's current value, read when this callback
            // runs.
            mReviewController.createRating(review.id, (int)mRating.getRating(), "product", mProductId, new RatingResponseListener());
        }
    }

    /**
     * Handles the second step. Success ends the screen; failure keeps mCreatedReview so a retry
     * posts only the rating.
     */
    protected class RatingResponseListener implements ReviewController.CreateRatingListener {

        @Override
        public void onFailed(String description) {
            // The review step has already completed by this point. A retry from the menu only
            // posts the rating again.
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(description);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(ReviewRating rating) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);
            // Closing the host activity ends the flow only after both the review and its rating
            // have completed.
            getActivity().finish();
        }
    }
}
