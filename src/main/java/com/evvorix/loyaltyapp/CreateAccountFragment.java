/*
 * Runs the sign-up form: it builds the form, checks each field when it loses focus, and fills in
 * street and city from a postal code and house number lookup. It can also pre-fill the form from a
 * Facebook profile. On submit, validateAll checks the required sections, createUser turns the form
 * into a PersonModel plus password Credentials, and Account.createAccount sends them; on success
 * an account-active screen is opened for a result. Validators share mErrorFocusEditText, which
 * keeps only the first failing field of a pass, while mDob, mOverruledAddress and
 * mFacebookConnectSignup carry picker, lookup and Facebook state into createUser and the outgoing
 * intent. updateRequiredFields and updateHiddenFields must run before the views are read, because
 * onCreateView uses their lists to hide sections.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.Credentials;
import com.evvorix.lastdlib.CredentialsPassword;
import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class CreateAccountFragment extends BaseFragment {

    static private final String TAG = CreateAccountFragment.class.getSimpleName();

    /**
     * Request code passed with the account-active intent and matched again in onActivityResult to
     * decide between finishing and going back to the first pager page.
     */
    static final protected int ACCOUNT_ACTIVE_REQUEST_CODE = 1;

    /**
     * Section keys stored in mRequiredFields and mHiddenFields; NAME covers first name, infix and
     * last name, and ADDRESS covers postal code, house number, addition, street and city.
     */
    protected static final int NAME = 0;
    protected static final int DOB = 1;
    protected static final int ADDRESS = 2;

    /**
     * Used twice per sign-up: to hash the password in createUser and to send the account through
     * createAccount.
     */
    protected Account mAuth;
    /**
     * True after an address lookup failed, so the user typed street and city by hand; false after
     * a successful lookup. Its value is copied into the person when it is built.
     */
    protected boolean mOverruledAddress;
    protected OrderController mOrderController;
    protected LinearLayout mContentView;
    protected ProgressBar mProgressBar;
    protected TextView mInfoView;
    protected View mFacebookView;

    protected TextInputLayout mUserNameLayout;
    protected TextInputLayout mPasswordLayout;
    protected View mPasswordView;
    protected TextInputLayout mFirstNameLayout;
    protected TextInputLayout mInfixLayout;
    protected TextInputLayout mLastNameLayout;
    protected TextInputLayout mDobLayout;
    protected TextInputLayout mPhoneNumberLayout;
    protected TextInputLayout mPostalCodeLayout;
    protected TextInputLayout mHouseNumberLayout;
    protected TextInputLayout mHouseNumberAdditionLayout;
    protected TextView mTermsTextView;
    protected TextView mStreetCityTextView;
    protected TextInputLayout mStreetLayout;
    protected TextInputLayout mCityLayout;
    protected RadioGroup mGenderRadioGroup;
    protected RadioButton mMaleRadioButton;
    protected RadioButton mFemaleRadioButton;
    protected Button mCreateAccountButton;
    /**
     * Set only by DatePickerDialogListener; the date-of-birth text field shows a formatted copy,
     * and validateDob and createUser read this field rather than the text.
     */
    protected Date mDob;

    protected Credentials mCredentials;
    protected PersonModel mPerson;

    protected FacebookController mFacebookController;

    /**
     * First field that failed in the current validation pass. setErrorFocusEditText keeps only the
     * first one, and validateAll clears it, so the submit handler and removeFeedback can move
     * focus to the earliest error.
     */
    protected EditText mErrorFocusEditText;

    protected FocusChangeListener mFocusChangeListener;

    /**
     * Sections that validateAll checks; filled once by updateRequiredFields, which requires all
     * three by default.
     */
    protected ArrayList<Integer> mRequiredFields;
    /**
     * Sections that onCreateView hides; updateHiddenFields leaves it empty by default. Hiding a
     * section does not stop validateAll from checking it while the section is still required.
     */
    protected ArrayList<Integer> mHiddenFields;

    /**
     * Becomes true in notifyFacebookSignUp and is sent to the account-active screen as
     * FacebookSignupTag.
     */
    protected boolean mFacebookConnectSignup = false;

    /**
     * Created only when the Facebook module is enabled; while it is null, onActivityResult skips
     * forwarding results to it.
     */
    private CallbackManager mFacebookCallbackManager;

    /**
     * Inflates the form, builds the required and hidden section lists, looks up every input, hides
     * sections and the Facebook block as needed, makes the terms text clickable, and attaches the
     * shared focus listener and the submit handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_account_fragment, container, false);

        mAuth = new Account(getActivity());

        // Both lists are filled before any view lookup, because the hide checks just below read
        // mHiddenFields.
        mRequiredFields = new ArrayList<>();
        updateRequiredFields();

        mHiddenFields = new ArrayList<>();
        updateHiddenFields();

        mContentView = (LinearLayout) view.findViewById(R.id.la_create_account_layout);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_create_account_progress_bar);

        mInfoView = (TextView) view.findViewById(R.id.la_create_account_label);
        mFacebookView = (View) view.findViewById(R.id.la_create_account_facebook_view);

        mUserNameLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_user_name_layout);
        mPasswordLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_password_layout);
        mPasswordView = view.findViewById(R.id.la_create_account_password_view);

        mFirstNameLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_first_name_layout);
        mInfixLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_infix_layout);
        mLastNameLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_last_name_layout);

        // Hides the whole name container, not just its single inputs.
        if (mHiddenFields.contains(NAME)) {
            View v = view.findViewById(R.id.la_create_account_name_layout);
            v.setVisibility(View.GONE);
        }

        mGenderRadioGroup = (RadioGroup) view.findViewById(R.id.la_create_account_gender_radio_group);
        mMaleRadioButton = (RadioButton) view.findViewById(R.id.la_create_account_gender_radio_button_male);
        mFemaleRadioButton = (RadioButton) view.findViewById(R.id.la_create_account_gender_radio_button_female);

        mDobLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_dob_text_input_layout);
        // The date field opens a picker on click; mDob is set only by the picker, never by parsing
        // text typed into the field.
        mDobLayout.getEditText().setOnClickListener(new DobOnClickListener());

        if (mHiddenFields.contains(DOB)) {
            View v = view.findViewById(R.id.la_create_account_dob_layout);
            v.setVisibility(View.GONE);
        }

        mPhoneNumberLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_phone_text_input_layout);

        mPostalCodeLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_postal_code_text_input_layout);
        mHouseNumberLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_house_number_text_input_layout);
        mHouseNumberAdditionLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_house_number_addition_text_input_layout);

        mStreetCityTextView = (TextView) view.findViewById(R.id.la_create_account_city_street_text);
        mStreetLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_street_text_input_layout);
        mCityLayout = (TextInputLayout) view.findViewById(R.id.la_create_account_city_text_input_layout);

        if (mHiddenFields.contains(ADDRESS)) {
            View v = view.findViewById(R.id.la_create_account_address_layout);
            v.setVisibility(View.GONE);
        }

        // With the module off, mFacebookController and mFacebookCallbackManager stay null, and
        // onStop and onActivityResult both check for that.
        if (Modules.getInstance(getContext()).FACEBOOK()) {
            setupFacebookButton();
        } else {
            mFacebookView.setVisibility(View.GONE);
        }

        mTermsTextView = (TextView) view.findViewById(R.id.la_create_account_terms_text);
        // The two spans open the agreement and privacy URLs from Config in whatever app handles
        // ACTION_VIEW.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getInstance(getActivity()).USER_AGREEMENTS_URL()));
                startActivity(intent);
            }
        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getInstance(getActivity()).PRIVACY_POLICY_URL()));
                startActivity(intent);
            }
        };

        String clickableString1 = getString(R.string.la_create_account_terms_clickable_1);
        String clickableString2 = getString(R.string.la_create_account_terms_clickable_2);
        // The two clickable phrases are formatted into the terms sentence and then found again
        // with indexOf, which returns the first occurrence. For example, with "terms" inside
        // "Accept terms and privacy", the span runs from index 7 to 12.
        String termString = getString(R.string.la_create_account_terms, clickableString1, clickableString2);

        int clickableStartIndex1 = termString.indexOf(clickableString1);
        int clickableEndIndex1 = clickableStartIndex1 + clickableString1.length();

        int clickableStartIndex2 = termString.indexOf(clickableString2);
        int clickableEndIndex2 = clickableStartIndex2 + clickableString2.length();


        SpannableStringBuilder termsStringBuilder = new SpannableStringBuilder();
        termsStringBuilder.append(termString);
        termsStringBuilder.setSpan(clickableSpan1, clickableStartIndex1, clickableEndIndex1, 0);
        termsStringBuilder.setSpan(clickableSpan2, clickableStartIndex2, clickableEndIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTermsTextView.setText(termsStringBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mCreateAccountButton = (Button) view.findViewById(R.id.la_create_account_create_button);
        mCreateAccountButton.setOnClickListener(new CreateAccountButtonHandler());

        // The address starts as not overruled until a lookup fails.
        mOverruledAddress = false;
        mOrderController = new OrderController(getActivity());

        // A single listener instance serves all twelve inputs and branches on the view id, so
        // every new input needs an id case in validateInputField to be checked on blur.
        mFocusChangeListener = new FocusChangeListener();

        mUserNameLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mPasswordLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mFirstNameLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mInfixLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mLastNameLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mDobLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mPhoneNumberLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mPostalCodeLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mHouseNumberLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mHouseNumberAdditionLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mStreetLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);
        mCityLayout.getEditText().setOnFocusChangeListener(mFocusChangeListener);

        return view;
    }

    /**
     * Default hook that marks all three sections required; it appends to the list, which
     * onCreateView creates empty just before calling this.
     */
    protected void updateRequiredFields() {
        mRequiredFields.add(NAME);
        mRequiredFields.add(DOB);
        mRequiredFields.add(ADDRESS);
    }


    /**
     * Hook for hiding sections; by default nothing is hidden.
     */
    protected void updateHiddenFields() {
    }

    /**
     * Stops both controllers; the Facebook one exists only when setupFacebookButton ran.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mOrderController != null) {
            mOrderController.stop();
        }

        if (mFacebookController != null) {
            mFacebookController.stop();
        }
    }


    /**
     * Called when this page of the pager becomes visible or hidden. On becoming visible it records
     * a screen view and clears all field errors. This can happen before onCreateView, which is why
     * removeFeedback checks every layout for null.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Utils.createGAScreenView(getActivity(), R.string.ga_create_account);
            removeFeedback();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Turns input back on when returning, for example from the Facebook login screen.
        updateUserInteraction(true);
    }


    /**
     * Shows the Facebook block and wires its button. A full login finishes the activity, and a
     * failed login re-enables input with a toast. If no account is found, checkConnect decides
     * between showing the "already linked" notice and pre-filling the form through
     * notifyFacebookSignUp.
     */
    protected void setupFacebookButton() {
        mFacebookController = new FacebookController(getActivity());

        mFacebookView.setVisibility(View.VISIBLE);

        Button fbLoginButton = (Button) mFacebookView.findViewById(R.id.la_create_account_facebook_button);

        mFacebookCallbackManager = CallbackManager.Factory.create();

        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity(), mFacebookView);

                // Input stays disabled during the Facebook round trip. onResume, a failure, the
                // "already linked" notice and notifyFacebookSignUp turn it back on.
                updateUserInteraction(false);
                // The fragment and callback manager are handed over so the login result can come
                // back through onActivityResult, which forwards it to mFacebookCallbackManager.
                mFacebookController.connect(CreateAccountFragment.this, mFacebookCallbackManager, new FacebookController.OnFacebookConnect() {
                    @Override
                    public void onCompleted() {
                        getActivity().finish();
                    }

                    @Override
                    public void onFailed(String errorString) {
                        updateUserInteraction(true);
                        Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNoLoginFound(final JSONObject profileData) {
                        // In this check, onCompleted is the branch that blocks sign-up with a
                        // notice, and onFailed is the branch that continues to the pre-filled
                        // form.
                        mFacebookController.checkConnect(new FacebookController.OnCheckConnect() {
                            @Override
                            public void onCompleted() {
                                updateUserInteraction(true);
                                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                                    @Override
                                    public void onClick() {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setTitle("Facebook");
                                dialog.setMessage("Facebook account is al gekoppeld aan een account");
                                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                            }

                            @Override
                            public void onFailed() {
                               notifyFacebookSignUp(profileData);
                            }
                        });
                    }

                });
            }
        });
    }

    /**
     * Switches the form into Facebook sign-up mode: it hides the Facebook block and the password
     * input and fills in a generated password. A random UUID has 36 characters; removing its 4
     * hyphens leaves 32, which passes the 8-character minimum in validatePassword. Profile keys
     * are copied only when present, and gender sets a radio button only for the exact values
     * "male" or "female".
     */
    protected void notifyFacebookSignUp(JSONObject data) {
        updateUserInteraction(true);
        mFacebookConnectSignup = true;
        mFacebookView.setVisibility(View.GONE);
        mPasswordView.setVisibility(View.GONE);
        mInfoView.setText(getResources().getString(R.string.la_create_account_label_facebook_info));
        mPasswordLayout.getEditText().setText(UUID.randomUUID().toString().replaceAll("-", ""));

        if (data != null) {
            if (data.has("email"))
                mUserNameLayout.getEditText().setText(data.optString("email"));
            if (data.has("first_name"))
                mFirstNameLayout.getEditText().setText(data.optString("first_name"));
            if (data.has("middle_name"))
                mInfixLayout.getEditText().setText(data.optString("middle_name"));
            if (data.has("last_name"))
                mLastNameLayout.getEditText().setText(data.optString("last_name"));
            if (data.has("gender")) {
                if (data.optString("gender").equals("male")) {
                    mMaleRadioButton.setChecked(true);
                } else if (data.optString("gender").equals("female")) {
                    mFemaleRadioButton.setChecked(true);
                }
            }
        }
    }


    /**
     * Starts a street and city lookup only when a postal code or house number field loses focus
     * and both fields have text; the formats are not checked first. Each qualifying blur sends a
     * new request, and its result reaches LookupListener.
     */
    protected void validateAdres(boolean hasFocus) {
        String postalCode = mPostalCodeLayout.getEditText().getText().toString();
        String houseNumber = mHouseNumberLayout.getEditText().getText().toString();
        if (!hasFocus && postalCode.length() > 0 && houseNumber.length() > 0) {
            mOrderController.lookupAddress(postalCode, houseNumber, new LookupListener());

        }
    }

    /**
     * Clears the error of every layout except the phone one. It then puts the keyboard on the
     * first field that failed, or on the username layout when none has.
     */
    protected void removeFeedback() {
        if (mUserNameLayout != null)
            mUserNameLayout.setError(null);
        if (mPasswordLayout != null)
            mPasswordLayout.setError(null);
        if (mFirstNameLayout != null)
            mFirstNameLayout.setError(null);
        if (mInfixLayout != null)
            mInfixLayout.setError(null);
        if (mLastNameLayout != null)
            mLastNameLayout.setError(null);
        if (mDobLayout != null)
            mDobLayout.setError(null);
        if (mPostalCodeLayout != null)
            mPostalCodeLayout.setError(null);
        if (mHouseNumberLayout != null)
            mHouseNumberLayout.setError(null);
        if (mHouseNumberAdditionLayout != null)
            mHouseNumberAdditionLayout.setError(null);
        if (mStreetLayout != null)
            mStreetLayout.setError(null);
        if (mCityLayout != null)
            mCityLayout.setError(null);

        // mErrorFocusEditText is not reset here, so the keyboard goes to the field that failed in
        // the last validation pass.
        if (mErrorFocusEditText != null)
            Utils.showKeyboard(getActivity(), mErrorFocusEditText);
        else
            Utils.showKeyboard(getActivity(), mUserNameLayout);
    }

    /**
     * Maps the EditText id inside a layout to its validator with feedback on; an id with no case
     * returns false and shows nothing.
     */
    protected boolean validateInputField(TextInputLayout inputLayout) {
        int editTextId = inputLayout.getEditText().getId();
        return
            editTextId == R.id.la_create_account_user_name_edit_text ? validateUserName(true) :
            editTextId == R.id.la_create_account_password_edit_text ? validatePassword(true) :
            editTextId == R.id.la_create_account_first_name_edit_text ? validateFirstName(true) :
            editTextId == R.id.la_create_account_infix_edit_text ? validateInfix(true) :
            editTextId == R.id.la_create_account_last_name_edit_text ? validateLastName(true) :
            editTextId == R.id.la_create_account_dob_edit_text ? validateDob(true) :
            editTextId == R.id.la_create_account_phone_edit_text ? validatePhoneNumber(true) :
            editTextId == R.id.la_create_account_postal_code_edit_text ? validatePostalCode(true) :
            editTextId == R.id.la_create_account_house_number_edit_text ? validateHouseNumber(true) :
            editTextId == R.id.la_create_account_house_number_addition_edit_text ? validateHouseNumberAddition(true) :
            editTextId == R.id.la_create_account_street_edit_text ? validateStreet(true) :
            editTextId == R.id.la_create_account_city_edit_text ? validateCity(true) :
            false;
    }

    /**
     * The first field wins, so the order in which validators run decides which field gets focus;
     * validateAll resets this before each pass.
     */
    protected void setErrorFocusEditText(EditText editText) {
        if (mErrorFocusEditText == null) {
            mErrorFocusEditText = editText;
        }
    }

    /**
     * Shared validator pattern: empty text gives the "required" error, a failed format check gives
     * the "not valid" error, and anything else clears the error and returns true. With
     * showFeedback false, only the result is computed and no error is set.
     */
    protected boolean validateUserName(boolean showFeedback) {
        String username = mUserNameLayout.getEditText().getText().toString();
        boolean valid = false;

        if (username.length() == 0) {
            if (showFeedback) {
                mUserNameLayout.setError(getString(R.string.la_create_account_username_required));
                setErrorFocusEditText(mUserNameLayout.getEditText());
            }
        } else if (!Validate.isEmail(username)) {
            if (showFeedback) {
                mUserNameLayout.setError(getString(R.string.la_create_account_username_not_valid));
                setErrorFocusEditText(mUserNameLayout.getEditText());
            }
        } else {
            if (showFeedback) {
                mUserNameLayout.setError(null);
            }
            valid = true;
        }
        return valid;
    }


    /**
     * The password only needs a length of at least 8: a 7-character input gets the "not valid"
     * error.
     */
    protected boolean validatePassword(boolean showFeedback) {
        String password = mPasswordLayout.getEditText().getText().toString();
        boolean valid = false;

        if (password.length() == 0) {
            if (showFeedback) {
                mPasswordLayout.setError(getString(R.string.la_create_account_password_required));
                setErrorFocusEditText(mPasswordLayout.getEditText());
            }
        } else if (password.length() < 8) {
            if (showFeedback) {
                mPasswordLayout.setError(getString(R.string.la_create_account_password_not_valid));
                setErrorFocusEditText(mPasswordLayout.getEditText());
            }
        } else {
            if (showFeedback) {
                mPasswordLayout.setError(null);
            }
            valid = true;
        }
        return valid;
    }

    protected boolean validateFirstName(boolean showFeedback) {
        String inputValue = mFirstNameLayout.getEditText().getText().toString();
        boolean valid = false;

        if (inputValue.length() == 0) {
            if (showFeedback) {
                mFirstNameLayout.setError(getResources().getString(R.string.la_create_account_firstname_required));
                setErrorFocusEditText(mFirstNameLayout.getEditText());
            }
        } else if (!Validate.isFirstName(inputValue)) {
            if (showFeedback) {
                mFirstNameLayout.setError(getResources().getString(R.string.la_create_account_firstname_not_valid));
                setErrorFocusEditText(mFirstNameLayout.getEditText());
            }
        } else {
            if (showFeedback) {
                mFirstNameLayout.setError(null);
            }
            valid = true;
        }

        return valid;
    }

    /**
     * The phone number is optional: empty text is valid and clears the error. Errors are set
     * whatever the flag says, and validateAll does not call this, so the number is checked only on
     * blur through validateInputField.
     */
    protected boolean validatePhoneNumber(boolean shwoFeedback) {
        boolean valid = true;
        String inputValue = mPhoneNumberLayout.getEditText().getText().toString();
        if (inputValue.length() > 0) {
            if (!Validate.isPhoneNumberNL(inputValue)) {
                mPhoneNumberLayout.setErrorEnabled(true);
                mPhoneNumberLayout.setError(getResources().getString(R.string.la_account_edit_phonenumber_not_valid));
                setErrorFocusEditText(mPhoneNumberLayout.getEditText());
                valid = false;
            } else {
                mPhoneNumberLayout.setError(null);
            }
        } else {
            mPhoneNumberLayout.setError(null);
        }

        return valid;
    }


    /**
     * The infix is optional: empty text or a valid infix clears the error even when showFeedback
     * is false; only an invalid infix depends on the flag.
     */
    protected boolean validateInfix(boolean showFeedback) {
        String inputValue = mInfixLayout.getEditText().getText().toString();
        boolean valid = false;

        if (Validate.isInfix(inputValue) || inputValue.length() == 0) {
            mInfixLayout.setError(null);
            valid = true;
        } else {
            if (showFeedback) {
                mInfixLayout.setError(getResources().getString(R.string.la_create_account_infix_not_valid));
                setErrorFocusEditText(mInfixLayout.getEditText());
            }
        }

        return valid;
    }

    protected boolean validateLastName(boolean showFeedback) {
        String inputValue = mLastNameLayout.getEditText().getText().toString();
        boolean valid = false;

        if (inputValue.length() == 0) {
            if (showFeedback) {
                mLastNameLayout.setError(getResources().getString(R.string.la_create_account_lastname_required));
                setErrorFocusEditText(mLastNameLayout.getEditText());
            }

        } else if (!Validate.isLastName(inputValue)) {
            if (showFeedback) {
                mLastNameLayout.setError(getResources().getString(R.string.la_create_account_lastname_not_valid));
                setErrorFocusEditText(mLastNameLayout.getEditText());
            }

        } else {
            if (showFeedback) {
                mLastNameLayout.setError(null);
            }
            valid = true;
        }

        return valid;
    }

    /**
     * Checks date of birth in three steps: no picked date, too young, born before the configured
     * year. The cut-off is today moved back MIN_SIGN_UP_AGE years. minSignUp and current are the
     * same Calendar object, so the year read on the right of the set call is taken before it
     * changes. With an age of 18, a birth date 17 years ago lies after the cut-off and fails. A
     * birth year below MAX_SIGN_UP_YEAR gets the "max" error.
     */
    protected boolean validateDob(boolean showFeedback) {
        String inputValue = mDobLayout.getEditText().getText().toString();
        boolean valid = false;

        Calendar current = Calendar.getInstance();
        current.setTime(new Date());

        Calendar minSignUp = current;
        Calendar dob = Calendar.getInstance();
        if (mDob != null) {
            dob.setTime(mDob);
        }

        int minSignUpAge = Config.getInstance(getActivity()).MIN_SIGN_UP_AGE();
        int maxSignUpYear = Config.getInstance(getActivity()).MAX_SIGN_UP_YEAR();

        minSignUp.set(Calendar.YEAR, (current.get(Calendar.YEAR) - minSignUpAge));
        minSignUp.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));

        // When mDob is null, dob still holds the current time, so this check must come before the
        // age comparison.
        if (inputValue.length() == 0 || mDob == null) {
            if (showFeedback) {
                mDobLayout.setError(getString(R.string.la_create_account_date_of_birth_required));
                setErrorFocusEditText(mDobLayout.getEditText());
            }
        } else if (dob.after(minSignUp)) {
            if (showFeedback) {
                mDobLayout.setError(getString(R.string.la_create_account_date_of_birth_min_signup_feedback));
                setErrorFocusEditText(mDobLayout.getEditText());
            }
        } else if (dob.get(Calendar.YEAR) < maxSignUpYear) {
            if (showFeedback) {
                mDobLayout.setError(getString(R.string.la_create_account_date_of_birth_max_signup_feedback));
                setErrorFocusEditText(mDobLayout.getEditText());
            }
        } else {
            if (showFeedback) {
                mDobLayout.setError(null);
            }

            valid = true;
        }

        return valid;
    }


    /**
     * Required postal code, checked with Validate.isPostalCodeNL.
     */
    protected boolean validatePostalCode(boolean showFeedback) {
        String inputValue = mPostalCodeLayout.getEditText().getText().toString();
        boolean valid = false;

        if (inputValue.length() == 0) {
            if (showFeedback) {
                mPostalCodeLayout.setError(getResources().getString(R.string.la_create_account_postal_code_required));
                setErrorFocusEditText(mPostalCodeLayout.getEditText());
            }

        } else if (!Validate.isPostalCodeNL(inputValue)) {
            if (showFeedback) {
                mPostalCodeLayout.setError(getResources().getString(R.string.la_create_account_postal_code_not_valid));
                setErrorFocusEditText(mPostalCodeLayout.getEditText());
            }

        } else {
            if (showFeedback) {
                mPostalCodeLayout.setError(null);
            }
            valid = true;
        }

        return valid;
    }

    /**
     * Required house number, checked with Validate.isHouseNumberOnly; any addition goes in its own
     * field.
     */
    protected boolean validateHouseNumber(boolean showFeedback) {
        String inputValue = mHouseNumberLayout.getEditText().getText().toString();
        boolean valid = false;

        if (inputValue.length() == 0) {
            if (showFeedback) {
                mHouseNumberLayout.setError(getResources().getString(R.string.la_create_account_housenumber_required));
                setErrorFocusEditText(mHouseNumberLayout.getEditText());
            }

        } else if (!Validate.isHouseNumberOnly(inputValue)) {
            if (showFeedback) {
                mHouseNumberLayout.setError(getResources().getString(R.string.la_create_account_housenumber_not_valid));
                setErrorFocusEditText(mHouseNumberLayout.getEditText());
            }

        } else {
            if (showFeedback) {
                mHouseNumberLayout.setError(null);
            }
            valid = true;
        }

        return valid;
    }


    /**
     * The addition is optional: empty text or a valid addition passes.
     */
    protected boolean validateHouseNumberAddition(boolean showFeedback) {
        String inputValue = mHouseNumberAdditionLayout.getEditText().getText().toString();
        boolean valid = false;

        if (inputValue.length() == 0 || Validate.isHouseNumberAddition(inputValue)) {
            if (showFeedback) {
                mHouseNumberAdditionLayout.setError(null);
            }
            valid = true;
        } else {
            if (showFeedback) {
                mHouseNumberAdditionLayout.setError(getResources().getString(R.string.la_create_account_housenumber_addition_not_valid));
                setErrorFocusEditText(mHouseNumberAdditionLayout.getEditText());
            }
        }

        return valid;
    }

    /**
     * The street is required; after a successful lookup it is filled in and hidden, so it passes
     * without the user typing.
     */
    protected boolean validateStreet(boolean showFeedback) {
        String inputValue = mStreetLayout.getEditText().getText().toString();
        boolean valid = false;

        if (inputValue.length() == 0) {
            if (showFeedback) {
                mStreetLayout.setError(getResources().getString(R.string.la_create_account_street_required));
                setErrorFocusEditText(mStreetLayout.getEditText());
            }

        } else if (!Validate.isStreet(inputValue)) {
            if (showFeedback) {
                mStreetLayout.setError(getResources().getString(R.string.la_create_account_street_not_valid));
                setErrorFocusEditText(mStreetLayout.getEditText());
            }

        } else {
            if (showFeedback) {
                mStreetLayout.setError(null);
            }
            valid = true;
        }

        return valid;
    }


    /**
     * The city is required and, like the street, is filled in by a successful lookup.
     */
    protected boolean validateCity(boolean showFeedback) {
        String inputValue = mCityLayout.getEditText().getText().toString();
        boolean valid = false;

        if (inputValue.length() == 0) {
            if (showFeedback) {
                mCityLayout.setError(getResources().getString(R.string.la_create_account_city_required));
                setErrorFocusEditText(mCityLayout.getEditText());
            }

        } else if (!Validate.isCity(inputValue)) {
            if (showFeedback) {
                mCityLayout.setError(getResources().getString(R.string.la_create_account_city_not_valid));
                setErrorFocusEditText(mCityLayout.getEditText());
            }

        } else {
            if (showFeedback) {
                mCityLayout.setError(null);
            }
            valid = true;
        }

        return valid;
    }


    /**
     * Validates username, password and each required section in a fixed order. &= is used instead
     * of && so every validator runs and every error shows at once. mErrorFocusEditText is cleared
     * first so the earliest failure of this pass, in this order, becomes the focus target.
     */
    protected boolean validateAll(boolean showFeedback) {
        boolean isValid = true;

        mErrorFocusEditText = null;

        isValid &= validateUserName(showFeedback);
        isValid &= validatePassword(showFeedback);

        if (mRequiredFields.contains(NAME)) {
            isValid &= validateFirstName(showFeedback);
            isValid &= validateInfix(showFeedback);
            isValid &= validateLastName(showFeedback);
        }

        if (mRequiredFields.contains(DOB)) {
            isValid &= validateDob(showFeedback);
        }

        if (mRequiredFields.contains(ADDRESS)) {
            isValid &= validatePostalCode(showFeedback);
            isValid &= validateHouseNumber(showFeedback);
            isValid &= validateHouseNumberAddition(showFeedback);
            isValid &= validateStreet(showFeedback);
            isValid &= validateCity(showFeedback);
        }

        return isValid;
    }


    /**
     * Opens the picker at the picked date, or at today when none is set; the chosen date arrives
     * in DatePickerDialogListener.
     */
    protected void showDatePicker() {
        Calendar c = Calendar.getInstance();
        if (mDob != null) {
            c.setTime(mDob);
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialogListener(), year , month, day);
        dialog.show();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Unlike onStop, this does not check mOrderController for null; it is created in
        // onCreateView.
        mOrderController.stop();
    }


    /**
     * Shows the progress bar while input is off and hides it, keeping its space, while input is
     * on.
     */
    protected void updateUserInteraction(boolean enable) {
        mProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        Utils.disableUserInteraction(mContentView, !enable);
    }


    /**
     * Builds mPerson and mCredentials from the form, so it must run after validation and before
     * createAccount. Optional text fields are set only when non-empty, so empty inputs leave the
     * model's own defaults. The password credential stores the hash of the password, computed with
     * the username, and not the plain password.
     */
    protected void createUser() {

        mPerson = new PersonModel();

        mPerson.firstName = mFirstNameLayout.getEditText().getText().toString();
        mPerson.infix = mInfixLayout.getEditText().getText().toString();
        mPerson.lastName = mLastNameLayout.getEditText().getText().toString();

        if (mPhoneNumberLayout.getEditText().length() > 0) {
            mPerson.phoneNumber = mPhoneNumberLayout.getEditText().getText().toString();
        }

        // 0 = male, 1 = female, 2 = other
        int gender = 2;
        if (mMaleRadioButton.isChecked()) {
            gender = 0;
        } else if (mFemaleRadioButton.isChecked()) {
            gender = 1;
        }

        mPerson.gender = gender;

        if (!mPostalCodeLayout.getEditText().getText().toString().isEmpty()) {
            mPerson.postalCode = mPostalCodeLayout.getEditText().getText().toString();
        }

        if (!mHouseNumberLayout.getEditText().getText().toString().isEmpty()) {
            // Non-digits are removed before parsing: "12a" gives 12.
            mPerson.houseNumber = Integer.parseInt( mHouseNumberLayout.getEditText().getText().toString().replaceAll("[\\D]", "") );
        }

        if (!mHouseNumberAdditionLayout.getEditText().getText().toString().isEmpty()) {
            mPerson.houseNumberAddition = mHouseNumberAdditionLayout.getEditText().getText().toString();
        }

        if (!mStreetLayout.getEditText().getText().toString().isEmpty()) {
            mPerson.street = mStreetLayout.getEditText().getText().toString();
        }

        if (!mCityLayout.getEditText().getText().toString().isEmpty()) {
            mPerson.city = mCityLayout.getEditText().getText().toString();
        }

        if (mDob != null) {
            mPerson.dateOfBirth = mDob;
        }

        mPerson.email = mUserNameLayout.getEditText().getText().toString();

        mPerson.overruledAddress = mOverruledAddress;

        mCredentials = new Credentials();

        List<CredentialsPassword> credentialsMisc = new ArrayList<>();

        CredentialsPassword credentialsPassword = new CredentialsPassword();
        credentialsPassword.username = mUserNameLayout.getEditText().getText().toString();
        // The last argument selects hash function 1, and the same id is stored in hashFunctionId;
        // the two must match.
        credentialsPassword.passwordHash = mAuth.hashPassword(mPasswordLayout.getEditText().getText().toString(), mUserNameLayout.getEditText().getText().toString(), 1);
        credentialsPassword.hashFunctionId = 1;

        credentialsMisc.add(credentialsPassword);

        // The credentials hold a single password entry, wrapped in a list under the type
        // "password".
        mCredentials.type = "password";
        mCredentials.misc = credentialsMisc;
    }

    /**
     * Opens the account-active screen with the new account id, the plain username and password,
     * and the Facebook flag. The request is started from the host activity with
     * ACCOUNT_ACTIVE_REQUEST_CODE.
     */
    public void toAccountActivePing(PersonModel person, String username, String password) {
        Intent intent = new Intent(getContext(), AccountActiveActivity.class);
        intent.putExtra("AccountIdTag", person.accountId);
        intent.putExtra("UserNameTag", username);
        intent.putExtra("PasswordTag", password);
        intent.putExtra("FacebookSignupTag", mFacebookConnectSignup);
        getActivity().startActivityForResult(LinkingFactory.getIntent(getContext(), intent), ACCOUNT_ACTIVE_REQUEST_CODE);
    }

    /**
     * RESULT_OK from the account-active screen finishes the activity; any other result moves the
     * registration pager, if the activity has one, back to its first page. Every result is then
     * passed to the Facebook callback manager, but only while this page is visible.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACCOUNT_ACTIVE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            } else {
                ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.la_register_view_pager);
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
            }
        }

        if (mFacebookCallbackManager != null && getUserVisibleHint()) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps server-side field errors onto the form. Each non-empty error string on first name,
     * infix, last name or postal code shows this fragment's own "not valid" message, not the
     * server's text. If none of these four is set, a generic toast is shown instead.
     */
    protected void validateWithPersonErrors(PersonModel personErrors) {
        boolean hasGivenErrorFeedback = false;
        String string;

        if (personErrors.firstName != null && !(personErrors.firstName.length() == 0)) {
            string = getString(R.string.la_create_account_firstname_not_valid);
            mFirstNameLayout.setError(string);
            hasGivenErrorFeedback = true;
        }

        if (personErrors.infix != null && !(personErrors.infix.length() == 0)) {
            string = getString(R.string.la_create_account_infix_not_valid);
            mInfixLayout.setError(string);
            hasGivenErrorFeedback = true;
        }

        if (personErrors.lastName != null && !(personErrors.lastName.length() == 0)) {
            string = getString(R.string.la_create_account_lastname_not_valid);
            mLastNameLayout.setError(string);
            hasGivenErrorFeedback = true;
        }

        if (personErrors.postalCode != null && !(personErrors.postalCode.length() == 0)) {
            string = getString(R.string.la_create_account_postal_code_not_valid);
            mPostalCodeLayout.setError(string);
            hasGivenErrorFeedback = true;
        }

        if (!hasGivenErrorFeedback) {
            Toast.makeText(getActivity(), R.string.la_error_an_unknown_error_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On a valid form it disables input, builds the person and credentials, and sends them.
     * Otherwise it moves to the first failing field: the picker for date of birth, or plain focus
     * for any other field.
     */
    protected class CreateAccountButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity(), v);

            if (validateAll(true)) {
                updateUserInteraction(false);

                createUser();
                mAuth.createAccount(mPerson, mCredentials, new CreateAccountHandler());
            } else {
                if (mErrorFocusEditText == mDobLayout.getEditText()) {
                    showDatePicker();
                } else {
                    mErrorFocusEditText.requestFocus(); //show keyboard
                }
            }
        }
    }


    /**
     * Handles the three outcomes of createAccount; each one first turns input back on.
     */
    protected class CreateAccountHandler implements SXAuth.SXAuthCreateAccountResponse {

        @Override
        public void onSuccessComplete(final PersonModel person) {
            updateUserInteraction(true);

            // After the success dialog is confirmed, the username and password are read from the
            // fields again; in Facebook mode that is the generated password.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    String user = mUserNameLayout.getEditText().getText().toString();
                    String ww = mPasswordLayout.getEditText().getText().toString();
                    toAccountActivePing(person, user, ww);
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_create_account_dialog_created_title));
            dialog.setMessage(getResources().getString(R.string.la_create_account_dialog_created_message));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onFailed(String failedMessage) {
            updateUserInteraction(true);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(failedMessage);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        /**
         * A response with field errors goes to validateWithPersonErrors; a null one only shows the
         * generic toast.
         */
        @Override
        public void onErrorComplete(PersonModel personErrors) {
            updateUserInteraction(true);

            if (personErrors != null) {
                validateWithPersonErrors(personErrors);
            } else {
                Toast.makeText(getActivity(), R.string.la_error_an_unknown_error_occured, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Handles the address lookup. Both callbacks do nothing when the fragment is no longer added,
     * since the response can arrive after the fragment has left its activity.
     */
    protected class LookupListener implements OrderController.LookUpAddressListener {
        @Override
        public void onFailed(String errorString) {
            // On failure, street and city are cleared, made editable and shown so the user can
            // type them, and the address is marked as overruled.
            if (isAdded()) {
                mStreetLayout.getEditText().setText("");
                mCityLayout.getEditText().setText("");
                mStreetLayout.getEditText().setEnabled(true);
                mCityLayout.getEditText().setEnabled(true);
                mStreetLayout.setVisibility(View.VISIBLE);
                mCityLayout.setVisibility(View.VISIBLE);

                mStreetCityTextView.setText(getString(R.string.la_create_account_address_not_found));

                mOverruledAddress = true;
            }
        }

        @Override
        public void onCompleted(String street, String city) {
            // On success, street and city are filled in, locked and hidden, and a summary line is
            // shown. The addition is appended straight after the house number: "Main Street",
            // "12", "b" and "Town" give "Main Street 12b, Town", and without an addition, "Main
            // Street 12, Town".
            if (isAdded()) {
                mStreetLayout.getEditText().setText(street);
                mCityLayout.getEditText().setText(city);

                mStreetLayout.getEditText().setEnabled(false);
                mCityLayout.getEditText().setEnabled(false);

                // The hidden inputs keep their text, so validateStreet and validateCity still pass
                // during validateAll.
                mStreetLayout.setVisibility(View.GONE);
                mCityLayout.setVisibility(View.GONE);

                String houseNumber = mHouseNumberLayout.getEditText().getText().toString();
                String houseNumberAddition = mHouseNumberAdditionLayout.getEditText().getText().toString();

                if (houseNumberAddition.length() == 0) {
                    mStreetCityTextView.setText(String.format("%s %s, %s", street, houseNumber, city));
                } else {
                    mStreetCityTextView.setText(String.format("%s %s%s, %s", street, houseNumber, houseNumberAddition, city));
                }
                mStreetCityTextView.setVisibility(View.VISIBLE);

                mOverruledAddress = false;
            }
        }
    }

    /**
     * Opens the picker when the date field is tapped; focus changes on that field go through
     * FocusChangeListener.
     */
    protected class DobOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showDatePicker();
        }
    }


    /**
     * Stores the picked date in mDob, shows it in long form, and validates it at once. The picker
     * gives a month from 0 to 11, so 1 is added; for the seventh of March it gives month 2, which
     * becomes 3, and the text year-3-7 parses with the yyyy-MM-dd pattern.
     */
    protected class DatePickerDialogListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            month = month + 1;
            String dateString = year + "-" + month + "-" + day;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                mDob = sdf.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The display format follows the default locale, for example "7 March" followed by the
            // year in English.
            SimpleDateFormat sdf2 = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

            if (mDobLayout.getEditText() != null) {
                mDobLayout.getEditText().setText(sdf2.format(mDob));
            }

            validateDob(true);
        }
    }


    /**
     * Every blur validates the field through its layout. The postal code and house number fields
     * also trigger the address lookup on each focus change, and validateAdres itself acts only on
     * blur.
     */
    protected class FocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int resId = v.getId();
            if (resId == R.id.la_create_account_postal_code_edit_text || resId == R.id.la_create_account_house_number_edit_text) {
                validateAdres(hasFocus);
            }

            // On blur, the field is validated through its TextInputLayout, which holds the
            // EditText in a frame: the parent's parent.
            if (!hasFocus) {
                ViewParent parent = v.getParent().getParent();
                if (parent instanceof TextInputLayout) {
                    validateInputField((TextInputLayout) parent);
                }
            }
        }
    }
}
