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
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

/**
 * Fragment for editing the address.
 */
public class AccountEditAddressFragment extends BaseFragment {

    /**
     * Views and values used for custom action bar with done/cancel actions.
     */
    protected View mCancelActionView;
    protected View mDoneActionView;

    /**
     * The progress bar.
     */
    protected ProgressBar mProgressBar;

    /**
     * The linear layout that contains all the views.
     */
    protected LinearLayout mContentView;

    /**
     * The text input layouts
     */
    protected TextInputLayout mPostalCodeLayout;
    protected TextInputLayout mHouseNumberLayout;
    protected TextInputLayout mHouseNumberAdditionLayout;
    protected TextInputLayout mStreetLayout;
    protected TextInputLayout mCityLayout;

    /**
     * The person controller.
     */
    protected PersonController mPersonController;

    /**
     * The person model.
     */
    protected PersonModel mPerson;

    /**
     * The order controller.
     */
    protected OrderController mOrderController;

    /**
     * Tracking var to send overruled address when updating the person.
     * Set when the address lookup failed and street and city were entered manually.
     */
    protected boolean mOverRuledAddress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_edit_address_fragment, container, false);

        // init progress bar
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_account_edit_progressbar);

        // init content view
        mContentView = (LinearLayout) view.findViewById(R.id.la_account_edit_contentview);

        // init address views
        mPostalCodeLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_postalcode_layout);
        // Each EditText must be inflated inside its TextInputLayout; getEditText() is dereferenced
        // right away.
        mPostalCodeLayout.getEditText().setOnFocusChangeListener(new FocusChangeListener());
        mHouseNumberLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_housenumber_layout);
        mHouseNumberLayout.getEditText().setOnFocusChangeListener(new FocusChangeListener());
        mHouseNumberAdditionLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_housenumber_addition_layout);
        mStreetLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_street_layout);
        mCityLayout = (TextInputLayout) view.findViewById(R.id.la_account_edit_city_layout);

        // init controllers
        mPersonController = new PersonController(getActivity());
        // The person must already be loaded by the controller; setInputFields reads its fields
        // straight away.
        mPerson = mPersonController.getLoadedPerson();
        mOrderController = new OrderController(getActivity());

        // Fills the fields before interaction is enabled, so the first validation shows errors for
        // the stored address.
        setInputFields();
        // enable user interaction
        updateUserInteraction(true);

        // init the focus change listener
        FocusChangeListener focusChangeListener = new FocusChangeListener();
        mPostalCodeLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mHouseNumberLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mHouseNumberAdditionLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mStreetLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mCityLayout.getEditText().setOnFocusChangeListener(focusChangeListener);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        // The controllers are only created in onCreateView, so they can still be null when the
        // fragment stops.
        if(mPersonController != null){
            mPersonController.stop();
        }
        if(mOrderController != null){
            mOrderController.stop();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // track screen view
        Utils.createGAScreenView(getActivity(), R.string.ga_account_edit_address);
    }

    /**
     * Sets done and cancel action views to the fragment and sets click listener to them
     * @param cancelActionView custom action bar cancel item
     * @param doneActionView custom action bar done item
     */
    public void setCustomActionBar(View cancelActionView, View doneActionView){
        // Must be called before the fragment's view is created; updateUserInteraction dereferences
        // both views.
        mCancelActionView = cancelActionView;
        mDoneActionView = doneActionView;

        // add action bar listener
        ActionBarListener actionBarListener = new ActionBarListener();
        mCancelActionView.setOnClickListener(actionBarListener);
        mDoneActionView.setOnClickListener(actionBarListener);
    }

    /**
     * Validates the given input field.
     * @param inputLayout the layout that contains the field and error message to be validated.
     * @return is valid?
     */
    protected boolean validateInputField(TextInputLayout inputLayout){
        // The postal code is matched by its EditText id; the other fields, whose EditTexts have no
        // id, by their TextInputLayout.
        int editTextId = inputLayout.getEditText().getId();
        boolean isValid = false;
        // determine the view that we need to check
        if(editTextId == R.id.la_account_edit_postalcode){
            isValid = validatePostalCode();
        } else if(inputLayout == mHouseNumberLayout){
            isValid = validateHouseNumber();
        } else if(inputLayout == mHouseNumberAdditionLayout){
            isValid = validateHouseNumberAddition();
        } else if(inputLayout == mStreetLayout){
            isValid = validateStreet();
        } else if(inputLayout == mCityLayout){
            isValid = validateCity();
        }
        return isValid;
    }

    /**
     * Validate all input fields.
     * @return true if everything is ok, false otherwise
     */
    protected boolean validateAll(){
        // Uses &= rather than &&, so every validator runs and each field shows its own error even
        // after an earlier one fails.
        boolean isValid = true;
        isValid &= validatePostalCode();
        isValid &= validateHouseNumber();
        isValid &= validateHouseNumberAddition();
        isValid &= validateStreet();
        isValid &= validateCity();
        return isValid;
    }

    /**
     * Validates the postal code.
     * @return true if everything is ok, false otherwise
     */
    protected boolean validatePostalCode(){
        // user enters a dutch postal code
        boolean isValid = false;
        String inputValue = mPostalCodeLayout.getEditText().getText().toString();
        // An empty field gets the "required" message instead of the "not valid" one.
        if(inputValue.length() == 0){
            mPostalCodeLayout.setError(getResources().getString(R.string.la_account_edit_postal_code_required));
        } else if(!Validate.isPostalCodeNL(inputValue)){
            mPostalCodeLayout.setError(getResources().getString(R.string.la_account_edit_postal_code_not_valid));
        }
        else {
            mPostalCodeLayout.setError(null);
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validates the house number.
     * @return true if everything is ok, false otherwise
     */
    protected boolean validateHouseNumber(){
        // number
        boolean isValid = false;
        String inputValue = mHouseNumberLayout.getEditText().getText().toString();
        if(inputValue.length() == 0){
            mHouseNumberLayout.setError(getResources().getString(R.string.la_account_edit_housenumber_required));
        } else if(!Validate.isHouseNumberOnly(inputValue)){
            mHouseNumberLayout.setError(getResources().getString(R.string.la_account_edit_housenumber_not_valid));
        }
        else {
            mHouseNumberLayout.setError(null);
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validates the house number addition
     * @return true if everything is ok, false otherwise
     */
    protected boolean validateHouseNumberAddition(){
        boolean isValid = true;
        String inputValue = mHouseNumberAdditionLayout.getEditText().getText().toString();
        // The addition is optional: an empty value passes and clears any earlier error.
        if(inputValue.length() != 0 && !Validate.isHouseNumberAddition(inputValue)){
            isValid = false;
            mHouseNumberAdditionLayout.setError(getResources().getString(R.string.la_account_edit_housenumber_addition_not_valid));
        }
        else {
            mHouseNumberAdditionLayout.setError(null);
        }
        return isValid;
    }

    /**
     * Validates the street.
     * @return true if everything is ok, false otherwise
     */
    protected boolean validateStreet(){
        boolean isValid = false;
        String inputValue = mStreetLayout.getEditText().getText().toString();
        if(inputValue.length() == 0){
            mStreetLayout.setError(getResources().getString(R.string.la_account_edit_street_required));
        } else if(!Validate.isStreet(inputValue)){
            mStreetLayout.setError(getResources().getString(R.string.la_account_edit_street_not_valid));
        }
        else {
            mStreetLayout.setError(null);
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validates the city.
     * @return true if everything is ok, false otherwise
     */
    protected boolean validateCity(){
        boolean isValid = false;
        String inputValue = mCityLayout.getEditText().getText().toString();
        if(inputValue.length() == 0){
            mCityLayout.setError(getResources().getString(R.string.la_account_edit_city_required));
        } else if(!Validate.isCity(inputValue)){
            mCityLayout.setError(getResources().getString(R.string.la_account_edit_city_not_valid));
        }
        else {
            mCityLayout.setError(null);
            isValid = true;
        }
        return isValid;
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
     * Edits the address.
     */
    protected void saveEdit(){
        // Input is locked before validating. It is unlocked again below on failure, or by the
        // update listener when the request fails.
        updateUserInteraction(false);
        // only update if everything is ok
        if(validateAll()){

            // A fresh model carries only what is set here: the ids that select the record, plus
            // the address fields.
            PersonModel person = new PersonModel();
            // set id to be able to update
            person.id = mPerson.id;
            person.addressId = mPerson.addressId;
            // these field values may have been updated by the user
            person.street = mStreetLayout.getEditText().getText().toString();
            // Non-digit characters are stripped before parsing, e.g. " 12 " becomes 12. This runs
            // only after validateHouseNumber has accepted the text.
            person.houseNumber = Integer.parseInt(mHouseNumberLayout.getEditText().getText().toString().replaceAll("[\\D]", ""));
            person.houseNumberAddition = mHouseNumberAdditionLayout.getEditText().getText().toString();
            person.street = mStreetLayout.getEditText().getText().toString();
            person.postalCode = mPostalCodeLayout.getEditText().getText().toString();
            person.city = mCityLayout.getEditText().getText().toString();
            // Tells the server whether street and city came from the lookup or were typed by hand.
            person.overruledAddress = mOverRuledAddress;

            mPersonController.updatePerson(new UpdatePersonListener(), person);
        } else {
            updateUserInteraction(true);
        }
    }

    /**
     * Set the input fields to the person data.
     */
    protected void setInputFields(){
        mStreetLayout.getEditText().setText(mPerson.street);
        mHouseNumberLayout.getEditText().setText(String.valueOf(mPerson.houseNumber));
        mHouseNumberAdditionLayout.getEditText().setText(mPerson.houseNumberAddition);
        mPostalCodeLayout.getEditText().setText(mPerson.postalCode);
        mCityLayout.getEditText().setText(mPerson.city);

        // street and city are filled in by the address lookup
        mStreetLayout.getEditText().setEnabled(false);
        mCityLayout.getEditText().setEnabled(false);
        // Validates once on load, so stored data that no longer passes is flagged at once.
        validateAll();
    }

    /**
     * Handles the controller callbacks for updating person.
     */
    protected class UpdatePersonListener implements PersonController.EditPersonControllerListener{

        @Override
        public void onLoadingFailed(String errorString) {
            // Unlocks the form so the user can correct the input and try again.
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
     * Handles the controller callbacks for looking up the address.
     */
    protected class LookupListener implements OrderController.LookUpAddressListener{

        /**
         * Called when no address is found for the postal code and house number.
         */
        @Override
        public void onFailed(String errorString) {

            // let the user enter street and city manually
            mStreetLayout.getEditText().setText("");
            mCityLayout.getEditText().setText("");
            mStreetLayout.getEditText().setEnabled(true);
            mCityLayout.getEditText().setEnabled(true);
            mOverRuledAddress = true;
        }

        @Override
        public void onCompleted(String street, String city) {

            // set street and city values
            mStreetLayout.getEditText().setText(street);
            mCityLayout.getEditText().setText(city);
            mStreetLayout.getEditText().setEnabled(false);
            mCityLayout.getEditText().setEnabled(false);
            mOverRuledAddress = false;
        }
    }

    /**
     * Listens for focus changes on the edit texts
     */
    protected class FocusChangeListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int res = v.getId();

            // lookup for address for both post code and house number
            if(res == R.id.la_account_edit_postalcode || res == R.id.la_account_edit_housenumber){
                String postalCode = mPostalCodeLayout.getEditText().getText().toString();
                String houseNumber = mHouseNumberLayout.getEditText().getText().toString();
                // Only runs on focus loss and only when both values are present. Every such focus
                // change starts a new lookup.
                if(!hasFocus && postalCode.length() > 0 && houseNumber.length() > 0){
                    mOrderController.lookupAddress(postalCode, houseNumber, new LookupListener());
                }
            }

            // validate text views on focus out
            if(!hasFocus){
                // validateInputField expects the TextInputLayout, not the EditText, which it holds
                // in a frame: the parent's parent is passed up.
                ViewParent parent = v.getParent().getParent();
                if(parent instanceof TextInputLayout){
                    validateInputField((TextInputLayout)parent);
                }
            }
        }
    }

    /**
     * Listens for actions of the done/cancel actions on the custom action bar.
     */
    protected class ActionBarListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int itemId = v.getId();

            // The done and cancel views are told apart by their ids, which come from the activity
            // layout.
            if(itemId == R.id.action_done){

                // track action
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_save_address_button);

                // save edited values
                saveEdit();

            } else if(itemId == R.id.action_cancel){

                // track action
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_cancel_address_button);

                // close activity
                getActivity().finish();
            }
        }
    }
}
