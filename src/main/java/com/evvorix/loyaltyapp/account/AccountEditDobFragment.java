package com.evvorix.loyaltyapp.account;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment for editing date of birth in account edit.
 */
public class AccountEditDobFragment extends BaseFragment {

    /**
     * Views and values used for custom action bar with done/cancel actions.
     */
    protected View mCancelActionView;
    protected View mDoneActionView;

    /**
     * The progress bar and content view.
     */
    protected ProgressBar mProgressBar;
    protected LinearLayout mContentView;

    /**
     * The date of birth input layout
     */
    protected TextInputLayout mDobLayout;

    /**
     * The person controller.
     */
    protected PersonController mPersonController;

    /**
     * The person.
     */
    protected PersonModel mPerson;

    /**
     * Selected DOB.
     */
    protected Date mDob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_edit_dob_fragment, container, false);

        // init progress bar
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_account_edit_progressbar);

        // init content view
        mContentView = (LinearLayout) view.findViewById(R.id.la_account_edit_contentview);

        // init the dob view
        mDobLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_dob_layout);
        mDobLayout.getEditText().setOnClickListener(new DobOnClickListener());


        // init controllers
        mPersonController = new PersonController(getActivity());
        // The person must already be loaded; setInputFields reads dateOfBirth straight away.
        mPerson = mPersonController.getLoadedPerson();

        // Sets mDob before interaction is enabled, so the date is in place before the form
        // unlocks.
        setInputFields();
        // enable user interaction
        updateUserInteraction(true);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        if(mPersonController != null){
            mPersonController.stop();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // track screen view
        Utils.createGAScreenView(getActivity(), R.string.ga_account_edit_dob);
    }

    /**
     * Sets done and cancel action views to the fragment and sets click listener to them
     * @param cancelActionView custom action bar cancel item
     * @param doneActionView custom action bar done item
     */
    public void setCustomActionBar(View cancelActionView, View doneActionView){
        mCancelActionView = cancelActionView;
        mDoneActionView = doneActionView;

        // add action bar listener
        ActionBarListener actionBarListener = new ActionBarListener();
        mCancelActionView.setOnClickListener(actionBarListener);
        mDoneActionView.setOnClickListener(actionBarListener);
    }

    /**
     * Updates the user interaction parts such as the editable input fields, done/cancel buttons and progress bar.
     * @param enabled should the user interactions be enabled or not
     */
    protected void updateUserInteraction(boolean enabled){
        // toggle progressbar
        mProgressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);

        // disable menu buttons
        mCancelActionView.setEnabled(enabled);
        mDoneActionView.setEnabled(enabled);

        // toggle the input fields
        Utils.disableUserInteraction(mContentView, !enabled);
    }

    /**
     * Set the input fields to the person data.
     */
    protected void setInputFields(){
        // mDob holds the value that is saved. The text field is only a formatted display of it.
        mDob = mPerson.dateOfBirth;
        mDobLayout.getEditText().setText(formatDob(mPerson.dateOfBirth));
    }

    /**
     * Formats the date of birth for display.
     * @param dob the date of birth to format
     */
    protected String formatDob(Date dob){
        String displayDate = "";

        // Locale-dependent long format, e.g. 5 March 1990 shows as "5 March 1990" with an English
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
        displayDate = sdf.format(dob);

        return displayDate;
    }

    /**
     * Edits the personal information.
     */
    protected void saveEdit(){
        // The form stays locked until the update listener reports back, or until validation fails
        // below.
        updateUserInteraction(false);
        // only update if everything is ok
        if(validateAll()){
            // Only the id and the date of birth are set on the model sent for update.
            PersonModel person = new PersonModel();
            // set id to be able to update
            person.id = mPerson.id;
            // fields which are allowed to edit
            person.dateOfBirth = mDob;
            mPersonController.updatePerson(new UpdatePersonListener(), person);
        } else {
            updateUserInteraction(true);
        }
    }

    /**
     * Validate date of birth.
     * @return true if everything is ok, false otherwise
     */
    protected boolean validateDob(){
        boolean isValid = false;
        String inputValue = mDobLayout.getEditText().getText().toString();
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        Calendar dobCal = Calendar.getInstance();

        if(mDob != null) {
            dobCal.setTime(mDob);
        }

        int minSignUpAge = Config.getInstance(getActivity()).MIN_SIGN_UP_AGE();
        Calendar minAgeCal = (Calendar) dobCal.clone();
        minAgeCal.add(Calendar.YEAR, minSignUpAge);
        int maxSignUpYr = Config.getInstance(getActivity()).MAX_SIGN_UP_YEAR();

        // The text and mDob must both be present. mDob is checked because the field only shows it.
        if(inputValue.length() == 0 || mDob == null){
            mDobLayout.setError(getString(R.string.la_account_edit_date_of_birth_required));
        } else if(minAgeCal.after(today)){
            mDobLayout.setError(getString(R.string.la_account_edit_date_of_birth_min_signup_feedback));
        } else if(dobCal.get(Calendar.YEAR) < maxSignUpYr) {
            mDobLayout.setError(getString(R.string.la_account_edit_date_of_birth_max_signup_feedback));
        } else {
            mDobLayout.setError(null);
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validate all input fields.
     * @return true if everything is ok, false otherwise
     */
    protected boolean validateAll(){
        boolean isValid = true;
        // Kept in the same shape as the other editors so more checks can be chained with &=.
        isValid &= validateDob();
        return isValid;
    }

    /**
     * Shows date picker dialog.
     */
    protected void showDatePicker(){
        // With no date of birth set, the picker opens on today's date.
        Calendar c = Calendar.getInstance();
        if(mDob != null) {
            c.setTime(mDob); // Date
        }
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, which matches what DatePickerDialog expects.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Creating and setting up DatePickerDialog
        DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialogListener(), year, month, day);
        pickerDialog.show();
    }

    /**
     * Handles the controller callbacks for updating person.
     */
    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener{

        @Override
        public void onLoadingFailed(String errorString) {
            // Unlocks the form so the user can pick another date and retry.
            updateUserInteraction(true);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

            // on custom dialog ok clicked
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener(){
                @Override
                public void onClick(){
                    dialog.dismiss();
                }
            });

            // set the title and error message and show dialog
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(errorString);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onLoadingCompleted() {
            // show toast and close activity
            Toast.makeText(getActivity(), R.string.la_account_edit_saved_toast, Toast.LENGTH_SHORT).show();
            // On success the editor closes; the form stays locked until then.
            getActivity().finish();
        }
    }

    /**
     * Custom on click listener for the date of birth view.
     */
    protected class DobOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            showDatePicker();
        }
    }

    /**
     * The date picker dialog callbacks.
     */
    protected class DatePickerDialogListener implements DatePickerDialog.OnDateSetListener{

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // create date from format
            month = month + 1;
            String dateString = year + "-" + month + "-" + day;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                // try to parse the date
                mDob = format.parse(dateString);
            } catch (ParseException e) {
                // If parsing fails, mDob keeps its previous value, and the field below shows that
                // value again.
                e.printStackTrace();
            }
            // set display string
            mDobLayout.getEditText().setText(formatDob(mDob));
        }
    }

    /**
     * Listens for actions of the done/cancel actions on the custom action bar.
     */
    protected class ActionBarListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int itemId = v.getId();

            // Ids come from the activity layout passed in through setCustomActionBar.
            if(itemId == R.id.action_done){

                // track action
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_save_dob_button);

                // save edited values
                saveEdit();

            } else if(itemId == R.id.action_cancel){

                // track action
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_cancel_dob_button);

                // close activity
                getActivity().finish();
            }
        }
    }
}
