/*
 * Edits the person's first name, infix, last name and gender, pre-filled from the person already
 * loaded by PersonController. onCreateView fills the fields and validates them at once, so stored
 * values that break the rules show their errors from the start; after that, each text field is
 * validated again whenever it loses focus. Done runs saveEdit, which locks the form, validates all
 * fields and sends a new PersonModel through updatePerson. UpdatePersonListener either finishes
 * the activity with a toast or unlocks the form and shows the error in a dialog.
 * setCustomActionBar must have been called before the view is created, since updateUserInteraction
 * enables the stored action views.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

public class AccountEditNameFragment extends BaseFragment {
    protected TextInputLayout mFirstNameLayout;
    protected TextInputLayout mInfixLayout;
    protected TextInputLayout mLastNameLayout;
    protected RadioGroup mGenderRadioGroup;
    protected RadioButton mMaleRadioButton;
    protected RadioButton mFemaleRadioButton;
    protected View mCancelActionView;
    protected View mDoneActionView;
    protected ProgressBar mProgressBar;
    protected LinearLayout mContentView;
    /** Scroll view of the content view that takes scrolling action*/
    protected ScrollView mScrollView;
    protected PersonController mPersonController;
    protected PersonModel mPerson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_edit_name_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_account_edit_progressbar);
        mContentView = (LinearLayout) view.findViewById(R.id.la_account_edit_contentview);
        mScrollView = (ScrollView) view.findViewById(R.id.la_account_edit_scrollview);

        mFirstNameLayout = (TextInputLayout)view.findViewById(R.id.la_account_edit_firstname_layout);
        mInfixLayout = (TextInputLayout)view.findViewById(R.id.la_account_edit_infix_layout);
        mLastNameLayout = (TextInputLayout)view.findViewById(R.id.la_account_edit_lastname_layout);
        mGenderRadioGroup = (RadioGroup)view.findViewById(R.id.la_account_edit_gender_group);
        mMaleRadioButton = (RadioButton)view.findViewById(R.id.la_account_edit_gender_male);
        mFemaleRadioButton = (RadioButton)view.findViewById(R.id.la_account_edit_gender_female);

        mPersonController = new PersonController(getActivity());
        // mPerson is dereferenced in setInputFields without a null check, so a person must already
        // be loaded when the view is created.
        mPerson = mPersonController.getLoadedPerson();

        // The fields are filled before the focus listeners below are attached, and setInputFields
        // validates them itself.
        setInputFields();
        // Needs the action views from setCustomActionBar, which the host activity calls before
        // this view exists.
        updateUserInteraction(true);

        // One shared listener; validateInputField picks the validator from the EditText's id.
        ValidatingOnFocusChangeListener onFocusChangeListener = new ValidatingOnFocusChangeListener();
        mFirstNameLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);
        mInfixLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);
        mLastNameLayout.getEditText().setOnFocusChangeListener(onFocusChangeListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setCustomActionBar(View cancelActionView, View doneActionView) {
        mCancelActionView = cancelActionView;
        mDoneActionView = doneActionView;

        ActionBarListener actionBarListener = new ActionBarListener();
        cancelActionView.setOnClickListener(actionBarListener);
        doneActionView.setOnClickListener(actionBarListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // mPersonController is null until onCreateView has run.
        if (mPersonController != null) {
            mPersonController.stop();
        }
    }

    protected boolean validateInputField(TextInputLayout inputTextLayout) {
        int resId = inputTextLayout.getEditText().getId();
        // Unknown ids yield false and leave every error untouched.
        return  resId == R.id.la_account_edit_firstname ? validateFirstName() :
                resId == R.id.la_account_edit_infix ? validateInfix() :
                resId == R.id.la_account_edit_lastname ? validateLastName() : false;
    }

    protected boolean validateFirstName() {
        String text = mFirstNameLayout.getEditText().getText().toString();

        // Empty text gets the "required" message, and anything else that fails
        // Validate.isFirstName gets the "not valid" one; only one message shows at a time.
        if (text.length() == 0) {
            mFirstNameLayout.setError(getResources().getString(R.string.la_account_edit_firstname_required));
             return false;
        } else if (!Validate.isFirstName(text)) {
            mFirstNameLayout.setError(getResources().getString(R.string.la_account_edit_firstname_not_valid));
            return false;
        } else {
            mFirstNameLayout.setError(null);
            return true;
        }
    }

    protected boolean validateInfix(){
        String text = mInfixLayout.getEditText().getText().toString();

        // The infix is optional: empty text passes, and non-empty text must satisfy
        // Validate.isInfix. This field has no "required" message.
        if (Validate.isInfix(text) || text.length() == 0) {
            mInfixLayout.setError(null);
            return true;
        } else {
            mInfixLayout.setError(getResources().getString(R.string.la_account_edit_infix_not_valid));
            return false;
        }
    }

    protected boolean validateLastName() {
        String text = mLastNameLayout.getEditText().getText().toString();

        if (text.length() == 0) {
            mLastNameLayout.setError(getResources().getString(R.string.la_account_edit_lastname_required));
            return false;
        } else if (!Validate.isLastName(text)) {
            mLastNameLayout.setError(getResources().getString(R.string.la_account_edit_lastname_not_valid));
            return false;
        } else {
            mLastNameLayout.setError(null);
            return true;
        }
    }

    /**
     * All three validators run, so each field gets its own error set or cleared even after an
     * earlier one fails.
     */
    protected boolean validateAll() {
        boolean valid = true;
        if (!validateFirstName()) {
            valid = false;
        }
        if (!validateInfix()) {
            valid = false;
        }
        if (!validateLastName()) {
            valid = false;
        }

        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), R.string.ga_account_edit_name);
    }

    protected void setInputFields() {
        // gender: 0 = male, 1 = female
        if (mPerson.gender == 0) {
            mMaleRadioButton.setChecked(true);
        } else if (mPerson.gender == 1) {
            mFemaleRadioButton.setChecked(true);
        }
        mFirstNameLayout.getEditText().setText(mPerson.firstName);
        mInfixLayout.getEditText().setText(mPerson.infix);
        mLastNameLayout.getEditText().setText(mPerson.lastName);

        validateAll();//Shows wrong values when passed in for editing
    }

    protected void updateUserInteraction(boolean interactionEnabled) {
        // A visible progress bar and disabled action views mark a save in flight, so Done cannot
        // start a second updatePerson call.
        mProgressBar.setVisibility(interactionEnabled ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(interactionEnabled);
        mDoneActionView.setEnabled(interactionEnabled);
        Utils.disableUserInteraction(mContentView, !interactionEnabled);
    }

    protected void saveEdit() {
        updateUserInteraction(false);

        if (validateAll()) {
            // The fresh model carries only the id, the three name fields and gender; no other
            // field of mPerson is copied into it.
            PersonModel person = new PersonModel();
            person.id = mPerson.id;
            person.firstName = mFirstNameLayout.getEditText().getText().toString();
            person.infix = mInfixLayout.getEditText().getText().toString();
            person.lastName = mLastNameLayout.getEditText().getText().toString();
            // gender: 0 = male, 1 = female, 2 = none selected
            if (mMaleRadioButton.isChecked()) {
                person.gender = 0;
            } else if (mFemaleRadioButton.isChecked()) {
                person.gender = 1;
            } else {
                person.gender = 2;
            }

            // The form stays locked until UpdatePersonListener reports back.
            mPersonController.updatePerson(new UpdatePersonListener(), person);
        } else {
            // The input is invalid, so unlock and let the user correct the marked fields.
            updateUserInteraction(true);
        }

    }

    protected class ActionBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int resId = v.getId();
            // Done saves; Cancel finishes the activity without saving, and any edits are dropped.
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
     * in a frame).
     */
    protected class ValidatingOnFocusChangeListener implements  View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Validation happens only on focus loss, so typing does not update the error text.
            if (!hasFocus) {
                ViewParent parent = view.getParent().getParent();
                if (parent instanceof TextInputLayout) {
                    validateInputField((TextInputLayout)parent);
                }
            }
        }
    }

    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener {
        @Override
        public void onLoadingCompleted() {
            // Success finishes the activity right after the toast, leaving the form locked.
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        @Override
        public void onLoadingFailed(String errorMessage) {
            // The form is unlocked before the dialog so the user can edit and press Done again
            // after dismissing it.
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
