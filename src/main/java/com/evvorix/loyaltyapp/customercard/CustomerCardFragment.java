/*
 * Shows the user's loyalty card. The card is a barcode drawn from a card number and type, with
 * either the member's first name and points or a panel offering sign-up and login. Each onResume
 * hides the content behind a progress bar and picks one source for the card: a server fetch when
 * logged in, the stored card when logged out and one exists, or an anonymous fetch otherwise. The
 * logged-in path then loads the savings account and the favourite coupons in turn, and setupFields
 * reveals the content however those loads end. The controllers made along the way are kept in
 * fields so onStop can stop them.
 */
package com.evvorix.loyaltyapp.customercard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.barcode.ZXing;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.CouponController;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.loyaltyapp.person.SavingsAccountModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CustomerCardFragment extends BaseFragment {
    private static final String TAG = CustomerCardFragment.class.getSimpleName();

    /**
     * Replaced on every onResume. The other three controllers are made only on the paths that need
     * them, so any of them may still be null when onStop runs.
     */
    protected CustomerCardController mCustomerCardController;
    protected PersonModel mPerson;
    protected PersonController mPersonController;
    protected SavingsAccountController mSavingsController;
    protected CouponController mCouponController;
    protected ZXing mZXing;

    /**
     * Card number and barcode type, filled by a listener or from the stored card and read by
     * setupFields; both stay null until one of those runs.
     */
    protected String mBarcode;
    protected String mBarcodeType;

    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;
    protected LinearLayout mNoAccountView;
    protected TextView mHeaderTextView;
    protected TextView mHeaderInfoTextView;
    protected TextView mActivationHeaderTextView;
    protected TextView mActivationInfoTextView;
    protected Button mActivationButton;
    protected Button mLoginButton;
    protected ImageView mBarcodeImageView;
    protected TextView mBarcodeTextView;

    protected LinearLayout mAccountView;
    protected TextView mNameTextView;
    protected TextView mPointsTextView;
    protected TextView mPointsSuffixTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customercard_fragment, container, false);
        mContentView = (LinearLayout) view.findViewById(R.id.la_customercard_contentview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_customercard_progressbar);
        mBarcodeImageView = (ImageView) view.findViewById(R.id.la_customercard_barcode_image);
        mBarcodeTextView = (TextView) view.findViewById(R.id.la_customercard_barcode_text);
        mNoAccountView = (LinearLayout) view.findViewById(R.id.la_customercard_no_account_view);
        mHeaderTextView = (TextView) view.findViewById(R.id.la_customercard_header);
        mHeaderInfoTextView = (TextView) view.findViewById(R.id.la_customercard_info);
        mActivationHeaderTextView = (TextView) view.findViewById(R.id.la_customercard_activation_header);
        mActivationInfoTextView = (TextView) view.findViewById(R.id.la_customercard_activation_info);
        mActivationButton = (Button) view.findViewById(R.id.la_customercard_activation_button);
        mLoginButton = (Button) view.findViewById(R.id.la_customercard_login_button);
        mAccountView = (LinearLayout) view.findViewById(R.id.la_customercard_account_view);
        mNameTextView = (TextView) view.findViewById(R.id.la_customercard_name);
        mPointsTextView = (TextView) view.findViewById(R.id.la_customercard_points);
        mPointsSuffixTextView = (TextView) view.findViewById(R.id.la_customercard_points_suffix);

        mActivationButton.setOnClickListener(new OnActivateClickListener());
        mLoginButton.setOnClickListener(new OnLoginClickListener());

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPersonController != null) {
            mPersonController.stop();
        }
        if (mCustomerCardController != null) {
            mCustomerCardController.stop();
        }
        if (mSavingsController != null) {
            mSavingsController.stop();
        }
        if (mCouponController != null) {
            mCouponController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The content stays hidden until setupFields runs; on a path that never reaches it, only
        // the progress bar or an error dialog is seen.
        mContentView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        // A fresh controller is made on each resume, after onStop has stopped the previous one.
        mCustomerCardController = new CustomerCardController(getActivity());
        if (Account.isLoggedIn(getActivity())) {
            // The answer goes through CustomerCardListener, which chains the savings and coupon
            // loads before anything is shown.
            mCustomerCardController.getCustomerCard(new CustomerCardListener());
        } else {
            // Logged out with a stored card: no request is made, and the fields appear at once.
            if (CustomerCardController.hasCustomerCard(getActivity())) {
                mBarcode = CustomerCardController.getCustomerCard(getActivity());
                mBarcodeType = CustomerCardController.getCustomerCardType(getActivity());
                setupFields();
            } else {
                mCustomerCardController.getAnonymousCustomerCard(new AnonymousCustomerCardListener());
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only on the change to visible, so a new screen view is logged under the
        // customer-card string each time the user returns to this page.
        if(isVisibleToUser){
            Utils.createGAScreenView(getContext(), R.string.ga_customer_card);
        }
    }


    protected void setupFields() {
        mProgressBar.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        mZXing = new ZXing();
        // The barcode is drawn at 400 by 200 from the current type and number. setupFields can run
        // twice on one resume (see CustomerCardListener), and each run builds a fresh ZXing and
        // image.
        Drawable barcode = mZXing.generateBarcode(getActivity(), mBarcodeType, mBarcode, 400, 200);
        mBarcodeImageView.setBackgroundDrawable(barcode);
        mBarcodeTextView.setText(mBarcode);

        // Login state is read again here instead of being carried over from onResume, and it
        // decides which of the two panels is visible.
        if (Account.isLoggedIn(getActivity())) {
            mAccountView.setVisibility(View.VISIBLE);
            mNoAccountView.setVisibility(View.GONE);

            // The person is taken from what the controller has already loaded, with no request
            // made; a null result leaves the name blank.
            mPersonController = new PersonController(getActivity());
            mPerson = mPersonController.getLoadedPerson();
            // Points are held as a whole count and shown divided by 100, so 12345 becomes 123.45
            // before Utils.getPointsFormatter formats it.
            int points = MenuCountItemHelper.getCount(getActivity(), MenuCountItemHelper.POINTS);
            NumberFormat pointsFormatter = Utils.getPointsFormatter();
            String pointsFormatted = pointsFormatter.format((float) points * 0.01f);

            mNameTextView.setText(mPerson == null ? "" : mPerson.firstName);
            mPointsTextView.setText(pointsFormatted);
        } else {
            mAccountView.setVisibility(View.GONE);
            mNoAccountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Either savings outcome continues to the coupon load, so a savings failure never blocks the
     * card. onModuleNotActive logs the error and then also continues to the coupon load.
     */
    protected void loadSavingsAccount() {
        mSavingsController = new SavingsAccountController(getContext());
        mSavingsController.getSavingsAccount(new SavingsAccountController.SavingsAccountListener() {
            @Override
            public void onModuleNotActive(String error) {
                Log.e(TAG, error);
                loadFavoriteCoupons();
            }

            @Override
            public void onFailed(String errorString) {
                loadFavoriteCoupons();
            }

            @Override
            public void onCompleted(SavingsAccountModel savingsAccount) {
                loadFavoriteCoupons();
            }
        });
    }

    /**
     * Last step of the logged-in chain: success and failure both end in setupFields, and the
     * coupon id list itself is not used here.
     */
    protected void loadFavoriteCoupons() {
        mCouponController = new CouponController(getContext());
        mCouponController.getFavouriteCoupons(new CouponController.GetFavouriteListener() {
            @Override
            public void onFailed(String errorString) {
                setupFields();
            }

            @Override
            public void onCompleted(ArrayList<String> couponIdList) {
                setupFields();
            }
        });
    }

    /**
     * Logged-in card results. Both outcomes go on to loadSavingsAccount, so the content appears
     * only after the savings and coupon loads have answered.
     */
    protected class CustomerCardListener implements CustomerCardController.CustomerCardControllerListener {
        @Override
        public void onLoadingFailed(String errorString) {
            mProgressBar.setVisibility(View.GONE);
            // The dialog's OK button only dismisses it; the card load is not retried.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorString);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            // With a stored card, the fields show right away from it, and setupFields runs a
            // second time when the chain started below finishes.
            if (CustomerCardController.hasCustomerCard(getActivity())) {
                mBarcode = CustomerCardController.getCustomerCard(getActivity());
                mBarcodeType = CustomerCardController.getCustomerCardType(getActivity());
                setupFields();
            }
            loadSavingsAccount();
        }

        @Override
        public void onLoadingCompleted(String barcode, String type) {
            mProgressBar.setVisibility(View.GONE);
            mBarcode = barcode;
            mBarcodeType = type;
            loadSavingsAccount();
        }
    }

    /**
     * Logged-out fetch results. This path skips the savings and coupon loads and shows the fields
     * as soon as the card arrives.
     */
    protected class AnonymousCustomerCardListener implements CustomerCardController.AnonymousCustomerCardControllerListener {
        @Override
        public void onLoadingFailed(String errorString) {
            // On failure nothing calls setupFields, so the content stays hidden and only the
            // dialog remains.
            mProgressBar.setVisibility(View.GONE);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorString);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onLoadingCompleted(String barcode, String type) {
            mProgressBar.setVisibility(View.GONE);
            mBarcode = barcode;
            mBarcodeType = type;
            setupFields();
        }
    }

    /**
     * Opens RegisterActivity with showSignUp set to true; OnLoginClickListener opens the same
     * activity without that extra.
     */
    protected class OnActivateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            // The returned intent replaces the local one, so the extra is put on whatever
            // LinkingFactory hands back.
            intent = LinkingFactory.getIntent(getActivity(), intent);
            intent.putExtra("showSignUp", true);
            startActivity(intent);
        }
    }

    protected class OnLoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            intent = LinkingFactory.getIntent(getActivity(), intent);
            startActivity(intent);
        }
    }
}
