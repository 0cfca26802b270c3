/*
 * Edits the phone number of the loaded person. The field is prefilled from that person, checked
 * when it loses focus and again on done, and saved by sending a new PersonModel that carries only
 * the id, the phone number and its phone number id through PersonController. Input is disabled
 * while the update runs; the failure callback re-enables it and shows the message, and success
 * closes the activity. setCustomActionBar must be called before onCreateView, because onCreateView
 * enables the action views.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

public class AccountEditPhoneFragment extends BaseFragment {

    protected ProgressBar mProgressBar;
    protected LinearLayout mContentView;
    protected TextInputLayout mPhone;
    protected PersonModel mPerson;
    protected View mCancelActionView;
    protected View mDoneActionView;
    protected PersonController mPersonController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_edit_phone_fragment, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.la_account_edit_progressbar);
        mProgressBar.setVisibility(View.INVISIBLE);
        mContentView = (LinearLayout) rootView.findViewById(R.id.la_account_edit_contentview);

        mPhone = (TextInputLayout) rootView.findViewById(R.id.la_account_edit_phone_layout);

        mPersonController = new PersonController(getActivity());
        mPerson = mPersonController.getLoadedPerson();

        // mPerson is read here without a null check, so a loaded person is required before the
        // view is created.
        setInputFields();
        updateUserInteraction(true);

        FocusChangeListener focusChangeListener = new FocusChangeListener();
        // Validates as the user leaves the field, not only when done is tapped.
        mPhone.getEditText().setOnFocusChangeListener(focusChangeListener);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mPersonController != null) {
            mPersonController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), R.string.ga_account_edit_phone);
    }

    public void setCustomActionBar(View cancelView, View doneView) {
        mCancelActionView = cancelView;
        mDoneActionView =  doneView;

        ActionBarListener actionBarListener = new ActionBarListener();
        mCancelActionView.setOnClickListener(actionBarListener);
        mDoneActionView.setOnClickListener(actionBarListener);
    }

    /**
     * Picks the validator by the EditText's id; an id without a case returns false and sets no
     * error.
     */
    protected boolean validateInputField(TextInputLayout inputLayout) {
        int id = inputLayout.getEditText().getId();
        boolean isValid = false;

        switch (id) {
            case R.id.la_account_edit_phone:
                isValid = validatePhone();
                break;

            default:
                break;
        }

        return isValid;
    }

    protected boolean validateAll() {
        boolean isValid = true;

        isValid &= validatePhone();

        return isValid;
    }

    protected boolean validatePhone() {
        boolean isValid = false;

        String phoneNumber = mPhone.getEditText().getText().toString();

        if (phoneNumber.length() == 0) {
            mPhone.setError(getString(R.string.la_account_edit_phonenumber_required));
        } else if (!Validate.isPhoneNumberNL(phoneNumber)) {
            mPhone.setError(getString(R.string.la_account_edit_phonenumber_not_valid));
        } else {
            mPhone.setError(null);
            isValid = true;
        }

        return isValid;
    }

    protected void updateUserInteraction(boolean enable) {
        mProgressBar.setVisibility((enable) ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(enable);
        mDoneActionView.setEnabled(enable);
        Utils.disableUserInteraction(mContentView, !enable);
    }

    protected class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();

            if(id == R.id.action_done) { // save Activity data
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_save_phone_button);
                saveEdit();
            } else if(id == R.id.action_cancel) {
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_cancel_phone_button);
                getActivity().finish();
            }
        }
    }

    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener {

        @Override
        public void onLoadingFailed(String errorString) {
            // Re-enables input so the user can correct the number and retry.
            updateUserInteraction(true);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(errorString);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onLoadingCompleted() {
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            // Success leaves input disabled and closes the activity.
            getActivity().finish();
        }
    }

    protected void saveEdit() {
        // Disabled before validation; invalid input re-enables it at once so the error can be
        // fixed.
        updateUserInteraction(false);

        if (validateAll()) {
            // A fresh model carries only the id, phone number and phone number id; every other
            // field keeps the model's default value.
            PersonModel person = new PersonModel();
            person.id = mPerson.id;

            person.phoneNumber = mPhone.getEditText().getText().toString();
            person.phoneNumberId = mPerson.phoneNumberId;
            mPersonController.updatePerson(new UpdatePersonListener(), person);
        }else{
            updateUserInteraction(true);
        }
    }

    protected void setInputFields() {
        // Prefills the field with the stored number of the loaded person.
        mPhone.getEditText().setText(mPerson.phoneNumber);
    }

    protected class FocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus) {
                // the view has lost focus. do we have valid contents?
                ViewParent viewParent = view.getParent().getParent();

                // TextInputLayout holds its EditText in a frame. With any other grandparent, the
                // check is skipped.
                if (viewParent instanceof TextInputLayout) {
                    TextInputLayout inputLayout = (TextInputLayout) viewParent;
                    // The returned boolean is ignored; the call is made for the error text it sets
                    // or clears on the layout.
                    validateInputField(inputLayout);
                }
            }
        }
    }
}
