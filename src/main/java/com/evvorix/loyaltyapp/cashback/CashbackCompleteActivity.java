/*
 * Sends a participation for one cashback offer and shows the outcome. It needs a cashback, an IBAN
 * model and a code, taken from saved state or else from the launching intent, and it finishes when
 * any of them is missing. A CashbackController performs the participation and reports to
 * ParticipateListener. The listener hides the progress bar and shows either the amount and IBAN or
 * a state-specific failure text. The answer is kept in fields and saved with the instance state,
 * so a recreated screen redraws the result instead of participating again.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.loyaltyapp.person.IbanModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;

public class CashbackCompleteActivity extends BaseActivity {

    private static final String TAG = CashbackCompleteActivity.class.getSimpleName();

    /**
     * These keys are used both for the launching intent's extras and for the saved instance state.
     */
    public static String CASHBACK_TAG = "cashback";
    public static String CASHBACK_IBAN_TAG = "iban";
    public static String CASHBACK_CODE_TAG = "cashbackCode";

    protected CashbackController mCashbackController;

    protected CashbackModel mCashback;
    protected IbanModel mIban;
    protected String mCashbackCode;

    /**
     * Keys for the participation answer; they appear in saved state only after onCompleted has
     * stored an answer.
     */
    private static final String RESULT_MESSAGE_TAG = "resultMessage";
    private static final String RESULT_AMOUNT_TAG = "resultAmount";
    private static final String RESULT_TITLE_TAG = "resultTitle";
    private static final String RESULT_IBAN_TAG = "resultIban";
    private String mResultMessage;
    private int mResultAmount;
    private String mResultTitle;
    private String mResultIban;

    protected TextView mTitleTexView;
    protected TextView mMessageTextView;
    protected TextView mIbanTextView;
    protected TextView mPriceTextView;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashback_complete_activity);

        updateActionBar();

        // get states
        if ( (savedInstanceState != null)
                && savedInstanceState.containsKey(CASHBACK_TAG)
                && savedInstanceState.containsKey(CASHBACK_IBAN_TAG)
                && savedInstanceState.containsKey(CASHBACK_CODE_TAG)) {
            // Saved state is preferred over the intent. All three keys must be present together,
            // otherwise the intent is tried.
            mCashback = savedInstanceState.getParcelable(CASHBACK_TAG);
            mIban = savedInstanceState.getParcelable(CASHBACK_IBAN_TAG);
            mCashbackCode = savedInstanceState.getString(CASHBACK_CODE_TAG);
        } else if ((getIntent().getExtras() != null)
                && getIntent().getExtras().containsKey(CASHBACK_TAG)
                && getIntent().getExtras().containsKey(CASHBACK_IBAN_TAG)
                && getIntent().getExtras().containsKey(CASHBACK_CODE_TAG)) {
            mCashback = getIntent().getParcelableExtra(CASHBACK_TAG);
            mIban = getIntent().getParcelableExtra(CASHBACK_IBAN_TAG);
            mCashbackCode = getIntent().getStringExtra(CASHBACK_CODE_TAG);
        }

        // close if empty
        if (mCashback == null) {
            Log.e(TAG, "no cashback set");
            finish();
        }
        if (mIban == null) {
            Log.e(TAG, "no iban set");
            finish();
        }
        if (mCashbackCode == null) {
            Log.e(TAG, "no cashback code set");
            finish();
        }
        // finish only schedules the close and does not end onCreate, so this return keeps the code
        // from touching views or sending a request.
        if (mCashback == null || mIban == null || mCashbackCode == null) {
            return;
        }

        // views
        mProgress = (ProgressBar) findViewById(R.id.la_cashback_complete_activity_progress);
        mTitleTexView = (TextView) findViewById(R.id.la_cashback_complete_activity_title);
        mMessageTextView = (TextView) findViewById(R.id.la_cashback_complete_activity_message);
        mIbanTextView = (TextView) findViewById(R.id.la_cashback_complete_activity_iban_message);
        mPriceTextView = (TextView) findViewById(R.id.la_cashback_complete_activity_price);

        // participate
        mCashbackController = new CashbackController(this);
        // A recreation after the answer shows the saved result; otherwise the participation is
        // sent.
        if (savedInstanceState != null && savedInstanceState.containsKey(RESULT_MESSAGE_TAG)) {
            new ParticipateListener().onCompleted(savedInstanceState.getString(RESULT_MESSAGE_TAG),
                    savedInstanceState.getInt(RESULT_AMOUNT_TAG),
                    savedInstanceState.getString(RESULT_TITLE_TAG),
                    savedInstanceState.getString(RESULT_IBAN_TAG));
        } else {
            mCashbackController.participate(mCashback.getId(), mCashback.isPersonal() ,mCashbackCode, new ParticipateListener());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.createGAScreenView(this, R.string.ga_cashback_complete);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The controller is null when onCreate returned early because data was missing.
        if (mCashbackController != null) mCashbackController.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save states
        if (mCashback != null) outState.putParcelable(CASHBACK_TAG, mCashback);
        if (mIban != null) outState.putParcelable(CASHBACK_IBAN_TAG, mIban);
        if (mCashbackCode != null) outState.putString(CASHBACK_CODE_TAG, mCashbackCode);
        // mResultMessage is set only in onCompleted. A failure reported through onFailed therefore
        // saves no result, and a recreated screen sends the participation again.
        if (mResultMessage != null) {
            outState.putString(RESULT_MESSAGE_TAG, mResultMessage);
            outState.putInt(RESULT_AMOUNT_TAG, mResultAmount);
            outState.putString(RESULT_TITLE_TAG, mResultTitle);
            outState.putString(RESULT_IBAN_TAG, mResultIban);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cashback_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item goes back to HomeActivity, resolved through LinkingFactory, because the
        // action bar shows no up arrow.
        if (item.getItemId() == R.id.la_cashback_complete_activity_close) {
            Intent upIntent = new Intent(this, HomeActivity.class);
            upIntent = LinkingFactory.getIntent(this, upIntent);
            NavUtils.navigateUpTo(this, upIntent);
        }
        return super.onOptionsItemSelected(item);
    }


    protected void updateActionBar() {
        Toolbar mToolbar =  (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow, title and home icon are all hidden, so the close menu item is the way
            // out.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    protected void updateSuccessContent(int amount, String cashback, String iban) {
        mTitleTexView.setText(R.string.la_cashback_complete_message_title_positive);
        mMessageTextView.setText(R.string.la_cashback_complete_message_message_positive);
        mIbanTextView.setText(getString(R.string.la_cashback_complete_message_iban_message_positive, iban));
        NumberFormat priceFormatter = com.evvorix.lastdlib.Utils.getEuroFormatter();
        // The amount is scaled by 0.01 before euro formatting, so an amount of 1250 is formatted
        // as 12.5 euros.
        String priceFormatted = priceFormatter.format(amount * 0.01f);
        mPriceTextView.setText(priceFormatted);
    }

    protected void updateFailedContent(String message) {
        // CashbackStateResult maps the server's message to a title and a text. The IBAN and price
        // views are hidden because they only apply to a success.
        CashbackStateResult cb = new CashbackStateResult(this);
        CashbackStateResult cbr = cb.getStateResult(message);
        mTitleTexView.setText(cbr.title);
        mMessageTextView.setText(cbr.message);
        mIbanTextView.setVisibility(View.GONE);
        mPriceTextView.setVisibility(View.GONE);

    }

    protected class ParticipateListener implements CashbackController.ParticipateListener {

        @Override
        public void onFailed (String errorString) {

            // A failure only hides the progress bar and shows a toast; the title and message views
            // keep the layout's content.
            mProgress.setVisibility(View.GONE);
            Toast.makeText(CashbackCompleteActivity.this, errorString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted (String message, int cashbackAmount, String cashbackTitle, String iban){

            // The answer is stored before drawing so onSaveInstanceState can keep it; a replay
            // from saved state also passes through here.
            mResultMessage = message;
            mResultAmount = cashbackAmount;
            mResultTitle = cashbackTitle;
            mResultIban = iban;
            mProgress.setVisibility(View.GONE);
            // Only the exact message "Ok" counts as success; any other text is treated as a
            // failure reason.
            if (message.equals("Ok")) {
                updateSuccessContent(cashbackAmount, cashbackTitle, iban);
            } else {
                updateFailedContent(message);

            }
        }
    }
}
