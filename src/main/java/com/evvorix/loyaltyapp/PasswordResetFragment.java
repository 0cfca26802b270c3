/*
 * Collects an email address, asks Account to send a password reset, and reports the outcome in a
 * CustomDialog. A click locks the input and shows the progress bar. AuthPasswordResetHandler hides
 * the bar and shows a dialog whose OK either unlocks the input through onDialogCompleted or, on
 * success when the launching intent asked for it, finishes the activity with RESULT_OK. The
 * progress bar's visibility also serves as the in-flight flag: onPause stops mAuth, and onResume
 * reads a still-visible bar as an abandoned request.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

public class PasswordResetFragment extends BaseFragment {

    /**
     * Intent extra keys read from the hosting activity's intent. The email prefills the field, and
     * the redirect flag decides what OK does after a successful reset.
     */
    public static final String EMAILADDRESS_TAG = "emailaddressTag";
    public static final String ACCOUNT_REDIRECT_TAG = "accountRedirectTag";
    public static final String TAG = "PasswordResetFragment";

    protected EditText mPasswordResetEmail;
    protected Button mPasswordResetButton;
    protected ProgressBar mProgressBar;
    protected Account mAuth;
    protected String mEmail;
    /**
     * Stays false unless the launching intent carries ACCOUNT_REDIRECT_TAG set to true.
     */
    protected boolean mShouldRedirectToAccount;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAuth = new Account(getActivity());
        View view = inflater.inflate(R.layout.password_reset_fragment, container, false);
        mPasswordResetEmail = (EditText) view.findViewById(R.id.la_password_reset_email_edit_text);
        mPasswordResetButton = (Button) view.findViewById(R.id.la_password_reset_button);

        mPasswordResetButton.setOnClickListener(new PasswordResetButtonHandler());
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_password_reset_progressbar);
        mProgressBar.setVisibility(View.INVISIBLE);

        if (getActivity().getIntent().hasExtra(ACCOUNT_REDIRECT_TAG)) {
            mShouldRedirectToAccount = getActivity().getIntent().getBooleanExtra(ACCOUNT_REDIRECT_TAG, false);
        }

        //Prefill the e-mail address passed to this activity, if any.
        if (getActivity().getIntent().hasExtra(EMAILADDRESS_TAG)) {
            mPasswordResetEmail.setText(getActivity().getIntent().getStringExtra(EMAILADDRESS_TAG));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), R.string.ga_login_forgot_password);

        // A reset cut off by onPause gets no answer, so input comes back for another try.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
            onDialogCompleted();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stopping mAuth here is why onResume may find the progress bar still visible with no
        // callback coming.
        mAuth.stop();
    }

    protected class PasswordResetButtonHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Both views are disabled while the request is pending so a second tap cannot send a
            // duplicate reset.
            mPasswordResetButton.setEnabled(false);
            mPasswordResetEmail.setEnabled(false);

            mProgressBar.setVisibility(View.VISIBLE);

            // The address is kept in mEmail because the success dialog substitutes it into its
            // default message.
            mEmail = mPasswordResetEmail.getText().toString();
            mAuth.resetPassword(mEmail, new AuthPasswordResetHandler());
        }
    }

    /**
     * Only re-enables the input. Hiding the progress bar is left to the callers, which do it
     * before or separately.
     */
    protected void onDialogCompleted() {
        mPasswordResetButton.setEnabled(true);
        mPasswordResetEmail.setEnabled(true);
    }

    protected class AuthPasswordResetHandler implements SXAuth.SXAuthPasswordResetResponse {

        @Override
        public void onFailed(String error) {

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {

                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });

            dialog.setMessage(error);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            // After a failure the input stays disabled until the user presses OK in the dialog.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCompleted(final String message) {

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {

                @Override
                public void onClick() {
                    dialog.dismiss();
                    // With redirect requested, a successful reset ends the activity with RESULT_OK
                    // and no data intent. Otherwise the form unlocks for another try.
                    if (mShouldRedirectToAccount) {
                        getActivity().setResult(Activity.RESULT_OK, null);
                        getActivity().finish();
                    } else {
                        onDialogCompleted();
                    }

                }
            });

            String dialogMessage = message.length() == 0 ? getResources().getString(R.string.la_password_reset_dialog_sent_message, mEmail) : message;
            dialog.setMessage(dialogMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));

            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
