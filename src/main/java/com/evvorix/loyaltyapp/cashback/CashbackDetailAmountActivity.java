package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

public class CashbackDetailAmountActivity extends BaseActivity {

    public static String TAG = CashbackDetailAmountActivity.class.getSimpleName();

    // Key for the cashback variable in the bundle
    public static String CASHBACK_TAG = "cashback";

    // Key for the cashback code variable in the bundle
    public static String CASHBACK_CODE_TAG = "cashbackCode";

    // we show an image at the top
    protected NetworkImageView mImageView;

    protected CashbackController mCashbackController;

    // Model objects in the screen
    protected CashbackModel mCashback;
    protected String mCashbackCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cashback_detail_amount_activity);

        // If there is a saved instance state, then we can use that to get the object
        if (savedInstanceState != null && savedInstanceState.containsKey(CASHBACK_TAG) && savedInstanceState.containsKey(CASHBACK_CODE_TAG)) {
            mCashback = savedInstanceState.getParcelable(CASHBACK_TAG);
            mCashbackCode = savedInstanceState.getString(CASHBACK_CODE_TAG);
        }

        // If the intent contains the model objects then we take them from here
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(CASHBACK_TAG) && getIntent().getExtras().containsKey(CASHBACK_CODE_TAG)) {
            // Checked after saved state, so intent extras win when both exist. The launching
            // intent is still present after recreation.
            mCashback = getIntent().getParcelableExtra(CASHBACK_TAG);
            mCashbackCode = getIntent().getStringExtra(CASHBACK_CODE_TAG);
        }

        // We have the controllers
        mCashbackController = new CashbackController(this);

        // We can update the toolbar so that it shows the title
        updateActionBar();

        mImageView = (NetworkImageView) findViewById(R.id.la_cashback_detail_activity_image);
        // mCashback must have come from the intent or saved state, since it is used here without a
        // null check.
        mImageView.setImageUrl(mCashback.getActionImage(), RequestManager.getImageLoader(this));

        TextView title = (TextView) findViewById(R.id.la_cashback_detail_amount_activity_title);
        if (title != null) {
            title.setText(String.format(getString(R.string.la_cashback_detail_amount_activity_title), mCashback != null ? mCashback.getTitle() : ""));
        }

        HtmlTextView terms = (HtmlTextView) findViewById(R.id.la_cashback_detail_amount_activity_terms);

        // We have two text fields that contain the entered coin value
        TextInputLayout euro = (TextInputLayout) findViewById(R.id.la_cash_back_detail_activity_input_layout);
        TextInputLayout cent = (TextInputLayout) findViewById(R.id.la_cash_back_detail_amount_activity_cent_input_layout);

        // When the euro field is edited, we call the event for that
        if (euro != null) {
            if (euro.getEditText() != null) {
                euro.getEditText().addTextChangedListener(new InputChangedListener(cent));
            }
        }

        // When the submit button is pressed, we want to check if the value is valid
        Button submit = (Button) findViewById(R.id.la_cashback_detail_amount_activity_submit_button);
        if (submit != null) {
            submit.setOnClickListener(new OnAmountSubmitted(euro, cent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen view is sent on every resume.
        Utils.createGAScreenView(this, R.string.ga_cashback_amount);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCashbackController != null) {
            mCashbackController.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(CASHBACK_TAG, mCashback);
        outState.putString(CASHBACK_CODE_TAG, mCashbackCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        outState.putParcelable(CASHBACK_TAG, mCashback);
        // The cashback and code are stored under the same keys read back in onCreate.
        outState.putString(CASHBACK_CODE_TAG, mCashbackCode);
    }

    /**
     * Set up the toolbar and show the title in the collapsing tool bar.
     * The expanded title is transparent.
     */
    protected void updateActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.la_collapsing_amount_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.la_cash_back_detail_amount_activity_collapsing_toolbar);
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(mCashback != null ? mCashback.getTitle() : "");

            // The transparent expanded title leaves the separate title TextView as the only
            // visible title until the toolbar collapses.
            int color = android.R.color.transparent;
            collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, color));
        }
    }

    /**
     * We have submitted the coin value, so let's check if it is a valid amount
     * or not.
     *
     * @param amount The amount of coin
     */
    protected void requestAmountValidation(int amount) {
        // The amount is passed in cents, together with the code and the personal flag from the
        // detail screen.
        mCashbackController.setAmount(mCashback.getId(), mCashback.isPersonal(), mCashbackCode, amount, new CheckAmountListener());
    }

    public void showWrongAmountDialog(String message) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            public void onClick() {
                dialog.dismiss();
            }
        });

        dialog.setTitle(getString(R.string.la_cashback_detail_amount_activity_dialog_title));
        dialog.setMessage(message);

        dialog.show(getSupportFragmentManager(), "dialog");
    }

    protected class CheckAmountListener implements CashbackController.AmountListener {
        @Override
        public void onFailed(final String errorString) {
            showWrongAmountDialog(errorString);

        }

        @Override
        public void onCompleted(boolean isValidAmount) {
            // Only a valid amount moves on to the IBAN screen. Both extras are forwarded
            // unchanged.
            if (isValidAmount == true) {
                // It's a valid amount that the user has entered, so we move on to the next screen
                Intent intent = new Intent(CashbackDetailAmountActivity.this, CashbackDetailIBANActivity.class);
                intent.putExtra(CashbackDetailIBANActivity.CASHBACK_TAG, mCashback);
                intent.putExtra(CashbackDetailIBANActivity.CASHBACK_CODE_TAG, mCashbackCode);
                startActivity(LinkingFactory.getIntent(CashbackDetailAmountActivity.this, intent));
            } else {
                // Wrong amount, this is an error that the user needs to handle himself. So let's
                // pop up a dialog to ask him to correct it.
                showWrongAmountDialog(getString(R.string.la_cashback_detail_amount_activity_dialog_message));
            }
        }
    }

    class OnAmountSubmitted implements View.OnClickListener {
        private TextInputLayout mCent;
        private TextInputLayout mEuro;

        public OnAmountSubmitted(TextInputLayout euro, TextInputLayout cent) {
            this.mCent = cent;
            this.mEuro = euro;
        }

        @Override
        public void onClick(View v) {
            // The cent field is padded before the euro check, so it is filled in even when the
            // euro field turns out to be empty.
            validateCent();
            if (validateEuro()) {
                // Join the euro and cent fields into a numerical value in cents
                String value = String.format("%s%s", mEuro.getEditText().getText().toString(), mCent.getEditText().getText().toString());
                int intValue = Integer.parseInt(value);

                requestAmountValidation(intValue);
            }
        }

        private void validateCent() {
            // If the cent textbox has been left empty, force a 00 in there
            if (mCent.getEditText().length() == 0) {
                // An empty cent field becomes "00", so "12" euro is sent as 1200 cents.
                mCent.getEditText().getEditableText().append("00");
            }

            // If the cent textbox has one number, force a 0 in there
            if (mCent.getEditText().length() == 1) {
                // A single digit is padded on the right: "5" becomes "50" cents, not "05".
                mCent.getEditText().getEditableText().append("0");
            }
        }

        private boolean validateEuro() {
            Boolean succeeded = true;

            // If the euro textbox has been left empty, show an error on it
            if (mEuro.getEditText().length() == 0) {
                succeeded = false;
                mEuro.setError(getString(R.string.la_cashback_detail_amount_activity_bedrag_error));

                mEuro.getEditText().requestFocus();
                mEuro.setFocusable(true);
            }

            return succeeded;
        }
    }

    class InputChangedListener implements TextWatcher {
        private TextInputLayout mCent;

        public InputChangedListener(TextInputLayout cent) {
            this.mCent = cent;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // If the user types a , or a . we remove it and switch focus to the cent field
            if (s.toString().contains(",")) {
                // Replacing the text fires afterTextChanged again. The separator is gone by then,
                // so the second pass changes nothing.
                Editable ab = new SpannableStringBuilder(s.toString().replace(",", ""));
                s.replace(0, s.length(), ab);

                if (mCent.getEditText() != null) {
                    mCent.getEditText().requestFocus();
                }
            }

            // Checked separately, so it runs on the text left after any comma was removed.
            if (s.toString().contains(".")) {
                Editable ab = new SpannableStringBuilder(s.toString().replace(".", ""));
                s.replace(0, s.length(), ab);

                if (mCent.getEditText() != null) {
                    mCent.getEditText().requestFocus();
                }
            }
        }
    }
}
