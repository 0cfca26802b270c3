/*
 * Runs the email-and-password login page hosted by RegisterActivity, with an optional Facebook
 * login path beside it. Text and focus listeners run the two validators, which enable the login
 * button and show field errors; login() then hands the credentials to Account, whose callback
 * lands in userLoggedInSucceed or userLoggedInFailed. The Facebook button goes through
 * FacebookController. When no account matches, the user either switches this page into connect
 * mode, where the next password login also links Facebook, or is sent to sign up. On success,
 * continueLogin starts background requests that depend on the enabled modules and finishes the
 * activity, while updateUserInteraction toggles the inputs and progress bar around every request.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.lastdlib.gms.GcmHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.loyaltyapp.coupons.CouponController;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.ArrayList;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Created anew in each onCreateView and stopped in onPause.
     */
    protected Account mAuth;
    /**
     * Stays null when the host activity is not a RegisterActivity.
     */
    protected RegisterActivity mParentActivity;
    protected Button mLoginButton;
    protected Button mForgetPasswordButton;
    protected TextInputLayout mUserNameLayout;
    protected TextInputLayout mPasswordLayout;
    protected ProgressBar mProgressBar;
    protected TextView mLoginLabel;

    private CallbackManager mFacebookCallbackManager;
    protected FacebookController mFacebookController;
    /**
     * The three controllers are created only in continueLogin and are null until then; onStop
     * calls stop on each one that exists.
     */
    protected CashbackController mCashbackController;
    protected CustomerCardController mCustomerCardController;
    protected CouponController mCouponController;

    protected View mFacebookView;
    /**
     * Set only by notifyFacebookConnect; while true, a successful password login links Facebook
     * before the login goes on.
     */
    protected boolean mFacebookConnectLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAuth = new Account(getActivity());
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        mLoginLabel = (TextView) view.findViewById(R.id.la_login_label);

        mFacebookView = view.findViewById(R.id.la_login_facebook_view);

        mLoginButton = (Button) view.findViewById(R.id.la_login_button);
        mLoginButton.setOnClickListener(new LoginButtonHandler());
        mLoginButton.setEnabled(false);

        mForgetPasswordButton = (Button) view.findViewById(R.id.la_login_forgot_password_button);
        mForgetPasswordButton.setOnClickListener(new ForgotPasswordHandler());

        mUserNameLayout = (TextInputLayout) view.findViewById(R.id.la_login_user_name_layout);

        mPasswordLayout = (TextInputLayout) view.findViewById(R.id.la_login_password_layout);
        mPasswordLayout.getEditText().setOnEditorActionListener(new OnActionDoneListner());

        mProgressBar = (ProgressBar) view.findViewById(R.id.la_login_progress_bar);

        // If the host is not a RegisterActivity, the activity is finished, but the rest of the
        // setup still runs.
        Activity parentActivity = getActivity();
        if (parentActivity instanceof RegisterActivity) {
            mParentActivity = (RegisterActivity) parentActivity;
        } else {
            Log.e(TAG, "parent activity not found");
            getActivity().finish();
        }
        updateUserInteraction(true);

        // updateUserInteraction(true) enables the login button along with everything else, so it
        // is turned off again here. It stays off until the text watcher finds both fields valid.
        mLoginButton.setEnabled(false);

        // Focus listner
        ValidatingOnFocusChangeListener focusListener = new ValidatingOnFocusChangeListener();
        // One listener instance serves both fields; it finds the field by walking up to its
        // TextInputLayout.
        mUserNameLayout.getEditText().setOnFocusChangeListener(focusListener);
        mPasswordLayout.getEditText().setOnFocusChangeListener(focusListener);

        // Text change listner
        ValidatingTextWatcher textListener = new ValidatingTextWatcher();
        mUserNameLayout.getEditText().addTextChangedListener(textListener);
        mPasswordLayout.getEditText().addTextChangedListener(textListener);

        // When the Facebook module is off, the section is hidden and mFacebookCallbackManager
        // stays null, which onActivityResult checks for.
        if(Modules.getInstance(getActivity()).FACEBOOK()){
            setupFacebookButton();
        }else{
            mFacebookView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // The layouts are null if this runs before onCreateView. Each time the page is shown,
        // errors left from an earlier loss of focus are cleared.
        if (visible) {
            Utils.createGAScreenView(getActivity(), R.string.ga_login);
            if (mUserNameLayout != null) {
                mUserNameLayout.setError(null);
                Utils.showKeyboard(getActivity(), mUserNameLayout);
            }
            if (mPasswordLayout != null) {
                mPasswordLayout.setError(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the inputs on every resume, for example after coming back from the password
        // reset screen.
        updateUserInteraction(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAuth.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mCashbackController != null){
            mCashbackController.stop();
        }
        if(mCustomerCardController != null){
            mCustomerCardController.stop();
        }
        if(mCouponController != null){
            mCouponController.stop();
        }
        if(mFacebookController != null){
            mFacebookController.stop();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the Facebook callback manager only while this fragment is the
        // visible page.
        if(mFacebookCallbackManager != null && getUserVisibleHint()){
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void setupFacebookButton() {

        mFacebookController = new FacebookController(getActivity());
        mFacebookView.setVisibility(View.VISIBLE);

        Button fbLoginButton = (Button) mFacebookView.findViewById(R.id.la_login_facebook_button);

        // The manager must exist before connect is called, because it receives the Facebook result
        // through onActivityResult.
        mFacebookCallbackManager = CallbackManager.Factory.create();

        // Callback registration
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inputs stay disabled during the connect. Success and failure re-enable them
                // through the shared paths, and the "connect" choice re-enables them in
                // notifyFacebookConnect.
                updateUserInteraction(false);
                mFacebookController.connect(LoginFragment.this, mFacebookCallbackManager, new FacebookController.OnFacebookConnect() {
                    @Override
                    public void onCompleted() {
                        userLoggedInSucceed();
                    }

                    @Override
                    public void onFailed(String errorString) {
                        userLoggedInFailed(errorString);
                    }

                    @Override
                    public void onNoLoginFound(final JSONObject profileData) {
                        // No account matches this Facebook profile. OK puts the page into connect
                        // mode, and Cancel hands the profile to the parent to start a Facebook
                        // sign-up.
                        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

                        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                            @Override
                            public void onClick() {
                                notifyFacebookConnect(profileData);
                                dialog.dismiss();
                            }
                        });
                        dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                            @Override
                            public void onClick() {
                                mParentActivity.notifyFacebookSignUp(profileData);
                                dialog.dismiss();
                            }
                        });
                        dialog.setTitle(getResources().getString(R.string.la_login_facebook_connect_dialog_title));
                        dialog.setMessage(getResources().getString(R.string.la_login_facebook_connect_dialog_message));
                        dialog.setOkButton(getResources().getString(R.string.la_login_facebook_connect_dialog_connect_button));
                        dialog.setCancelButton(getResources().getString(R.string.la_login_facebook_connect_dialog_create_button));
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                });
            }
        });
    }

    protected void notifyFacebookConnect(JSONObject data){
        updateUserInteraction(true);
        mFacebookView.setVisibility(View.GONE);
        mFacebookConnectLogin = true;
        mLoginLabel.setText(getResources().getString(R.string.la_login_message_facebook));
        if(data != null && data.has("email")) {
            mUserNameLayout.getEditText().setText(data.optString("email"));
        }
    }

    /**
     * Runs after an error dialog is dismissed. Unlike updateUserInteraction, it leaves the
     * progress bar and the forgot-password button alone and enables the login button whatever the
     * field contents are.
     */
    protected void onDialogCompleted(){
        mLoginButton.setEnabled(true);
        mUserNameLayout.getEditText().setEnabled(true);
        mPasswordLayout.getEditText().setEnabled(true);
    }

    /**
     * Picks the validator by the EditText's id and always shows errors. Any other id returns false
     * and sets no error.
     */
    protected boolean validateInputField(TextInputLayout field) {
        int fieldId = field.getEditText().getId();

        if (fieldId == R.id.la_login_user_name_edit_text) {
            return validateUserName(true);
        } else if (fieldId == R.id.la_login_password_edit_text) {
            return validatePassword(true);
        }
        return false;
    }

    /**
     * With showErrors false this only checks the text; with true it also sets or clears the error.
     * An empty string gives the "required" error, and non-empty text that Validate.isEmail rejects
     * gives the "not valid" error.
     */
    protected boolean validateUserName(boolean showErrors) {
        boolean result = false;
        String userName = mUserNameLayout.getEditText().getText().toString();

        if (userName.length() == 0) {
            if (showErrors) {
                mUserNameLayout.setError(getString(R.string.la_login_username_required));
            }
        } else if (!Validate.isEmail(userName)) {
            if (showErrors) {
                mUserNameLayout.setError(getString(R.string.la_login_username_not_valid));
            }
        } else {
            if (showErrors) {
                mUserNameLayout.setError(null);
            }
            result = true;
        }
        return result;
    }

    protected boolean validatePassword(boolean showErrors) {
        boolean result = false;

        String password = mPasswordLayout.getEditText().getText().toString();

        if (password.length() == 0) {
            if (showErrors) {
                mPasswordLayout.setError(getString(R.string.la_login_password_required));
            }
        } else if (password.length() < 2) {
            if (showErrors) {
                mPasswordLayout.setError(getString(R.string.la_login_password_not_valid));
            }
        } else {
            if (showErrors) {
                mPasswordLayout.setError(null);
            }
            result = true;
        }
        return result;
    }

    protected boolean validateAll(boolean showError) {
        boolean result = true;
        // &= does not short-circuit, so both validators always run and both fields can show errors
        // at once; with && an invalid username would hide the password error.
        result &= validateUserName(showError);
        result &= validatePassword(showError);

        return result;
    }

    protected void updateUserInteraction(boolean on) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when it
        // toggles.
        mProgressBar.setVisibility(on ? View.INVISIBLE : View.VISIBLE);

        mUserNameLayout.getEditText().setEnabled(on);
        mPasswordLayout.getEditText().setEnabled(on);
        mForgetPasswordButton.setEnabled(on);
        mLoginButton.setEnabled(on);
    }

    protected void userLoggedInSucceed(){
        updateUserInteraction(true);
        // In connect mode the password login has succeeded, so the Facebook account is linked
        // first; continueLogin runs only after the link completes, and a link failure shows the
        // error dialog.
        if(mFacebookConnectLogin){
            mFacebookController.addConnect(new FacebookController.OnAddConnect() {
                @Override
                public void onCompleted() {
                    continueLogin();
                }

                @Override
                public void onFailed(String errorString) {
                    userLoggedInFailed(errorString);
                }
            });
        }else{
            continueLogin();
        }
    }

    /**
     * Starts requests without waiting for them: the activity is finished right after they are
     * started, so none of the empty callbacks can delay leaving the screen.
     */
    protected void continueLogin(){
        // The null check means at most one cashback controller is created per fragment instance.
        if (Modules.getInstance(getContext()).CASHBACK() && (mCashbackController == null)) {
            mCashbackController = new CashbackController(getActivity());
            mCashbackController.getCashbacks(new CashbackController.CashbacksListener() {
                @Override
                public void onFailed(String errorString) {
                    // cashback loading error is not handled
                }

                @Override
                public void onCompleted(ArrayList<CashbackModel> cashbackList) {}
            });
        }

        // Push registration is repeated only when the user has push messages enabled.
        if (GcmHelper.getInstance(getActivity()).getUserEnabledPushMessages()) {
            GcmHelper.getInstance(getActivity()).userEnablePushMessages(new PersonController.AddPushMessageControllerListener() {

                @Override
                public void onFailed(String errorString) {
                    // push message error is not handled
                }

                @Override
                public void onCompleted() {
                    // nothing to do
                }
            });
        }

        if (Modules.getInstance(getActivity()).CUSTOMERCARD()) {
            mCustomerCardController = new CustomerCardController(getActivity());
            mCustomerCardController.bindCustomerCard(new CustomerCardController.BindCustomerCardControllerListener() {
                @Override
                public void onLoadingFailed(String errorString) {
                    // customercard binding error is not handled
                }

                @Override
                public void onLoadingCompleted(String barcode, String type) {
                    // nothing to do
                }
            }, CustomerCardController.getCustomerCard(getActivity()));
        }

        if (Modules.getInstance(getActivity()).COUPONS()) {
            mCouponController = new CouponController(getActivity());
            mCouponController.getFavouriteCoupons(new CouponController.GetFavouriteListener() {
                @Override
                public void onFailed(String errorString) {
                    userLoggedInFailed(errorString);
                }

                @Override
                public void onCompleted(ArrayList<String> couponIdList) {
                }
            });
        }
        // Finishes right away, before any of the requests above have answered.
        getActivity().finish();
    }

    protected void userLoggedInFailed(String errorMessage) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

        // The exact message is compared with the invalid-credentials string. Only that case offers
        // a "new account" button, which moves the parent to page 1; its OK button carries the
        // "cancel" label. Any other message gets a single OK.
        if (errorMessage.equals(getString(R.string.la_error_invalid_credentials))) {
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                    mParentActivity.setPage(1);
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(errorMessage);
            dialog.setOkButton(getString(R.string.la_general_cancel));
            dialog.setCancelButton(getString(R.string.la_login_new_account_button));
        } else {
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
        }
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        // The inputs are re-enabled as soon as the dialog is shown, not when it is dismissed.
        updateUserInteraction(true);
    }

    protected void login() {
        // The analytics event is logged on every attempt, including ones that fail validation.
        Utils.createGAEventButtonPress(getActivity(), R.string.ga_login_button);
        // first validate everything
        boolean valid = validateAll(true);

        if (valid) {
            // Everything stays disabled until AuthLoginHandler reports back.
            updateUserInteraction(false);
            String username = mUserNameLayout.getEditText().getText().toString();
            String password = mPasswordLayout.getEditText().getText().toString();
            mAuth.loginUser(username, password, new AuthLoginHandler());
        }
    }

    /*************************************************************************
     **** controller callback
     **************************************************************************/

    protected class AuthLoginHandler implements SXAuth.SXAuthResponse {

        /**
         * Sends Account's result to the same success and failure paths the Facebook flow uses.
         */
        @Override
        public void onLoginFailed(String errorMessage) {
            userLoggedInFailed(errorMessage);
        }

        @Override
        public void onUserLoggedIn() {
        	userLoggedInSucceed();
        }
        
    }

    /*************************************************************************
     **** User button interaction
     **************************************************************************/

    protected class LoginButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            login();
        }
    }

    protected class ForgotPasswordHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_login_forgot_password_button);
            Intent forgotpassword = new Intent(getActivity(), PasswordResetActivity.class);
            // The current username text goes along as is, even when it is empty or invalid.
            forgotpassword.putExtra("emailaddressTag", mUserNameLayout.getEditText().getText().toString());
            startActivity(LinkingFactory.getIntent(getActivity(), forgotpassword));
        }
    }

    protected class OnActionDoneListner implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Fires on an Enter key event or on the IME Done action. Returning false leaves the
            // editor's default handling in place.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                login();
            }
            return false;
        }
    }

    protected class ValidatingOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Validates a field with errors shown when it loses focus. TextInputLayout holds its
            // EditText in a frame, so the layout is the parent's parent.
            if (!hasFocus) {
                ViewParent parent = v.getParent().getParent();
                if (parent instanceof TextInputLayout) {
                    validateInputField((TextInputLayout) parent);
                }
            }
        }
    }

    protected class ValidatingTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke in either field. It validates silently, with no error text,
            // and only toggles the login button.
            boolean valid = validateAll(false);

            if (valid) {
                mLoginButton.setEnabled(true);
            } else {
                mLoginButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
