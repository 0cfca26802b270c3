/*
 * Waits for a newly created account to be activated, then logs it in and reports the result to the
 * caller. The account id, user name, password and a Facebook-signup flag arrive as intent extras
 * and survive recreation through the saved state. While the activity is started, a Handler polls
 * Account.isActive on a fixed delay. Once the account is active, polling stops and the stored
 * credentials are used to log in, followed by a Facebook connect for Facebook signups.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

public class AccountActiveActivity extends BaseActivity
{

    private static final String TAG = AccountActiveActivity.class.getSimpleName();
    public static final String ACCOUNT_ID_TAG = "AccountIdTag";
    public static final String PASSWORD_TAG = "PasswordTag";
    public static final String USER_NAME_TAG = "UserNameTag";
    public static final String POLLING_TAG = "PollingTag";
    public static final String FACEBOOK_SIGNUP_TAG = "FacebookSignupTag";

    protected String mAccountId;
    protected String mPassword;
    protected String mUserName;
    protected Account mAccount;
    private Handler mIsActiveHandler;
    private Runnable mIsActiveRunnable;
    /**
     * Set once the activity has been stopped, so later starts resume polling even when direct
     * polling is switched off in resources.
     */
    private Boolean mOnLeavePolling;

    protected boolean mFacebookSignup;


    protected FacebookController mFacebookController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mOnLeavePolling = false;

        Intent intent = getIntent();

        // Saved state takes priority over the intent, so a recreated activity keeps the values it
        // had, including whether polling had begun.
        if (savedInstanceState != null) {
            mAccountId = savedInstanceState.getString(ACCOUNT_ID_TAG);
            mPassword = savedInstanceState.getString(PASSWORD_TAG);
            mUserName = savedInstanceState.getString(USER_NAME_TAG);
            mFacebookSignup = savedInstanceState.getBoolean(FACEBOOK_SIGNUP_TAG);
            mOnLeavePolling = savedInstanceState.getBoolean(POLLING_TAG);
        } else if (intent == null || !intent.hasExtra(ACCOUNT_ID_TAG)
                || !intent.hasExtra(PASSWORD_TAG) || !intent.hasExtra(USER_NAME_TAG)
                || !intent.hasExtra(FACEBOOK_SIGNUP_TAG)) {
            // All four extras must be present on a first launch; if any one is missing, the
            // activity is ended.
            Log.e(TAG, "Account id, password or user name not set");
            finish();
        } else {
            mAccountId = intent.getStringExtra(ACCOUNT_ID_TAG);
            mPassword = intent.getStringExtra(PASSWORD_TAG);
            mUserName = intent.getStringExtra(USER_NAME_TAG);
            mFacebookSignup = intent.getBooleanExtra(FACEBOOK_SIGNUP_TAG, false);
        }
        setContentView(R.layout.account_active_activity);
        mAccount = new Account(this);

        mFacebookController = new FacebookController(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAccountId != null) {
            outState.putString(ACCOUNT_ID_TAG, mAccountId);
        }
        if (mPassword != null) {
            outState.putString(PASSWORD_TAG, mPassword);
        }
        if (mUserName != null) {
            outState.putString(USER_NAME_TAG, mUserName);
        }

        // Saving the polling flag means a recreated activity that had already been stopped
        // restarts polling on its next start.
        outState.putBoolean(POLLING_TAG,mOnLeavePolling);

        outState.putBoolean(FACEBOOK_SIGNUP_TAG, mFacebookSignup);
    }

    @Override
    public void onStop(){
        super.onStop();

        // Marked before the poll is stopped so that the next onStart restarts it.
        mOnLeavePolling = true;
        stopIsActiveCheck();

        if (mAccount != null) {
            mAccount.stop();
        }

        if (mFacebookController != null) {
            mFacebookController.stop();
        }
    }


    @Override
    public void onStart(){
        super.onStart();
        // Polling begins on the first start only if ACCOUNT_ACTIVATION_POLL_DIRECT is true;
        // otherwise it begins on the first start after a stop.
        if (getResources().getBoolean(R.bool.ACCOUNT_ACTIVATION_POLL_DIRECT) || mOnLeavePolling) {
            startIsActiveCheck();
        }
    }

    /***
     * Start polling to see if the account has been activated.
     */
    protected void startIsActiveCheck(){
        // Each call builds a new Handler and Runnable, and stopIsActiveCheck works on whichever
        // pair was built last.
        mIsActiveHandler = new Handler();
        mIsActiveRunnable = new Runnable() {
            @Override
            public void run() {
                checkIsActive(mAccountId);
                // The runnable reposts itself after each check, so polling repeats every
                // ACCOUNT_ACTIVATION_POLL_DELAY until stopIsActiveCheck removes it. Only the first
                // run waits ACCOUNT_ACTIVATION_POLL_START_DELAY instead.
                mIsActiveHandler.postDelayed(mIsActiveRunnable, getResources().getInteger(
                        R.integer.ACCOUNT_ACTIVATION_POLL_DELAY));
            }
        };
        mIsActiveHandler.postDelayed(mIsActiveRunnable, getResources().getInteger(
                R.integer.ACCOUNT_ACTIVATION_POLL_START_DELAY));
    }

    /**
     * Checks whether the account has been activated.
     * @param id the account id of the account that is to be checked.
     */
    protected void checkIsActive(String id){
        mAccount.isActive(id, new SXAuth.IsActiveListener(){
            @Override
            public void isActive(boolean isActive) {
                // A false result does nothing, leaving the next scheduled poll to ask again.
                if(isActive){
                    stopIsActiveCheck();
                    onAccountIsActive();
                }
            }
        });
    }

    protected void stopIsActiveCheck(){
        // Does nothing when polling was never started, as on an onStop before any poll was built.
        if(mIsActiveHandler != null && mIsActiveRunnable != null) {
            mIsActiveHandler.removeCallbacks(mIsActiveRunnable);
        }
    }

    protected void onAccountIsActive(){
        // Logs in with the user name and password captured at launch; AuthLoginHandler decides the
        // result.
        mAccount.loginUser(mUserName,mPassword,new AuthLoginHandler());
    }


    @Override
    public void onBackPressed(){
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Auth Login handler
     */
    protected class AuthLoginHandler implements SXAuth.SXAuthResponse
    {
        @Override
        public void onLoginFailed(String messageError)
        {
            // Shows the failure message briefly and closes with RESULT_CANCELED.
            Toast.makeText(AccountActiveActivity.this, messageError, Toast.LENGTH_SHORT)
                    .show();
            setResult(Activity.RESULT_CANCELED);
            finish();

        }

        @Override
        public void onUserLoggedIn()
        {
            // Facebook signups must also link the Facebook account before the activity can finish
            // with RESULT_OK.
            if (mFacebookSignup) {
                mFacebookController.addConnect(new FacebookController.OnAddConnect() {
                    @Override
                    public void onCompleted() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    @Override
                    public void onFailed(String errorString) {
                        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(
                                AccountActiveActivity.this, new CustomDialog());
                        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {

                            @Override
                            public void onClick() {

                                dialog.dismiss();
                            }
                        });
                        dialog.setTitle(getResources().getString(
                                R.string.la_general_alert_title));
                        dialog.setMessage(errorString);
                        dialog.show(getSupportFragmentManager(), "dialog");
                        // After a failed connect, the activity stays open behind the dialog with
                        // RESULT_CANCELED set. The dialog's OK button only dismisses it, so
                        // leaving is up to the user.
                        setResult(Activity.RESULT_CANCELED);
                    }

                });
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

    }
}
