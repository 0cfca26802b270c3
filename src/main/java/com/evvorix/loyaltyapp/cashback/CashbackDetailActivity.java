/*
 * Shows one cashback offer, loaded by an id taken from saved state or the launch intent, and
 * collects a code that the server checks before the flow moves on. Each resume asks
 * CashbackController for the cashback. Its listener stores the model and fills in the image,
 * description, terms and terms date, and onPause stops the controller. Typing in the code field
 * enables the submit button only while the length stays within the configured bounds. Logged-in
 * users who submit go through checkCode to the controller's prepare call, whose listener either
 * continues to the amount or IBAN screen or shows a result dialog; logged-out users are sent to
 * registration.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This activity shows cashback details and terms before
 * asking the user to enter a code - after confirmation, it enables the onwards flow.
 *
 */
public class CashbackDetailActivity extends BaseActivity {
//==========================================================================================
// tag
//==========================================================================================
  private static final String TAG = CashbackDetailActivity.class.getSimpleName();

//==========================================================================================
// constants
//==========================================================================================
  public static final String CASHBACK_ID = "cashbackId";

//==========================================================================================
// controllers
//==========================================================================================
  protected CashbackController mCashbackController;

//==========================================================================================
// models
//==========================================================================================
  // holds data of the cashback
  protected CashbackModel mCashback;

  // holds the cashback code to be carried on
  protected String mCashbackCode;

  // holds the id of the cashback to be loaded
  protected String mCashbackId;

//==========================================================================================
// UI widgets
//==========================================================================================
  // shows animation while loading cashback, validate code, ...
  protected ProgressBar mProgressBar;

  // the input layout for the cashback code
  protected TextInputLayout mCodeInputLayout;

  // button to confirm the code
  protected Button mInputButton;

  // we show an image at the top
  protected NetworkImageView mImageView;

  // the link to external terms link
  protected TextView mExternalTerms;

  // the description of the cashback
  protected TextView mDescription;

  // terms and rules of the cashback
  protected HtmlTextView mTerms;

  // shows the date of latest terms update
  protected TextView mTermsDate;

//==========================================================================================
// life cycle
//==========================================================================================
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cashback_detail_activity);

    //
    // restore, fetch extras
    //
    if (savedInstanceState != null && savedInstanceState.containsKey(CASHBACK_ID)) {
      // A saved id takes priority over the intent, so the same cashback is reloaded after the
      // activity is recreated.
      mCashbackId = savedInstanceState.getString(CASHBACK_ID);
    } else {
      if (this.getIntent().hasExtra(CASHBACK_ID)) {
        // The empty-string default is returned when the extra key exists but holds no readable
        // String, which the empty check below tells apart from a missing id.
        mCashbackId = this.getIntent().getExtras().getString(CASHBACK_ID, "");
      }
    }

    // Without an id there is nothing to fetch, so the activity closes and returns before any view
    // or controller is set up.
    if (mCashbackId == null) {
      Log.e(TAG, "no cashbackId set");
      finish();
      return;
    }

    if(mCashbackId.equals("")) {
      Log.e(TAG, "cashbackId existed but has a read error");
      finish();
    }


    //
    // find views, configure
    //
    mImageView = (NetworkImageView)findViewById(R.id.la_cashback_detail_activity_image);
    mProgressBar = (ProgressBar) findViewById(R.id.la_cashback_detail_activity_progress);

    mCodeInputLayout= (TextInputLayout) findViewById(R.id.la_cash_back_detail_activity_input_layout);

    mInputButton = (Button) findViewById(R.id.la_cashback_detail_activity_code_submit_button);
    if (mInputButton != null) {
      // The button starts disabled and is enabled only by the length checks in onStart and
      // InputChangedListener.
      mInputButton.setEnabled(false);
    }

    mExternalTerms = (TextView) findViewById(R.id.la_cashback_detail_activity_external_terms);
    mDescription = (TextView) findViewById(R.id.la_cashback_detail_activity_description);
    mTerms = (HtmlTextView) findViewById(R.id.la_cashback_detail_activity_terms);
    mTermsDate = (TextView) findViewById(R.id.la_cashback_detail_activity_terms_date);

    // At this point no cashback is loaded, so the collapsing title is empty; showCashback calls
    // this again once the model arrives.
    updateActionBar();

    mCashbackController = new CashbackController(this);

    // getEditText can return null when the layout holds no EditText, so the watcher is attached
    // only when one exists.
    if(mCodeInputLayout.getEditText() != null) {
      mCodeInputLayout.getEditText().addTextChangedListener(new InputChangedListener());
    }

    mInputButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Every press goes through validateCode, which first disables the button so a pending
        // request is not sent twice.
        validateCode();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // handle a currently entered text with a test on the size of the code
    if (mCodeInputLayout.getEditText() != null) {
      // Only a fixed lower bound of 6 characters is checked here, not the min and max resources
      // used by InputChangedListener; this re-enables the button when the user returns, for
      // example from registration, with text already entered.
      if(mCodeInputLayout.getEditText().getText().toString().length() >= 6) {
        mInputButton.setEnabled(true);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // google analytics
    String gaProductName = Utils.makeGALabel(mCashback != null ? mCashback.getTitle() : "");
    Utils.createGAScreenView(this, R.string.ga_cashback_detail__, gaProductName);

    // The cashback is fetched on every resume, because onPause stops the controller; the result
    // reaches CashbackListener and then showCashback.
    mCashbackController.getCashback(mCashbackId, new CashbackListener());
  }

  @Override
  protected void onPause() {
    super.onPause();
    if(mCashbackController != null){
      // Stopping here keeps controller callbacks from reaching the activity while it is in the
      // background.
      mCashbackController.stop();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(mCashbackId != null) {
      // Only the id is saved; the model itself is fetched again in onResume.
      outState.putString(CASHBACK_ID, mCashbackId);
    }
  }

  //============================================================================================
  // methods
  //============================================================================================

  protected Boolean validateCodeInputField() {
    int minCodeLength = getResources().getInteger(R.integer.la_min_code_length);
    int maxCodeLength = getResources().getInteger(R.integer.la_max_code_length);

    // Both bounds are inclusive: with a minimum of 6 and a maximum of 10, a 5-character entry
    // fails while 6 through 10 characters pass.
    return  mCodeInputLayout.getEditText() != null
            && mCodeInputLayout.getEditText().length() >= minCodeLength
            && mCodeInputLayout.getEditText().length() <= maxCodeLength;
  }

  /**
   * Let's check the given code: it could be a personal one or a universal one.
   * The result of this check could trigger additional points and other server states.
   */
  protected void checkCode() {
    if (!validateCodeInputField()) {
      // The error is shown on the input layout and focus moves there so the user can correct the
      // code.
      mCodeInputLayout.setError(getString(R.string.la_cashback_detail_activity_input_error));
      mCodeInputLayout.requestFocus();
    } else {
      if (mCodeInputLayout.getEditText() != null) {
        mCashbackCode = mCodeInputLayout.getEditText().getText().toString();

        // If the code is submitted before the cashback has loaded, there is no id to send, so the
        // loading state is undone and the button is enabled again.
        if (mCashback == null) {
          mProgressBar.setVisibility(ProgressBar.INVISIBLE);
          mInputButton.setEnabled(true);
          return;
        }

        // The personal flag and the entered code go to the server together; the outcome arrives in
        // PrepareListener.
        mCashbackController.prepare(mCashback.getId(), mCashback.isPersonal(), mCashbackCode, new PrepareListener());
      }
    }
  }

  /**
   * To continue the cashback, we move on to the amount screen when the cashback asks for an
   * entered amount, otherwise directly to the IBAN screen.
   */
  protected void continueCashback() {
    // The only value checked is "inputAmount", so any other amount option leads straight to the
    // IBAN screen; this is only reached after checkCode has confirmed that mCashback is set.
    if(mCashback.getAmountOption().equals("inputAmount")) {
      Intent intent = new Intent(this, CashbackDetailAmountActivity.class);

      // The model and the code travel as extras, so the next screen works without fetching the
      // cashback again.
      intent.putExtra(CashbackDetailAmountActivity.CASHBACK_TAG, mCashback);
      intent.putExtra(CashbackDetailAmountActivity.CASHBACK_CODE_TAG, mCashbackCode);
      startActivity(LinkingFactory.getIntent(this, intent));

    } else {

      Intent intent = new Intent(this, CashbackDetailIBANActivity.class);
      intent.putExtra(CashbackDetailIBANActivity.CASHBACK_TAG, mCashback);
      intent.putExtra(CashbackDetailIBANActivity.CASHBACK_CODE_TAG, mCashbackCode);
      startActivity(LinkingFactory.getIntent(this, intent));

    }
  }

  protected void showCashbackFailedWithStateDialog(final String state) {
    final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
      public void onClick() {
        // Pressing OK re-enables input and hides the progress bar, letting the user try another
        // code.
        mCodeInputLayout.setEnabled(true);
        mInputButton.setEnabled(true);
        mProgressBar.setVisibility(ProgressBar.GONE);
        dialog.dismiss();
      }
    });
    CashbackStateResult cb = new CashbackStateResult(this);
    // CashbackStateResult turns the server state string into the title and message shown in the
    // dialog.
    final CashbackStateResult cbr = cb.getStateResult(state);

    dialog.setTitle(cbr.title);
    dialog.setMessage(cbr.message);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

  protected void showUPPCPointsEarnedDialog(int value, String units) {
    NumberFormat pointFormat = com.evvorix.lastdlib.Utils.getPointsFormatter();
    // Integer division drops the last two digits before formatting, so a value of 1250 is shown as
    // 12 points.
    final String balance = pointFormat.format(value / 100);
    final String message =
            String.format("%s", getResources().getString(R.string.la_cashback_detail_activity_uppc_points_earned_message, balance, units));

    final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
      public void onClick() {
        mCodeInputLayout.setEnabled(true);
        dialog.dismiss();
        // The flow continues only after the user acknowledges the earned points, so the next
        // screen opens after the dialog closes.
        continueCashback();
      }
    });

    dialog.setTitle(getResources().getString(R.string.la_cashback_detail_activity_uppc_points_earned_title));
    dialog.setMessage(message);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

  protected void showCashbackFailedUPPCPointsEarnedDialog(String state, int value, String units) {
    CashbackStateResult cb = new CashbackStateResult(this);
    final CashbackStateResult cbr = cb.getStateResult(state);

    NumberFormat pointFormat = com.evvorix.lastdlib.Utils.getPointsFormatter();
    // The points are scaled in the same way as in showUPPCPointsEarnedDialog, so 1250 again
    // becomes 12.
    final String balance = pointFormat.format(value / 100);
    final String message =
            String.format("%s\n%s", cbr.message, getResources().getString(R.string.la_cashback_detail_activity_uppc_points_earned_failed_message, balance, units));

    final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
      public void onClick() {
        mCodeInputLayout.setEnabled(true);
        mProgressBar.setVisibility(ProgressBar.GONE);
        mInputButton.setEnabled(true);
        dialog.dismiss();
      }
    });

    dialog.setTitle(cbr.title);
    dialog.setMessage(message);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

//==========================================================================================
// private methods
//==========================================================================================
  /**
   * After push on button to confirm the entered code, we check the code when logged in,
   * otherwise we move on to the registration.
   */
  private void validateCode() {
    // google analytics
    Utils.createGAEventButtonPress(this, R.string.ga_cashback_detail_ok_button);
    // The button stays disabled until a later callback, dialog or length check enables it again.
    mInputButton.setEnabled(false);
    if (Account.isLoggedIn(this)) {
      mProgressBar.setVisibility(ProgressBar.VISIBLE);
      checkCode();
    } else {
      Intent intent = new Intent(this, RegisterActivity.class);
      // Logged-out users are sent to registration without checking the code, so they have to
      // submit again after they return.
      startActivity(LinkingFactory.getIntent(this, intent));
    }
  }

  /**
   * Set up the toolbar and show the title in the collapsing tool bar.
   */
  protected void updateActionBar(){
    Toolbar toolbar = (Toolbar)findViewById(R.id.la_collapsing_toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.la_cash_back_detail_activity_collapsing_toolbar);
    if (collapsingToolbarLayout != null) {
      // Before the model loads this sets an empty title; the call from showCashback fills in the
      // real one.
      collapsingToolbarLayout.setTitle(mCashback != null ? mCashback.getTitle() : "");
    }
  }

  /**
   * Display the cashback and sets up actions for terms links.
   *
   * @param cashbackModel the cashback object
   */
  protected void showCashback(CashbackModel cashbackModel) {
    // The stored model is what checkCode, continueCashback and the onResume analytics label rely
    // on.
    mCashback = cashbackModel;

    // google analytics
    Utils.createGAScreenView(this, R.string.ga_cashback_detail__, mCashback.getId());

    //
    // update the menu HOT lists
    //
    MenuCountItemHelper.addReadItem(this, MenuCountItemHelper.CASHBACK, mCashback.getId());

    updateActionBar();
    mImageView.setImageUrl(mCashback.getActionImage(), RequestManager.getImageLoader(this));

    mExternalTerms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // google analytics
        Utils.createGAEventButtonPress(CashbackDetailActivity.this, R.string.ga_cashback_detail_terms_button);

        try {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW);
          browserIntent.setData(Uri.parse(mCashback.getTermsUrl()));
          // Any failure to open the link, such as a missing or unparsable terms URL or no app able
          // to handle it, is caught and logged so that the click cannot crash the screen.
          startActivity(browserIntent);
        } catch (Exception e) {
          Log.e(TAG, "failed to termsUrl");
        }
      }
    });

    mDescription.setText(mCashback.getDescription());

    // The pattern gives a two-digit day, an abbreviated month name in the device locale and a
    // four-digit year.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    mTerms.setHtmlFromString(mCashback.getTerms());
    // The date shown is the model's mOffline field, inserted into the terms-date string resource.
    mTermsDate.setText(getResources().getString(R.string.la_cashback_detail_activity_terms_date,
            simpleDateFormat.format(mCashback.mOffline)
    ));
  }

//==========================================================================================
// classes
//==========================================================================================
  protected class CashbackListener implements CashbackController.CashbackListener {
    @Override
    public void onFailed(String errorString) {
      // A failed load hides the progress bar and shows the server error as a toast, leaving the
      // activity open.
      mProgressBar.setVisibility(ProgressBar.INVISIBLE);
      Toast.makeText(CashbackDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCompleted(CashbackModel cashback) {
      mProgressBar.setVisibility(ProgressBar.INVISIBLE);
      // Because this runs after every resume, the views and the terms click listener are refreshed
      // each time.
      showCashback(cashback);
    }
  }

  protected class InputChangedListener implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      int minCodeLength = getResources().getInteger(R.integer.la_min_code_length);
      int maxCodeLength = getResources().getInteger(R.integer.la_max_code_length);

      // The button is re-evaluated on every keystroke against the same inclusive bounds that
      // validateCodeInputField applies on submit.
      if(s.length() >= minCodeLength && s.length() <= maxCodeLength) {
        mInputButton.setEnabled(true);
      } else {
        mInputButton.setEnabled(false);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }

  protected class PrepareListener implements CashbackController.PrepareListener {
    @Override
    public void onFailed(String errorString) {
      mProgressBar.setVisibility(ProgressBar.INVISIBLE);
      // A failed prepare call re-enables the button so the same or another code can be sent.
      mInputButton.setEnabled(true);
      Toast.makeText(CashbackDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCompleted(String cashbackState, String uppcState, int value, String units) {
      // If the cashback state is OK, then do the normal flow
      if(cashbackState.equals("Ok")) {
        // If the uppc state is Ok as well, we show a dialog with the number of earned points
        if(uppcState.equals("Ok")) {
          // When both states are "Ok", the points dialog is shown first and its OK button
          // continues the cashback.
          showUPPCPointsEarnedDialog(value, units);
        } else {
          // When the cashback is fine but no points were earned, the flow continues with no
          // dialog.
          continueCashback();
        }
        return;
      }

      // The cashback failed, but uppc points were earned
      if(uppcState.equals("Ok")) {
        // When the cashback failed but the points part is "Ok", the dialog combines the cashback
        // state's message with the earned points.
        showCashbackFailedUPPCPointsEarnedDialog(cashbackState, value, units);
        return;
      }

      if(cashbackState.equals("AccountBlocked")) {
        // For a blocked account, the dialog text comes from the points state rather than the
        // cashback state.
        showCashbackFailedWithStateDialog(uppcState);
      } else {
        // Any other failure shows the dialog for the cashback state itself.
        showCashbackFailedWithStateDialog(cashbackState);
      }
    }
  }
}
