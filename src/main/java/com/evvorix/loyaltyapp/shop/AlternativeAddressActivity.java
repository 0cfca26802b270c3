/*
 * Collects a delivery address and recipient name for a shop cart and hands it back to the calling
 * activity as a result intent. onCreate pre-fills the name from the loaded person and requests the
 * order address history, which swaps a prompt-only spinner adapter for one listing past addresses.
 * Picking an address or leaving the postal code or house number field starts an address lookup,
 * and LookupListener either fills hidden street and city fields or reveals them for manual entry.
 * The done button runs checkAdresOnSave, which reaches saveEdit either directly or through a
 * save-mode lookup; saveEdit validates every field and finishes with the address. The spinner
 * handler and the listeners share mAddressList, mIgnorePromptSelection and mOverRuledAddress.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.ArrayList;

public class AlternativeAddressActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "AlternativeAddressAct";

    /**
     * Read from saved state when it holds cartId, otherwise from the intent extras;
     * onSaveInstanceState writes it back under the same key so it survives recreation.
     */
    protected String mCartId;

    protected String mPartnerId;

    protected ProgressBar mProgressBar;

    protected View mCancelActionView;

    protected View mDoneActionView;

    protected ScrollView mScrollView;

    protected TextView mAddressAddressLabel;

    protected Spinner mAddressesSpinner;

    protected TextInputLayout mZipcodeTextInputLayout;

    protected TextInputLayout mHouseNumberTextInputLayout;

    protected TextInputLayout mHouseNumberAdditionTextInputLayout;

    protected TextInputLayout mStreetTextInputLayout;

    protected TextInputLayout mCityTextInputLayout;

    protected TextInputLayout mFirstNameTextInputLayout;

    protected TextInputLayout mInfixTextInputLayout;

    protected TextInputLayout mLastNameTextInputLayout;

    protected PersonController mPersonController;

    protected PersonModel mPerson;

    /**
     * True after a failed lookup, when street and city are shown for manual entry; a successful
     * lookup resets it, and saveEdit copies it into the returned address.
     */
    protected boolean mOverRuledAddress = false;

    protected OrderController mOrderController;

    /**
     * Null until the history request completes; entry i belongs to spinner position i + 1, because
     * position 0 is always the prompt.
     */
    protected ArrayList<OrderDeliveryAddressModel> mAddressList;

    /**
     * Set when the first adapter or the history adapter is put on the spinner, so the resulting
     * automatic selection of the prompt entry does not clear the fields.
     */
    private boolean mIgnorePromptSelection = false;

    /**
     * Set by onStop so onStart knows the history request may have been cancelled before it
     * delivered mAddressList.
     */
    private boolean mHistoryStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so a recreated activity keeps the ids it had even if
        // the intent changed.
        if (savedInstanceState != null && savedInstanceState.containsKey("cartId")) {
            mCartId = savedInstanceState.getString("cartId");
            mPartnerId = savedInstanceState.getString("partnerId");
        }
        else {
            mCartId = getIntent().getStringExtra("cartId");
            mPartnerId = getIntent().getStringExtra("partnerId");
        }

        // Missing ids are only logged; the screen still opens and works without them.
        if (mCartId == null || mPartnerId == null) {
            Log.e(TAG, "no cartId or partnerID set");
        }

        setContentView(R.layout.alternative_address_activity);

        mScrollView = (ScrollView)findViewById(R.id.la_shop_alternative_address_scrollview);

        mAddressesSpinner = (Spinner)findViewById(R.id.la_shop_alternative_address_address_spinner);

        mZipcodeTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_zip_code_text_input_layout);
        mHouseNumberTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_address_house_number_text_input_layout);
        mHouseNumberAdditionTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_house_number_addition_text_input_layout);
        mStreetTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_street_text_input_layout);
        mCityTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_city_text_input_layout);

        mFirstNameTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_first_name_text_input_layout);
        mInfixTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_infix_text_input_layout);
        mLastNameTextInputLayout = (TextInputLayout)findViewById(R.id.la_shop_alternative_address_last_name_text_input_layout);

        mAddressAddressLabel = (TextView)findViewById(R.id.la_shop_alternative_address_address_label);

        mProgressBar = (ProgressBar) findViewById(R.id.la_shop_alternative_address_progress_bar);
        // Hidden until saveEdit disables interaction; updateUserInteraction toggles it together
        // with the buttons.
        mProgressBar.setVisibility(View.INVISIBLE);

        mPersonController = new PersonController(this);
        mPerson = mPersonController.getLoadedPerson();
        // With no loaded person the name fields start empty and must be typed in.
        if (mPerson != null) {
            mFirstNameTextInputLayout.getEditText().setText(mPerson.firstName);
            mInfixTextInputLayout.getEditText().setText(mPerson.infix);
            mLastNameTextInputLayout.getEditText().setText(mPerson.lastName);
        }

        mOrderController = new OrderController(this);

        // fill Addresses Spinner
        mOrderController.orderHistory(new AddressHistoryListener());

        mCancelActionView = findViewById(R.id.action_cancel);
        mCancelActionView.setOnClickListener(this);

        mDoneActionView = findViewById(R.id.action_done);
        mDoneActionView.setOnClickListener(this);

        // Until the history arrives the spinner holds just the prompt string, so position 0 is the
        // only selectable entry.
        ArrayList<String> addresses = new ArrayList<String>();
        addresses.add(getResources()
                .getString(R.string.la_shop_alternative_address_choose_address));
        ArrayAdapter <String>addressAdapter = new ArrayAdapter<String> (this, R.layout.alt_spinner_item, addresses);
        addressAdapter.setDropDownViewResource(R.layout.alt_spinner_drop_down_item);
        // Must be set before setAdapter: the adapter change leads to a selection of position 0,
        // and the first such callback consumes the flag instead of clearing the address fields.
        mIgnorePromptSelection = true;
        mAddressesSpinner.setAdapter(addressAdapter);
        mAddressesSpinner.setOnItemSelectedListener(new AddressSpinnerHandler());

        // One listener instance serves all eight edit texts; it branches on the focused view's id.
        FocusChangeListener focusChangeListener = new FocusChangeListener();
        mZipcodeTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mHouseNumberTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mHouseNumberAdditionTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mStreetTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mCityTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mFirstNameTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mInfixTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);
        mLastNameTextInputLayout.getEditText().setOnFocusChangeListener(focusChangeListener);

        // Street and city stay hidden until a lookup fails; checkAdresOnSave uses their visibility
        // to decide whether another lookup is needed.
        mStreetTextInputLayout.setVisibility(View.GONE);
        mCityTextInputLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cartId", mCartId);
        outState.putString("partnerId", mPartnerId);
    }

    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(this, R.string.ga_shop_order_alternative_address);
    }

    public void onStop() {
        super.onStop();
        // Stopping the controller can cut off a pending history request, which is why the flag is
        // set so onStart can retry.
        mOrderController.stop();
        mHistoryStopped = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An address history load cut off by onStop starts again.
        if (mHistoryStopped && mAddressList == null) {
            mOrderController.orderHistory(new AddressHistoryListener());
        }
        mHistoryStopped = false;
    }

    @Override
    public void onClick(View view) {
        // Done may finish only after an asynchronous lookup completes. Cancel finishes without
        // calling setResult, so the caller receives Android's default RESULT_CANCELED.
        switch (view.getId()) {
            case R.id.action_done:
                Utils.createGAEventButtonPress(this, R.string.ga_shop_order_alternative_address_done);
                this.checkAdresOnSave();
                break;
            case R.id.action_cancel:
                Utils.createGAEventButtonPress(this, R.string.ga_shop_order_alternative_address_cancel);
                finish();
        }
    }

    /**
     * Maps spinner positions onto the address fields: position 0 is the prompt, and every other
     * position indexes mAddressList with an offset of one.
     */
    protected class AddressSpinnerHandler implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            // Example: after a history of three addresses the adapter has four entries, and
            // choosing position 2 reads mAddressList.get(1).
            if (pos == 0 && mIgnorePromptSelection) {
                mIgnorePromptSelection = false;
            } else if (pos == 0) {
                mZipcodeTextInputLayout.getEditText().setText("");
                mHouseNumberTextInputLayout.getEditText().setText("");
                mHouseNumberAdditionTextInputLayout.getEditText().setText("");
                mStreetTextInputLayout.getEditText().setText("");
                mCityTextInputLayout.getEditText().setText("");
                mAddressAddressLabel.setText(getResources()
                        .getString(R.string.la_shop_alternative_address_address_postal_code_line));
            } else {
                // The stored street and city are passed to the lookup as fallback values, so a
                // failed lookup pre-fills the manual fields with them instead of leaving them
                // empty.
                OrderDeliveryAddressModel addressObject = mAddressList.get(pos - 1);
                mZipcodeTextInputLayout.getEditText().setText(addressObject.postalCode);
                mHouseNumberTextInputLayout.getEditText().setText(String.valueOf(addressObject.houseNumber));
                mHouseNumberAdditionTextInputLayout.getEditText().setText(addressObject.houseNumberAddition);

                // Postal code and number are read back from the edit texts, so the lookup gets the
                // same strings the user sees, including the house number converted with
                // String.valueOf.
                mOrderController.lookupAddress(mZipcodeTextInputLayout.getEditText().getText().toString(),
                        mHouseNumberTextInputLayout.getEditText().getText().toString(),
                        new LookupListener(addressObject.street, addressObject.city));
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Turns the address history into spinner labels, keeping the list order so that position minus
     * one indexes mAddressList.
     */
    protected class AddressHistoryListener implements OrderController.OrderAddressHistoryListener {

        @Override
        public void onCompleted(ArrayList<OrderDeliveryAddressModel> addressList) {
            mAddressList = addressList;
            ArrayList<String> addresses = new ArrayList<String>();
            addresses.add(getResources()
                    .getString(R.string.la_shop_alternative_address_choose_address));
            for (OrderDeliveryAddressModel addressObject :  mAddressList) {
                String address;
                // Example: street Dorpsstraat, number 12, city Utrecht gives "Dorpsstraat 12,
                // Utrecht"; with addition A it gives "Dorpsstraat 12A, Utrecht".
                if (addressObject.houseNumberAddition == null) {
                    address = String.format("%s %d, %s", addressObject.street,
                            addressObject.houseNumber,
                            addressObject.city);
                } else {
                    address = String.format("%s %d%s, %s", addressObject.street,
                            addressObject.houseNumber,
                            addressObject.houseNumberAddition,
                            addressObject.city);
                }
                addresses.add(address);
            }

            // Replacing the adapter resets the selection to position 0. Without the flag, that
            // callback would wipe a postal code and house number the user may already have typed.
            mIgnorePromptSelection = true;
            ArrayAdapter <String>addressAdapter = new ArrayAdapter<String> (AlternativeAddressActivity.this, R.layout.alt_spinner_item, addresses);
            addressAdapter.setDropDownViewResource(R.layout.alt_spinner_drop_down_item);
            mAddressesSpinner.setAdapter(addressAdapter);
            // A new handler is attached, but the flag lives on the activity, so the old and new
            // handlers share it.
            mAddressesSpinner.setOnItemSelectedListener(new AddressSpinnerHandler());
        }

        @Override
        public void onFailed(String errorString) {
            // do nothing
        }
    }

    protected class FocusChangeListener implements View.OnFocusChangeListener  {

        @Override
        public void onFocusChange(View edittext, boolean hasFocus) {
            int resId = edittext.getId();
            // A lookup runs only when focus leaves the postal code or house number field and both
            // fields hold text; a field gaining focus never triggers one.
            if (resId == R.id.la_shop_alternative_address_zip_code_edit_text ||
                    resId == R.id.la_shop_alternative_address_address_house_number_edit_text) {

                String postalCode = mZipcodeTextInputLayout.getEditText().getText().toString();
                String houseNumber = mHouseNumberTextInputLayout.getEditText().getText().toString();

                if (!hasFocus && postalCode.length() > 0 && houseNumber.length() > 0) {
                    // The no-argument listener has no fallback street or city and does not save,
                    // so a failure opens empty manual fields.
                    mOrderController.lookupAddress(postalCode, houseNumber, new LookupListener());
                }
            }
            // Every field is validated when it loses focus, with showFeedback on, so its error
            // text updates at once.
            if (!hasFocus) {
                ViewParent viewParent = edittext.getParent().getParent();
                // Validation runs through the TextInputLayout, which holds the edit text in a
                // frame. Any other grandparent is skipped.
                if (viewParent instanceof TextInputLayout) {
                    validateInputField((TextInputLayout)viewParent);
                }
            }
        }
    }

    /**
     * Handles an address lookup in three modes: plain, save-after-success, or with fallback street
     * and city for the manual fields on failure.
     */
    protected class LookupListener implements OrderController.LookUpAddressListener {

        protected boolean mOnSave = false;
        protected String mOverRuledStreetname;
        protected String mOverRuledCity;

        public LookupListener() {
        }

        public LookupListener(Boolean onSave) {
            mOnSave = onSave;
        }

        public LookupListener(String overRuledStreetname, String overRuledCity) {
            mOverRuledStreetname = overRuledStreetname;
            mOverRuledCity = overRuledCity;
        }

        /**
         * A found address fills street and city but keeps them hidden and clears the overrule
         * flag, so the saved address counts as looked up, not typed.
         */
        @Override
        public void onCompleted(String street, String city) {

            mStreetTextInputLayout.getEditText().setText(street);
            mCityTextInputLayout.getEditText().setText(city);
            mStreetTextInputLayout.setVisibility(View.GONE);
            mCityTextInputLayout.setVisibility(View.GONE);
            mOverRuledAddress = false;
            String address;
            // Example: Dorpsstraat, 12, A, 1234 AB, Utrecht produce the label "Dorpsstraat 12A,
            // 1234 AB Utrecht"; an empty addition drops the A.
            if (mHouseNumberAdditionTextInputLayout.getEditText().getText().toString().length() > 0) {
                address = String.format("%s %s%s, %s %s",
                        mStreetTextInputLayout.getEditText().getText().toString(),
                        mHouseNumberTextInputLayout.getEditText().getText().toString(),
                        mHouseNumberAdditionTextInputLayout.getEditText().getText().toString(),
                        mZipcodeTextInputLayout.getEditText().getText().toString(),
                        mCityTextInputLayout.getEditText().getText().toString());
            }
            else {
                address = String.format("%s %s, %s %s",
                        mStreetTextInputLayout.getEditText().getText().toString(),
                        mHouseNumberTextInputLayout.getEditText().getText().toString(),
                        mZipcodeTextInputLayout.getEditText().getText().toString(),
                        mCityTextInputLayout.getEditText().getText().toString());
            }
            mAddressAddressLabel.setText(address);

            // Only listeners made by checkAdresOnSave carry mOnSave, so a lookup triggered by
            // focus or the spinner never closes the screen.
            if (mOnSave) {
                saveEdit();
            }
        }

        /**
         * A failed lookup does not save even in save mode. The user must press done again, which
         * then saves directly because street and city are now visible.
         */
        public void onFailed(String errorString) {
            mStreetTextInputLayout.getEditText().setText(mOverRuledStreetname == null ? "" : mOverRuledStreetname);
            mCityTextInputLayout.getEditText().setText(mOverRuledCity == null ? "" : mOverRuledCity);
            mStreetTextInputLayout.setVisibility(View.VISIBLE);
            mCityTextInputLayout.setVisibility(View.VISIBLE);
            mOverRuledAddress = true;
            mAddressAddressLabel.setText(getResources()
                    .getString(R.string.la_shop_alternative_address_we_hebben_je_adres_niet_kunnen_vinden_voer_onderstaand_je_adres_handmatig_in));
        }
    }

    /**
     * Decides how done proceeds. If the postal code or house number is empty, it returns without
     * validating or showing any error.
     */
    protected void checkAdresOnSave() {
        String postalCode = mZipcodeTextInputLayout.getEditText().getText().toString();
        String houseNumber = mHouseNumberTextInputLayout.getEditText().getText().toString();

        if (postalCode.length() > 0 && houseNumber.length() > 0) {
            // Visible street and city mean an earlier lookup failed and the user typed them in, so
            // those values are saved without another lookup.
            if (mStreetTextInputLayout.getVisibility() == View.VISIBLE &&
                    mCityTextInputLayout.getVisibility() == View.VISIBLE) {
                saveEdit();
            } else {
                // Otherwise a fresh lookup makes street and city match the current postal code and
                // number; saving continues in LookupListener.onCompleted.
                mOrderController.lookupAddress(postalCode, houseNumber, new LookupListener(true));
            }
        }
    }

    /**
     * Locks the screen first and unlocks it only when validation fails; on success the activity
     * finishes while still locked.
     */
    protected void saveEdit() {
        updateUserInteraction(false);
        if (validateAll(true)) {
            OrderDeliveryAddressModel deliveryAddress = new OrderDeliveryAddressModel();
            deliveryAddress.firstName = mFirstNameTextInputLayout.getEditText().getText().toString();
            deliveryAddress.infix = mInfixTextInputLayout.getEditText().getText().toString();
            deliveryAddress.lastName = mLastNameTextInputLayout.getEditText().getText().toString();
            deliveryAddress.street = mStreetTextInputLayout.getEditText().getText().toString();
            // Non-digit characters are stripped before parsing, e.g. "12" parses to 12; this runs
            // only after validateAll has passed, which includes validateHouseNumber.
            deliveryAddress.houseNumber = Integer.parseInt(mHouseNumberTextInputLayout.getEditText().getText().toString().replaceAll("[\\D]", ""));
            deliveryAddress.houseNumberAddition = mHouseNumberAdditionTextInputLayout.getEditText().getText().toString();
            deliveryAddress.postalCode = mZipcodeTextInputLayout.getEditText().getText().toString();
            deliveryAddress.city = mCityTextInputLayout.getEditText().getText().toString();
            deliveryAddress.overRuledAddress = mOverRuledAddress;

            Intent resultIntent = new Intent();
            resultIntent.putExtra("deliveryAddress", deliveryAddress);
            // The caller reads the address from the "deliveryAddress" extra of this RESULT_OK
            // intent.
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        else {
            updateUserInteraction(true);
        }
    }

    /**
     * Combines the results with &= rather than &&, so every validator runs and shows its own error
     * even after an earlier field fails.
     */
    protected boolean validateAll(boolean showFeedback) {
        boolean validateAll = true;

        validateAll &= validatePostalCode(showFeedback);
        validateAll &= validateHouseNumber(showFeedback);
        validateAll &= validateHouseNumberAddition(showFeedback);

        validateAll &= validateStreet(showFeedback);
        validateAll &= validateCity(showFeedback);

        validateAll &= validateFirstName(showFeedback);
        validateAll &= validateInfix(showFeedback);
        validateAll &= validateLastName(showFeedback);

        return validateAll;
    }

    /**
     * Dispatches a layout to the validator for its edit text's id; a layout whose id matches none
     * of the eight fields returns false.
     */
    protected boolean validateInputField(TextInputLayout inputfield) {
        int resId = inputfield.getEditText().getId();

        if (resId == R.id.la_shop_alternative_address_zip_code_edit_text) {
            return validatePostalCode(true);
        }
        else if (resId == R.id.la_shop_alternative_address_address_house_number_edit_text) {
            return validateHouseNumber(true);
        }
        else if (resId == R.id.la_shop_alternative_address_house_number_addition_edit_text) {
            return validateHouseNumberAddition(true);
        }
        else if (resId == R.id.la_shop_alternative_address_street_edit_text) {
            return validateStreet(true);
        }
        else if (resId == R.id.la_shop_alternative_address_city_edit_text) {
            return validateCity(true);
        }
        else if (resId == R.id.la_shop_alternative_address_first_name_edit_text) {
            return validateFirstName(true);
        }
        else if (resId == R.id.la_shop_alternative_address_infix_edit_text) {
            return validateInfix(true);
        }
        else if (resId == R.id.la_shop_alternative_address_last_name_edit_text) {
            return validateLastName(true);
        }

        return false;
    }

    /**
     * Required field: empty gives the no-value error, a value rejected by Validate gives the
     * invalid-value error, and a valid value clears the error. With showFeedback off, only the
     * result is computed.
     */
    protected boolean validateFirstName(boolean showFeedback) {
        boolean rc = false;
        String value = mFirstNameTextInputLayout.getEditText().getText().toString();
        if (value.length() == 0) {
            if (showFeedback) {
                mFirstNameTextInputLayout.setError(getResources()
                        .getString(R.string.la_shop_alternative_address_er_is_geen_voornaam_ingevuld));
            }
        } else {
            if (!Validate.isFirstName(value)) {
                if (showFeedback) {
                    mFirstNameTextInputLayout.setError(getResources()
                            .getString(R.string.la_shop_alternative_address_er_is_geen_geldige_voornaam_ingevuld));
                }
            } else {
                rc = true;
                if (showFeedback) {
                    mFirstNameTextInputLayout.setError(null);
                }
            }
        }
        return rc;
    }

    /**
     * Optional field: an empty value passes. The else branch clears the error whether or not
     * showFeedback is set.
     */
    protected boolean validateInfix(boolean showFeedback) {
        boolean rc = true;
        String value = mInfixTextInputLayout.getEditText().getText().toString();
        if (!Validate.isInfix(value) && value.length() != 0) {
            rc = false;
            if (showFeedback) {
                mInfixTextInputLayout.setError(getResources()
                        .getString(R.string.la_shop_alternative_address_er_is_geen_geldige_infix_ingevuld));
            }
        }
        else {
            mInfixTextInputLayout.setError(null);
        }

        return rc;
    }

    /**
     * Same three outcomes as validateFirstName, using the last-name check and its messages.
     */
    protected boolean validateLastName(boolean showFeedback) {
        boolean rc = false;
        String value = mLastNameTextInputLayout.getEditText().getText().toString();
        if (value.length() == 0) {
            if (showFeedback) {
                mLastNameTextInputLayout.setError(getResources()
                        .getString(R.string.la_shop_alternative_address_er_is_geen_achternaam_ingevuld));
            }
        } else {
            if (!Validate.isLastName(value)) {
                if (showFeedback) {
                    mLastNameTextInputLayout.setError(getResources()
                            .getString(R.string.la_shop_alternative_address_er_is_geen_geldige_achternaam_ingevuld));
                }
            } else {
                rc = true;
                if (showFeedback) {
                    mLastNameTextInputLayout.setError(null);
                }
            }
        }
        return rc;
    }

    /**
     * Required field, checked with Validate.isPostalCodeNL; it follows the same empty, invalid and
     * valid branches as the name validators.
     */
    protected boolean validatePostalCode(boolean showFeedback) {
        boolean rc = false;
        String value = mZipcodeTextInputLayout.getEditText().getText().toString();
        if (value.length() == 0) {
            if (showFeedback) {
                mZipcodeTextInputLayout.setError(getResources()
                        .getString(R.string.la_shop_alternative_address_er_is_geen_postcode_ingevuld));
            }
        } else {
            if (!Validate.isPostalCodeNL(value)) {
                if (showFeedback) {
                    mZipcodeTextInputLayout.setError(getResources()
                            .getString(R.string.la_shop_alternative_address_er_is_geen_geldige_postcode_ingevuld));
                }
            } else {
                rc = true;
                if (showFeedback) {
                    mZipcodeTextInputLayout.setError(null);
                }
            }
        }
        return rc;
    }

    /**
     * Required field, accepted only when Validate.isHouseNumberOnly passes; saveEdit reaches its
     * integer parse only after this check succeeds inside validateAll.
     */
    protected boolean validateHouseNumber(boolean showFeedback) {
        boolean rc = false;
        String value = mHouseNumberTextInputLayout.getEditText().getText().toString();
        if (value.length() == 0) {
            if (showFeedback) {
                mHouseNumberTextInputLayout.setError(getResources()
                        .getString(R.string.la_shop_alternative_address_er_is_geen_huisnummer_ingevuld));
            }
        } else {
            if (!Validate.isHouseNumberOnly(value)) {
                if (showFeedback) {
                    mHouseNumberTextInputLayout.setError(getResources()
                            .getString(R.string.la_shop_alternative_address_er_is_geen_geldig_huisnummer_ingevuld));
                }
            } else {
                rc = true;
                if (showFeedback) {
                    mHouseNumberTextInputLayout.setError(null);
                }
            }
        }
        return rc;
    }

    /**
     * Optional field: empty passes and clears the error, and a non-empty value must satisfy
     * Validate.isHouseNumberAddition.
     */
    protected boolean validateHouseNumberAddition(boolean showFeedback) {
        boolean rc = true;
        String value = mHouseNumberAdditionTextInputLayout.getEditText().getText().toString();
        if (value.length() != 0) {
            if (!Validate.isHouseNumberAddition(value)) {
                rc = false;
                if (showFeedback) {
                    mHouseNumberAdditionTextInputLayout.setError(getResources()
                            .getString(R.string.la_shop_alternative_address_er_is_geen_geldig_huisnummer_toevoeging_ingevuld));
                }
            }
            else {
                if (showFeedback) {
                    mHouseNumberAdditionTextInputLayout.setError(null);
                }
            }
        }
        else {
            if (showFeedback) {
                mHouseNumberAdditionTextInputLayout.setError(null);
            }
        }
        return rc;
    }

    /**
     * Runs even while the street layout is hidden, so a value filled in by a lookup is checked
     * too; an error set here may sit on a hidden layout.
     */
    protected boolean validateStreet(boolean showFeedback) {
        boolean rc = false;
        String value = mStreetTextInputLayout.getEditText().getText().toString();
        if (value.length() == 0) {
            if (showFeedback) {
                mStreetTextInputLayout.setError(getResources()
                        .getString(R.string.la_shop_alternative_address_er_is_geen_straat_ingevuld));
            }
        } else {
            if (!Validate.isStreet(value)) {
                if (showFeedback) {
                    mStreetTextInputLayout.setError(getResources()
                            .getString(R.string.la_shop_alternative_address_er_is_geen_geldige_straat_ingevuld));
                }
            } else {
                rc = true;
                if (showFeedback) {
                    mStreetTextInputLayout.setError(null);
                }
            }
        }
        return rc;
    }

    /**
     * Same rules as validateStreet, using Validate.isCity and the city messages; it also runs
     * while the field is hidden after a successful lookup.
     */
    protected boolean validateCity(boolean showFeedback) {
        boolean rc = false;
        String value = mCityTextInputLayout.getEditText().getText().toString();
        if (value.length() == 0) {
            if (showFeedback) {
                mCityTextInputLayout.setError(getResources()
                        .getString(R.string.la_shop_alternative_address_er_is_geen_stad_ingevuld));
            }
        } else {
            if (!Validate.isCity(value)) {
                if (showFeedback) {
                    mCityTextInputLayout.setError(getResources()
                            .getString(R.string.la_shop_alternative_address_er_is_geen_geldige_stad_ingevuld));
                }
            } else {
                rc = true;
                if (showFeedback) {
                    mCityTextInputLayout.setError(null);
                }
            }
        }
        return rc;
    }

    /**
     * With enable false, the progress bar appears and both buttons and the scroll content stop
     * taking input; true reverses all three.
     */
    protected void updateUserInteraction(boolean enable) {
        mProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        mCancelActionView.setEnabled(enable);
        mDoneActionView.setEnabled(enable);
        Utils.disableUserInteraction(mScrollView, !enable);
    }

}
