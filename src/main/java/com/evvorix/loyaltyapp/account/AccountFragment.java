/*
 * Shows the signed-in member's profile (avatar, titled name, date of birth, address, phone and
 * email) and wires up edit, delete, logout and an optional Facebook-link switch. onCreateView
 * inflates the layout and collects hidden fields through the updateHiddenFields hook. It then
 * binds the views, sets up Facebook only when that module is enabled, and attaches the edit
 * buttons. onResume asks PersonController to load the person, and PersonControllerHandler's
 * completion callback runs updatePersonData to fill the text views. onStop stops both controllers,
 * and onActivityResult forwards results to the Facebook callback manager so a connect started from
 * the switch can finish.
 */
package com.evvorix.loyaltyapp.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AccountFragment extends BaseFragment {

	private static final String TAG = "AccountFragment";
	/**
	 * Field id stored in mHiddenFields; when present, onCreateView hides the whole date-of-birth
	 * row.
	 */
	protected static final int DOB = 0;

	/**
	 * Refreshed from the controller's loaded person in setupFacebookConnect and updatePersonData;
	 * it can be null before a load has completed.
	 */
	protected PersonModel mPerson;

	protected RoundedImageView mAvatar;
	protected TextView mName;
	protected TextView mDayOfBirth;
	protected TextView mAddressLine1;
	protected TextView mAddressLine2;
	protected TextView mPhone;
	protected TextView mEmail;
	protected TextView mPassword;
	protected Button mLogoutButton;
	protected View mFacebookView;
	protected SwitchCompat mFacebookSwitch;

	/**
	 * Ids of fields to hide, filled by updateHiddenFields before the views are bound; only DOB is
	 * checked in this class.
	 */
	protected ArrayList<Integer> mHiddenFields;
	protected PersonController mPersonController;
	protected FacebookController mFacebookController;

	/**
	 * Stays null unless the Facebook module is enabled, which is why onActivityResult checks it
	 * before forwarding.
	 */
	private CallbackManager mFacebookCallbackManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_fragment, container, false);
		// The list must exist before the hook runs, because subclasses add to it there and the DOB
		// check below reads it.
		mHiddenFields = new ArrayList<>();
		updateHiddenFields();

		// Setup account overview views
		mPersonController = new PersonController(getActivity());
		mAvatar = (RoundedImageView) view.findViewById(R.id.la_account_overview_avatar_cell);
		mName = (TextView) view.findViewById(R.id.la_account_overview_name_cell);
		mDayOfBirth = (TextView) view.findViewById(R.id.la_account_overview_dob_cell);
		mAddressLine1 = (TextView) view.findViewById(R.id.la_account_overview_address1_cell);
		mAddressLine2 = (TextView) view.findViewById(R.id.la_account_overview_address2_cell);
		mPhone = (TextView) view.findViewById(R.id.la_account_overview_phone_cell);
		mEmail = (TextView) view.findViewById(R.id.la_account_overview_login_email_cell);
		mPassword = (TextView) view.findViewById(R.id.la_account_overview_login_password_cell);
		mFacebookView = view.findViewById(R.id.la_account_overview_facebook_view);
		mFacebookSwitch = (SwitchCompat) view.findViewById(R.id.la_account_overview_facebook_switch);
		// Hidden by default; only setupFacebookConnect makes the Facebook row visible.
		mFacebookView.setVisibility(View.GONE);

		// Setup Facebook
		if (Modules.getInstance(getContext()).FACEBOOK()) {
			// Must run after the views and mPersonController are set, since it reads the switch,
			// the row and the loaded person.
			setupFacebookConnect();
		}

		// Handle button logic
		activateAccountEdit(view);

		// Hide fields if necessary
		if (mHiddenFields.contains(DOB)) {
			view.findViewById(R.id.la_account_overview_dob_layout).setVisibility(View.GONE);
		}

		mLogoutButton = (Button) view.findViewById(R.id.la_account_overview_logout_button);
		mLogoutButton.setOnClickListener(new LogoutButtonHandler());
		return view;
	}

	/**
	 * With the EDIT_ACCOUNT module on, each edit icon opens its editor activity. Otherwise the
	 * icons become INVISIBLE, which keeps their layout space, and the delete button becomes GONE,
	 * which removes it from the layout.
	 */
	protected void activateAccountEdit(View view) {
		// Setup button logic
		ImageButton editNameButton = (ImageButton) view.findViewById(R.id.la_account_overview_name_edit);
		ImageButton editDobButton = (ImageButton) view.findViewById(R.id.la_account_overview_dob_edit);
		ImageButton editAddressButton = (ImageButton) view.findViewById(R.id.la_account_overview_address_edit);
		ImageButton editPhoneButton = (ImageButton) view.findViewById(R.id.la_account_overview_phone_edit);
		ImageButton editEmailButton = (ImageButton) view.findViewById(R.id.la_account_overview_login_email_edit);
		ImageButton editPasswordButton = (ImageButton) view.findViewById(R.id.la_account_overview_login_password_edit);
		Button deleteButton = (Button) view.findViewById(R.id.la_account_overview_delete_button);

		boolean editAccount = Modules.getInstance(getActivity()).EDIT_ACCOUNT();
		if (editAccount) {
			editNameButton.setOnClickListener(new OnEditNameClickListener());
			editDobButton.setOnClickListener(new OnEditDobClickListener());
			editAddressButton.setOnClickListener(new OnEditAddressClickListener());
			editPhoneButton.setOnClickListener(new OnEditPhoneClickListener());
			editEmailButton.setOnClickListener(new OnEditEmailClickListener());
			editPasswordButton.setOnClickListener(new OnEditPasswordClickListener());
			deleteButton.setOnClickListener(new DeleteButtonHandler());
		} else {
			editNameButton.setVisibility(View.INVISIBLE);
			editDobButton.setVisibility(View.INVISIBLE);
			editAddressButton.setVisibility(View.INVISIBLE);
			editPhoneButton.setVisibility(View.INVISIBLE);
			editEmailButton.setVisibility(View.INVISIBLE);
			editPasswordButton.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.GONE);
		}
	}

	// Subclasses may add field ids to mHiddenFields here
	protected void updateHiddenFields() {
	}

	@Override
	public void onStop() {
		super.onStop();
		// mFacebookController is null when the Facebook module is disabled, so each controller is
		// stopped only if it was created.
		if (mPersonController != null) {
			mPersonController.stop();
		}
		if (mFacebookController != null) {
			mFacebookController.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.createGAScreenView(getActivity(), R.string.ga_account_profile);
		// Reloads on every resume so changes made in the editor activities show when the user
		// returns; results arrive through PersonControllerHandler.
		mPersonController.loadPerson(new PersonControllerHandler(), true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFacebookCallbackManager != null) {
			// Lets the Facebook login activity's result reach the callback manager handed to
			// connect, which completes the connect flow.
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void setupFacebookConnect() {
		mFacebookView.setVisibility(View.VISIBLE);
		// The switch's starting state comes from whatever person is already loaded; with none, the
		// switch stays unchecked. updatePersonData does not touch the switch.
		mPerson = mPersonController.getLoadedPerson();

		mFacebookSwitch.setChecked(mPerson != null && mPerson.hasFacebook);

		mFacebookCallbackManager = CallbackManager.Factory.create();
		mFacebookController = new FacebookController(getContext());

		mFacebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// Guard flag. Reverting the switch with setChecked fires this listener again, which
			// would start a new connect or disconnect; setting the flag to false around the revert
			// suppresses that.
			private boolean updateListener = true;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (updateListener) {
					// Checking the switch starts a connect, and unchecking it deletes the existing
					// connection.
					if (isChecked) {
						// Enable Facebook connect
						mFacebookController.connect(AccountFragment.this, mFacebookCallbackManager,
								new FacebookController.OnFacebookConnect() {
									@Override
									public void onCompleted() {
										Toast.makeText(
												getActivity(),
												getResources()
														.getString(R.string.la_account_overview_facebook_connect_connected),
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onFailed(String errorString) {
										// The connect failed, so the switch goes back to unchecked
										// without triggering a disconnect.
										updateListener = false;
										mFacebookSwitch.setChecked(false);
										updateListener = true;
										Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onNoLoginFound(JSONObject profileData) {
										// The Facebook profile matched no login, so this is
										// handled like a failure; profileData is not used here.
										updateListener = false;
										mFacebookSwitch.setChecked(false);
										updateListener = true;
										Toast.makeText(
												getActivity(),
												getResources()
														.getString(R.string.la_account_overview_facebook_connect_error),
												Toast.LENGTH_SHORT).show();
									}
								});
					} else {
						// Disable Facebook connect
						mFacebookController.deleteConnect(new FacebookController.OnDeleteConnect() {

							@Override
							public void onCompleted() {
								Toast.makeText(
										getActivity(),
										getResources()
												.getString(R.string.la_account_overview_facebook_connect_removed),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailed(String errorString) {
								// Removing the connection failed, so the switch returns to checked
								// without starting a new connect.
								updateListener = false;
								mFacebookSwitch.setChecked(true);
								updateListener = true;
								Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Reads the controller's loaded person and writes it into the views; it does nothing when no
	 * person is loaded.
	 */
	protected void updatePersonData() {
		mPerson = mPersonController.getLoadedPerson();
		if (mPerson != null) {
			if (mPerson.avatarUrl != null) {
				mAvatar.setImageUrl(mPerson.avatarUrl, RequestManager.getImageLoader(getActivity()));
			}
			// The infix is added only when non-empty. For example, first "F", infix "de", last "L"
			// gives "F de L", while an empty infix gives "F L" with a single space.
			String fullName = mPerson.firstName + " "
					+ (mPerson.infix.equals("") ? "" : mPerson.infix + " ") + mPerson.lastName;
			// Gender 2 gets no title, 0 is male, anything else female
			if (mPerson.gender != 2) {
				// For example, gender 0 turns "F de L" into the male title string, then a space,
				// then "F de L".
				fullName = (mPerson.gender == 0 ? getString(R.string.la_account_overview_title_male)
						: getString(R.string.la_account_overview_title_female)) + " " + fullName;
			}
			mName.setText(fullName);
			// The month is written as a full name in the device language, for example "5 March
			// 1990" under an English locale.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
			mDayOfBirth.setText(sdf.format(mPerson.dateOfBirth));

			if (mPerson.street.length() > 0) {
				mAddressLine1.setText(String.format("%s %s %s", mPerson.street, mPerson.houseNumber,
						mPerson.houseNumberAddition));
				mAddressLine2.setText(String.format("%s %s", mPerson.postalCode, mPerson.city));
			} else {
				mAddressLine1.setText(getResources().getString(R.string.la_account_overview_address_unknown));
			}
			// An empty phone number shows the unknown placeholder instead of a blank cell.
			if (mPerson.phoneNumber.length() > 0) {
				mPhone.setText(mPerson.phoneNumber);
			} else {
				mPhone.setText(getString(R.string.la_account_overview_phonenumber_unknown));
			}
			mEmail.setText(mPerson.email);
		}
	}

	/**
	 * Each edit listener builds an explicit intent for its editor activity and starts it after
	 * passing it through LinkingFactory.getIntent.
	 */
	protected class OnEditNameClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), AccountEditNameActivity.class);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}
	}

	protected class OnEditDobClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), AccountEditDobActivity.class);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}
	}

	protected class OnEditAddressClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), AccountEditAddressActivity.class);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}
	}

	protected class OnEditPhoneClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), AccountEditPhoneActivity.class);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}
	}

	protected class OnEditEmailClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), AccountEditEmailActivity.class);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}
	}

	protected class OnEditPasswordClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getActivity(), AccountEditPasswordActivity.class);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}
	}

	/**
	 * Only completion changes anything; with no connection or a failed load, the views keep their
	 * current content.
	 */
	protected class PersonControllerHandler implements PersonController.PersonControllerListener {

		@Override
		public void onNoConnection() {

		}

		@Override
		public void onLoadingFailed(String errorString) {

		}

		@Override
		public void onLoadingCompleted() {
			updatePersonData();
		}
	}

	protected class LogoutButtonHandler implements OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_logout_button);
			// Disabled at once so repeated taps cannot run logout twice.
			mLogoutButton.setEnabled(false);
			Account.logout(getActivity());
			// Tells receivers of "HomeActivity:ContentUpdated" to refresh now that the user is
			// logged out.
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					new Intent("HomeActivity:ContentUpdated"));
			// A launching activity can set the finishOnLogout extra to close on logout. Otherwise
			// a switchFragment broadcast with fragmentId menu_item_start moves to the start
			// screen.
			if (getActivity().getIntent().getBooleanExtra("finishOnLogout", false)) {
				getActivity().finish();
			} else {
				Intent openFragmentIntent = new Intent("switchFragment");
				openFragmentIntent.putExtra("fragmentId", "menu_item_start");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(openFragmentIntent);
			}
		}
	}

	/**
	 * Opens the account deletion screen; it is attached only when account editing is enabled.
	 */
	protected class DeleteButtonHandler implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), AccountDeleteActivity.class);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}
	}
}
