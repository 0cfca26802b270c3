/*
 * Lets the loaded person change their password. Three input fields are checked locally, then a
 * hash function id is fetched for the person's email, both passwords are hashed with it, and after
 * the delay the service returns they are sent as an update. Each step runs in a callback of the
 * previous one, and input stays disabled from saveEdit until a failure callback re-enables it or
 * success closes the activity. The host must call setCustomActionBar before onCreateView, because
 * onCreateView enables the cancel and done views. onStop cancels the requests and any pending
 * delayed update, and onStart repeats the whole save if one was running.
 */
package com.evvorix.loyaltyapp.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.PasswordResetActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

public class AccountEditPasswordFragment extends BaseFragment {

    /**
     * Request code for the password reset flow; onActivityResult closes this screen when that flow
     * returns RESULT_OK under this code.
     */
    public static final int FINISH_REQUEST_EDIT_TAG = 1;

    protected ProgressBar mProgressBar;
    protected LinearLayout mContentView;

    protected TextInputLayout mCurrentPasswordLayout;
    protected TextInputLayout mNewPassword1Layout;
    protected TextInputLayout mNewPassword2Layout;

    protected Button mForgotPasswordButton;

    protected PersonModel mPerson;

    protected View mCancelActionView;
    protected View mDoneActionView;

    protected PersonController mPersonController;

    protected SXAuth mSXAuth;

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment; keeping one
     * instance lets onStop drop the delayed update that HashResponseListener posts.
     */
    private final Handler mDelayHandler = new Handler();
    /**
     * Set in onStop when a save was under way, read and cleared in onStart.
     */
    private boolean mSaveStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_edit_password_fragment, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.la_account_edit_progressbar);
        mContentView = (LinearLayout) rootView.findViewById(R.id.la_account_edit_contentview);
        mCurrentPasswordLayout = (TextInputLayout) rootView.findViewById(R.id.la_account_edit_current_password_layout);
        mNewPassword1Layout = (TextInputLayout) rootView.findViewById(R.id.la_account_edit_new_password_1_layout);
        mNewPassword2Layout = (TextInputLayout) rootView.findViewById(R.id.la_account_edit_new_password_2_layout);

        mForgotPasswordButton = (Button) rootView.findViewById(R.id.la_account_edit_forgot_password_button);
        mForgotPasswordButton.setOnClickListener(new OnForgotPasswordClickListener());

        mProgressBar.setVisibility(View.GONE);

        mPersonController = new PersonController(getActivity());
        // mPerson is read without a null check when saving and when the reset button is clicked,
        // so a person must already be loaded by the controller.
        mPerson = mPersonController.getLoadedPerson();

        mSXAuth = new SXAuth(getActivity());

        // Needs the action views from setCustomActionBar; it also turns the progress bar from GONE
        // into INVISIBLE.
        updateUserInteraction(true);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPersonController != null) {
            mPersonController.stop();
        }

        if(mSXAuth != null) {
            mSXAuth.stop();
        }

        // A save cut off here, by the stopped requests or the dropped delayed update, starts
        // again in onStart.
        mDelayHandler.removeCallbacksAndMessages(null);
        // The progress bar is visible only while input is disabled, that is from saveEdit until a
        // callback re-enables it, so its visibility tells whether a save was running.
        mSaveStopped = mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mSaveStopped) {
            mSaveStopped = false;
            // Runs validation and the hash request again from the start, because the hashes
            // captured by the dropped delayed update are lost.
            saveEdit();
        }
    }

    /**
     * Stores the action views and routes both clicks to one ActionBarListener; the views must be
     * set before onCreateView runs.
     */
    public void setCustomActionBar(View cancelView, View doneView) {
        mCancelActionView = cancelView;
        mDoneActionView = doneView;

        ActionBarListener actionBarListener = new ActionBarListener();
        mCancelActionView.setOnClickListener(actionBarListener);
        mDoneActionView.setOnClickListener(actionBarListener);
    }

    // ------ validations

    protected boolean validateCurrentPassword() {
        boolean isValid = false;
        String password = mCurrentPasswordLayout.getEditText().getText().toString();

        if (password.length() == 0) {
            mCurrentPasswordLayout.setError(getString(R.string.la_account_edit_current_password_required));
        } else {
            mCurrentPasswordLayout.setError(null);
            isValid = true;
        }

        return isValid;
    }

    protected boolean validateNewPassword1() {
        boolean isValid = false;
        String password = mNewPassword1Layout.getEditText().getText().toString();

        if (password.length() == 0) {
            mNewPassword1Layout.setError(getString(R.string.la_account_edit_new_password_required));
        } else if (password.length() < 8) {
            mNewPassword1Layout.setError(getString(R.string.la_account_edit_new_password_not_valid));
        } else {
            mNewPassword1Layout.setError(null);
            isValid = true;
        }

        return isValid;
    }

    protected boolean validateNewPassword2() {
        boolean isValid = false;
        String newPassword2 = mNewPassword2Layout.getEditText().getText().toString();
        String newPassword1 = mNewPassword1Layout.getEditText().getText().toString();

        if (newPassword2.length() == 0) {
            mNewPassword2Layout.setError(getString(R.string.la_account_edit_new_password_repeat_required));
        } else if (!newPassword2.equals(newPassword1)) {
            mNewPassword2Layout.setError(getString(R.string.la_account_edit_new_password_repeat_mismatch));
        } else {
            mNewPassword2Layout.setError(null);
            isValid = true;
        }

        return isValid;
    }

    /**
     * Uses &= rather than && so every validator runs and each field shows its own error; e.g. an
     * empty current password, a 5-character new password and an empty repeat mark all three fields
     * and return false.
     */
    protected boolean validateAll() {
        boolean isValid = true;

        isValid &= validateCurrentPassword();
        isValid &= validateNewPassword1();
        isValid &= validateNewPassword2();

        return isValid;
    }

    // ------

    protected void updateUserInteraction(boolean enable) {
        // Disabled input shows the spinner; enabled input hides it as INVISIBLE, so the layout
        // keeps its space.
        mProgressBar.setVisibility((enable) ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(enable);
        mDoneActionView.setEnabled(enable);
        Utils.disableUserInteraction(mContentView, !enable);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), R.string.ga_account_edit_password);
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent intent) {
        // Only RESULT_OK under this request code closes the screen; any other result leaves the
        // form as it was.
        if (requestcode == FINISH_REQUEST_EDIT_TAG && resultcode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    protected class OnForgotPasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // start activity stack
            Intent intent = new Intent(getActivity(), PasswordResetActivity.class);
            intent.putExtra("accountRedirectTag", true);
            // The email and a true flag go to the reset screen as extras; the request code sends
            // its result back to onActivityResult.
            intent.putExtra("emailaddressTag", mPerson.email);
            startActivityForResult(LinkingFactory.getIntent(getContext(), intent), FINISH_REQUEST_EDIT_TAG);
        }
    }

    // ---

    protected class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();

            if(id == R.id.action_done) { // save Activity data
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_save_name_button);
                saveEdit();
            } else if(id == R.id.action_cancel) {
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_cancel_name_button);
                // Cancel closes the activity without saving anything.
                getActivity().finish();
            }
        }
    }

    protected void saveEdit() {
        // Input is disabled before validation so a second done tap cannot start a parallel save;
        // invalid input re-enables it at once so the errors can be corrected.
        updateUserInteraction(false);

        if(validateAll()) {
            // First step of the save chain; the result arrives in HashResponseListener.
            mSXAuth.getHashFunctionId(new HashResponseListener(), mPerson.email);
        }else{
            updateUserInteraction(true);
        }
    }

    protected class HashResponseListener implements SXAuth.SXAuthHashFunctionResponse {

        @Override
        public void onFailed(String errorMessage) {
            // Re-enabling lets the user retry; the service's message is shown unchanged in a
            // dialog.
            updateUserInteraction(true);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(int hashFunctionId, int delay) {
            String oldPassword = mCurrentPasswordLayout.getEditText().getText().toString();
            String newPassword = mNewPassword1Layout.getEditText().getText().toString();

            // Both passwords are hashed with the same email and the id the service returned, so
            // old and new go through the same function.
            final String oldPasswordHash = mSXAuth.hashPassword(oldPassword, mPerson.email, hashFunctionId);
            final String newPasswordHash = mSXAuth.hashPassword(newPassword, mPerson.email, hashFunctionId);

            final Handler delayHandler = mDelayHandler;
            // The update is sent delay + 50 ms later, e.g. a delay of 200 gives 250 ms; posting on
            // the shared handler lets onStop cancel it, and onStart then restarts the save.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSXAuth.updatePassword(new UpdatePasswordResponseListener(), oldPasswordHash, newPasswordHash);
                    delayHandler.removeCallbacks(this);
                }
            }, delay + 50);
        }
    }

    protected class UpdatePasswordResponseListener implements SXAuth.SXAuthUpdatePasswordResponse {

        @Override
        public void onFailed(String errorMessage) {
            // Same handling as a hash failure: input comes back and the message is shown in a
            // dialog.
            updateUserInteraction(true);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            // On success input is not re-enabled; the activity is closed instead.
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }
}
