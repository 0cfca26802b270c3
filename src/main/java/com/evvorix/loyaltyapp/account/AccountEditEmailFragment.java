/*
 * Lets the user change the account's login email: the new address is typed twice and checked
 * together with the current password, then sent through SXAuth in two asynchronous steps. saveEdit
 * locks the form and validates; if the fields pass, it asks SXAuth for a hash function id keyed on
 * the loaded person's email. HashResponseListener hashes the password with that id and, after the
 * returned delay, posts the username update; UpdateUserNameListener then finishes the activity or
 * shows the error. The visible progress bar doubles as the "save in progress" flag: onStop reads
 * it to remember a cut-off save, and onStart runs saveEdit again. setCustomActionBar must be
 * called before the view is created, because updateUserInteraction enables the action views it
 * stores.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

public class AccountEditEmailFragment extends BaseFragment {
    protected LinearLayout mContentView;
    protected View mCancelActionView;
    protected View mDoneActionView;
    protected ProgressBar mProgressBar;
    protected TextInputLayout mEmailLayout;
    protected TextInputLayout mNewEmailLayout;
    protected TextInputLayout mPasswordLayout;
    protected SXAuth mSXAuth;
    protected PersonController mPersonController;
    protected PersonModel mPerson;

    /**
     * Posts the delayed username update; it is kept as a field so onStop can drop any pending
     * post.
     */
    private final Handler mDelayHandler = new Handler();
    /**
     * Set in onStop when the progress bar showed a save in progress; cleared and acted on in
     * onStart.
     */
    private boolean mSaveStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_edit_email_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_account_edit_progressbar);
        mContentView = (LinearLayout) view.findViewById(R.id.la_account_edit_contentview);

        mEmailLayout = (TextInputLayout)view.findViewById(R.id.la_account_edit_email_layout);
        mNewEmailLayout = (TextInputLayout)view.findViewById(R.id.la_account_edit_new_email_layout);
        mPasswordLayout = (TextInputLayout)view.findViewById(R.id.la_account_edit_current_password_layout);

        mPersonController = new PersonController(getActivity());
        // The current email used to fetch the hash function id is read from this loaded person,
        // not from the input fields.
        mPerson = mPersonController.getLoadedPerson();
        mSXAuth = new SXAuth(getActivity());

        // Starts unlocked with the progress bar hidden; this dereferences the action views, so
        // setCustomActionBar has to have run already.
        updateUserInteraction(true);

        // One listener serves all three fields; validateInputField tells them apart by the
        // EditText id.
        ValidatingOnFocusChangeListener onFocusChangeListener = new ValidatingOnFocusChangeListener();
        mEmailLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);
        mNewEmailLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);
        mPasswordLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting calls saveEdit from the top, so the fields are validated again and a fresh
        // hash function id is fetched instead of reusing the dropped one.
        if (mSaveStopped) {
            mSaveStopped = false;
            saveEdit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPersonController != null) {
            mPersonController.stop();
        }
        if (mSXAuth != null) {
            mSXAuth.stop();
        }

        // A save cut off here, by the stopped requests or the dropped delayed update, starts
        // again in onStart.
        mDelayHandler.removeCallbacksAndMessages(null);
        // A visible progress bar means updateUserInteraction(false) is in force, so a save had
        // started and had not yet ended in failure.
        mSaveStopped = mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), R.string.ga_account_edit_mail);
    }

    public void setCustomActionBar(View cancelActionView, View doneActionView) {
        mCancelActionView = cancelActionView;
        mDoneActionView = doneActionView;

        ActionBarListener actionBarListener = new ActionBarListener();
        cancelActionView.setOnClickListener(actionBarListener);
        doneActionView.setOnClickListener(actionBarListener);
    }

    /**
     * Locks or unlocks the form as one unit: the progress bar, both action views and the content
     * view change together, and a disabled Done view cannot start a second save while one runs.
     */
    protected void updateUserInteraction(boolean interactionEnabled) {
        mProgressBar.setVisibility(interactionEnabled ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(interactionEnabled);
        mDoneActionView.setEnabled(interactionEnabled);
        Utils.disableUserInteraction(mContentView, !interactionEnabled);
    }

    protected boolean validateInputField(TextInputLayout inputTextLayout) {
        // Chooses the validator by the EditText id; a layout whose EditText has none of the three
        // ids yields false without touching any error text.
        int resId = inputTextLayout.getEditText().getId();
        return  resId == R.id.la_account_edit_email ? validateEmail() :
                resId == R.id.la_account_edit_new_email ? validateNewEmail() :
                resId == R.id.la_account_edit_current_password ? validateCurrentPassword() : false;
    }

    protected boolean validateEmail() {
        String text = mEmailLayout.getEditText().getText().toString();

        if (text.length() == 0) {
            mEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_required));
            return false;
        } else if (!Validate.isEmail(text)) {
            mEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_not_valid));
            return false;
        } else {
            mEmailLayout.setError(null);
            return true;
        }
    }

    protected boolean validateNewEmail() {
        String newEmailString = mNewEmailLayout.getEditText().getText().toString();
        String emailString = mEmailLayout.getEditText().getText().toString();

        if (newEmailString.length() == 0) {
            mNewEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_repeat_required));
            return false;
        } else if (!Validate.isEmail(newEmailString)) {
            mNewEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_repeat_not_valid));
            return false;
        } else if (!newEmailString.equals(emailString)) {
            mNewEmailLayout.setError(getResources().getString(R.string.la_account_edit_email_repeat_mismatch));
            return false;
        } else {
            mNewEmailLayout.setError(null);
            return true;
        }
    }

    protected boolean validateCurrentPassword() {
        String text = mPasswordLayout.getEditText().getText().toString();

        if (text.length() == 0) {
            mPasswordLayout.setError(getResources().getString(R.string.la_account_edit_password_required));
            return false;
        } else {
            mPasswordLayout.setError(null);
            return true;
        }
    }

    /**
     * Every validator runs even after one fails, because each sets or clears its own field's
     * error; short-circuiting would leave stale or missing messages on later fields.
     */
    protected boolean validateAll() {
        boolean valid = true;
        if (!validateEmail()) {
            valid = false;
        }
        if (!validateNewEmail()) {
            valid = false;
        }
        if (!validateCurrentPassword()) {
            valid = false;
        }
        return valid;
    }

    protected void saveEdit() {
        // The form is locked before validating, so the progress bar stays visible for the whole
        // save; onStop relies on that visibility.
        updateUserInteraction(false);

         if (validateAll()) {
            // The hash function is looked up for the account's current email, while the hash
            // itself is later computed with the new email typed in the form.
            mSXAuth.getHashFunctionId(new HashResponseListener(), mPerson.email);
        } else {
            // Validation failed, so unlock again and let the user correct the fields shown in
            // error.
            updateUserInteraction(true);
        }

    }

    protected class ActionBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int resId = v.getId();
            // Done starts a save; Cancel closes the host activity without saving.
            if (resId == R.id.action_done) {
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_save_name_button);
                saveEdit();
            } else if (resId ==R.id.action_cancel) {
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_cancel_name_button);
                getActivity().finish();
            }
        }
    }

    /**
     * Validates a field when it loses focus, through its TextInputLayout (which holds the EditText
     * in a frame). Other grandparents are ignored.
     */
    protected class ValidatingOnFocusChangeListener implements  View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only losing focus triggers validation, so a field being typed into keeps its
            // previous error state.
            if (!hasFocus) {
                ViewParent parent = view.getParent().getParent();
                if (parent instanceof TextInputLayout) {
                    validateInputField((TextInputLayout)parent);
                }
            }
        }
    }

    protected class HashResponseListener implements SXAuth.SXAuthHashFunctionResponse {
        @Override
        public void onCompleted(final int hashFunctionId, final int delay) {
            // The password is hashed with the new email text and the server-chosen function id, so
            // this can only be computed once getHashFunctionId has answered.
            final String passwordHash = mSXAuth.hashPassword(
                    mPasswordLayout.getEditText().getText().toString(),
                    mEmailLayout.getEditText().getText().toString(),
                    hashFunctionId
            );

            final Handler delayHandler = mDelayHandler;
            // The update waits the given delay plus 50 ms; with a delay of 200 it runs 250 ms
            // later. Posting through mDelayHandler lets onStop cancel it, after which onStart
            // restarts the whole save.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSXAuth.updateUsername(
                            new UpdateUserNameListener(),
                            mEmailLayout.getEditText().getText().toString(),
                            passwordHash
                    );
                    delayHandler.removeCallbacks(this);
                }
            }, delay + 50);
        }

        @Override
        public void onFailed(String errorMessage) {
            // Unlocking before the dialog appears lets the user retry with Done after dismissing
            // it.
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
    }

    protected class UpdateUserNameListener implements SXAuth.SXAuthUpdateUserResponse {
        @Override
        public void onCompleted() {
            // On success the form stays locked, and the activity is finished right after the
            // toast.
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        @Override
        public void onFailed(String errorMessage) {
            updateUserInteraction(true);
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(errorMessage);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

}
