package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.loyaltyapp.person.IbanController;
import com.evvorix.loyaltyapp.person.IbanModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

public class CashbackDetailIBANActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = CashbackDetailIBANActivity.class.getSimpleName();

    /**
     * Used as the key both for intent extras and for the saved instance state, so onCreate can
     * read the value from either source.
     */
    public static String CASHBACK_TAG = "cashback";
    public static String CASHBACK_CODE_TAG = "cashbackCode";

    protected View mContentView;
    /**
     * When true, submitting skips validation and goes straight to the done page, and onResume logs
     * a different screen name. OnEdit sets it back to false.
     */
    protected boolean mCode;

    protected TextInputLayout mAccountHolder;
    protected TextInputLayout mAccountNumber;
    protected CashbackModel mCashback;
    protected String mCashbackCode;
    protected IbanModel mIban;
    protected IbanController mIbanController;
    private Button mEdit;
    /**
     * Set once the user taps edit, so later updateContent calls keep the input fields and do not
     * overwrite what was typed.
     */
    private boolean mEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cashback_detail_iban_activity);

        // Saved state wins over the intent. Both keys must be present; with only one of them,
        // neither source is used and mCashback stays null.
        if (savedInstanceState != null && savedInstanceState.containsKey(CASHBACK_TAG) && savedInstanceState.containsKey(CASHBACK_CODE_TAG)) {
            mCashback = savedInstanceState.getParcelable(CASHBACK_TAG);
            mCashbackCode = savedInstanceState.getString(CASHBACK_CODE_TAG);

        } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(CASHBACK_TAG) && getIntent().getExtras().containsKey(CASHBACK_CODE_TAG)) {
            mCashback = getIntent().getParcelableExtra(CASHBACK_TAG);
            mCashbackCode = getIntent().getStringExtra(CASHBACK_CODE_TAG);
        }
        // Must run after the extras are read, because the toolbar title comes from mCashback.
        updateActionBar();

        mContentView = findViewById(R.id.la_cashback_iban_activity_frame);
        mEdit = (Button) findViewById(R.id.la_cashback_iban_activity_submit_edit);
        mAccountHolder = (TextInputLayout) findViewById(R.id.la_cashback_iban_activity_accountholder);
        mAccountNumber = (TextInputLayout) findViewById(R.id.la_cashback_iban_activity_accountnumber);

        // The form stays hidden until the IBAN lookup in onResume returns and updateContent makes
        // it visible. If the lookup fails, it stays hidden.
        mContentView.setVisibility(View.INVISIBLE);

        mIbanController = new IbanController(this);

    }

    protected void updateContent() {

        // Hidden by default; only label mode below shows it again.
        mEdit.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        TextView description = (TextView) findViewById(R.id.la_cashback_iban_activity_description);
        if (description != null) {
            description.setText(String.format(getString(R.string.la_cashback_detail_Iban_activity_safety_message), getString(R.string.la_cashback_company)));
        }

        if (mAccountNumber != null && mAccountNumber.getEditText() != null) {
            mAccountNumber.getEditText().addTextChangedListener(new IbanTextSpacer());
        }

        Button continues = (Button) findViewById(R.id.la_cashback_iban_activity_submit);
        if (continues != null) {
            continues.setOnClickListener(new onIbanSubmitted());
        }


        // Label mode needs three things: no code flow, a known IBAN, and no edit in progress.
        // Otherwise the input fields stay visible for entry.
        if (!mCode && mIban != null && !mEditing) {

            // Hide the input fields and show name + iban as labels
            TextView labelIban = (TextView) findViewById(R.id.la_cashback_iban_activity_accountnumber_label);
            TextView labelName = (TextView) findViewById(R.id.la_cashback_iban_activity_accountholder_label);
            if (labelIban != null && labelName != null) {
                labelIban.setVisibility(View.VISIBLE);
                labelName.setVisibility(View.VISIBLE);
                labelName.setText(getString(R.string.la_cashback_detail_Iban_overview_activity_name, mIban.getName()));
                labelIban.setText(getString(R.string.la_cashback_detail_Iban_overview_activity_iban, Utils.formatIbanNl(mIban.getIBAN())));
            }

            mAccountNumber.setVisibility(View.GONE);
            mAccountHolder.setVisibility(View.GONE);

            if (mEdit != null) {
                mEdit.setVisibility(View.VISIBLE);
                mEdit.setOnClickListener(new OnEdit(mEdit, labelName, labelIban));
            }
        }

        // Fills the inputs even in label mode, so tapping edit shows them already filled. Skipped
        // while editing so typed text is kept.
        if (mIban != null && !mEditing) {
            setFieldsByIbanModel(mIban);
        }
    }

    protected void updateActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mCashback.getTitle());
        }
    }

    protected void setFieldsByIbanModel(IbanModel ibanModel) {
        if (mAccountHolder.getEditText() != null && mAccountNumber.getEditText() != null) {
            mAccountHolder.getEditText().setText(ibanModel.getName());
            mAccountNumber.getEditText().setText(Utils.formatIbanNl(ibanModel.getIBAN()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mCode) {
            Utils.createGAScreenView(this, R.string.ga_cashback_check_iban);

        } else {
            Utils.createGAScreenView(this, R.string.ga_cashback_update_iban);
        }

        // Runs on every resume, so returning from login or another screen reloads the stored IBAN.
        mIbanController.getIban(new GetIbanListener());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same keys as the intent extras, matching the first branch of onCreate.
        outState.putParcelable(CASHBACK_TAG, mCashback);
        outState.putString(CASHBACK_CODE_TAG, mCashbackCode);
    }

    protected class OnEdit implements View.OnClickListener {

        private Button edit;
        private TextView iban;
        private TextView name;

        public OnEdit(Button edit, TextView labelName, TextView labelIban) {

            this.edit = edit;
            this.iban = labelIban;
            this.name = labelName;
        }

        @Override
        public void onClick(View v) {

            // Switches from label mode to input mode, and mEditing keeps that choice through later
            // updateContent calls.
            edit.setVisibility(View.GONE);
            iban.setVisibility(View.GONE);
            name.setVisibility(View.GONE);

            mCode = false;
            mEditing = true;
            mAccountHolder.setVisibility(View.VISIBLE);
            mAccountNumber.setVisibility(View.VISIBLE);
            mEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the IBAN lookup result onto the screen. onNotSet leaves mIban unchanged and shows the
     * empty input form. onFailed only shows a toast.
     */
    protected class GetIbanListener implements IbanController.GetIbanInterface {

        @Override
        public void onCompleted(IbanModel iban) {
            mIban = iban;
            updateContent();
        }

        @Override
        public void onNotSet() {
            updateContent();
        }

        @Override
        public void onRequireLogin() {
            Intent intent = new Intent(CashbackDetailIBANActivity.this, RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(CashbackDetailIBANActivity.this, intent));
        }

        @Override
        public void onFailed(String error) {
            Toast.makeText(CashbackDetailIBANActivity.this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Groups an IBAN into blocks of four while typing. Typing "NL91" gives length 4, so a space is
     * appended and the text becomes "NL91 ". The space is also added at lengths 9, 14 and 19.
     */
    protected class IbanTextSpacer implements TextWatcher {

        private boolean backspace = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Reset on every change, so the flag only describes the edit in progress.
            backspace = false;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // count 0 means characters were removed and none were inserted, so no space should be
            // added after a deletion.
            if (count == 0) {
                backspace = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!backspace) {
                // The append re-enters this watcher. The new length, for example 5, matches no
                // case, so the recursion stops after one step. No spaces are added past length 19,
                // or when an edit jumps over these lengths.
                switch (editable.length()) {
                    case 4:
                    case 9:
                    case 14:
                    case 19:
                        editable.append(" ");
                        break;

                    default:
                        break;
                }
            }
        }
    }

    protected class onIbanSubmitted implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Validates the IBAN before the holder, so only one field error is shown per tap.
            if (!mCode) {

                if (mAccountHolder.getEditText() != null && mAccountNumber.getEditText() != null) {

                    String iban = mAccountNumber.getEditText().getText().toString();
                    String holder = mAccountHolder.getEditText().getText().toString();

                    if (validateIban(iban)) {

                        if (validateAccountHolder(holder)) {

                            // Spaces added by IbanTextSpacer are removed so the value can be
                            // compared and sent in plain form.
                            iban = iban.replaceAll(" ", "");

                            // If the IBAN is unchanged from the stored one, no update is sent and
                            // the stored model is passed on as is.
                            if (mIban != null && mIban.getIBAN().equals(iban)) {
                                toDonePage();
                            } else {
                                ibanSubmitted(holder, iban);
                            }

                        } else {
                            mAccountHolder.setError(getString(R.string.la_cashback_detail_Iban_activity_accountholder_error));
                        }

                    } else {
                        mAccountNumber.setError(getString(R.string.la_cashback_detail_Iban_activity_accountnumber_error));
                    }
                }
            } else {
                toDonePage();
            }
        }
    }

    private boolean validateAccountHolder(String holder) {

        return Validate.isName(holder);
    }

    private boolean validateIban(String iban) {

        // Strips the display spaces first, so "NL91 ABNA ..." is checked the same as the unspaced
        // form.
        return Validate.isIBAN(iban.replaceAll(" ", ""));
    }

    private void ibanSubmitted(String holder, final String iban) {

        mIban = new IbanModel(iban, holder);
        IbanController mIbanController = new IbanController(this);

        mIbanController.updateIban(iban, holder, new IbanController.UpdateIbanInterface() {

            @Override
            public void onCompleted(IbanModel iban) {
                // The returned model is ignored; the completion screen receives mIban as built
                // above.
                toDonePage();
            }
            @Override
            public void onRequireLogin() {
                Intent intent = new Intent(CashbackDetailIBANActivity.this, RegisterActivity.class);
                startActivity(LinkingFactory.getIntent(CashbackDetailIBANActivity.this, intent));
                mIban = null;
            }
            @Override
            public void onInvalidIban(boolean hasNameError, boolean hasIbanError) {
                Toast.makeText(CashbackDetailIBANActivity.this, "geen geldig IBAN nummer", Toast.LENGTH_LONG).show();
                mIban = null;
            }
            @Override
            public void onIbanUpdatedTooFast() {
                Toast.makeText(CashbackDetailIBANActivity.this, "tevaak IBAN gewijzigd, probeer het later nogmaals.", Toast.LENGTH_LONG).show();
                mIban = null;
            }
            @Override
            public void onIbanUsedBefore() {
                Toast.makeText(CashbackDetailIBANActivity.this, "dit IBAN nummer is al gebruikt", Toast.LENGTH_LONG).show();
                mIban = null;
            }
            @Override
            public void onFailed(String error) {
                Toast.makeText(CashbackDetailIBANActivity.this, error, Toast.LENGTH_LONG).show();
                mIban = null;
            }
        });
    }


    protected void toDonePage() {

        Utils.createGAEventButtonPress(this, R.string.ga_cashback_check_iban_continue_button);
        Intent intent = new Intent(CashbackDetailIBANActivity.this, CashbackCompleteActivity.class);
        intent.putExtra(CashbackCompleteActivity.CASHBACK_TAG, mCashback);
        intent.putExtra(CashbackCompleteActivity.CASHBACK_IBAN_TAG, mIban);
        intent.putExtra(CashbackCompleteActivity.CASHBACK_CODE_TAG, mCashbackCode);
        startActivity(LinkingFactory.getIntent(this, intent));
        // Closes this screen, so going back from the completion screen does not return here.
        finish();
    }
}
