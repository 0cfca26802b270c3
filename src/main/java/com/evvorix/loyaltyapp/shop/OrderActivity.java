/*
 * Runs a three-step checkout screen. Step 1 shows where the order goes: an email for vouchers, a
 * postal address for products, and optionally a phone number. Step 2 creates the order and opens
 * an external payment page, and step 3 confirms and offers a way back to the cart or the shop.
 * changeState is the single switch point: it sets mCurrentStep, toggles the step panels and icons,
 * and calls the matching bindStep method. Pressing pay starts a chain of controller callbacks: an
 * optional phone update, a pending-order lookup and cancel, order creation, a payment lookup, and
 * finally the browser redirect. Ids, flags and the current step survive recreation through the
 * instance-state bundle.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.loyaltyapp.person.SavingsAccountModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

/**
 * All per-order state lives in fields of the activity, shared by the step binders and the inner
 * listener classes, which read and write them through the enclosing instance.
 */
public class OrderActivity extends BaseActivity {

  private final static String TAG = OrderActivity.class.getSimpleName();

  /**
   * Theme attributes for the step icons, three per step in open, active, finished order; onCreate
   * reads them by index 0 to 8, so reordering this array changes which icon each field receives.
   */
  static final int[] ATTRS = new int[] {
      R.attr.la_shop_order_step_1_icon_open,
      R.attr.la_shop_order_step_1_icon_active,
      R.attr.la_shop_order_step_1_icon_finished,
      R.attr.la_shop_order_step_2_icon_open,
      R.attr.la_shop_order_step_2_icon_active,
      R.attr.la_shop_order_step_2_icon_finished,
      R.attr.la_shop_order_step_3_icon_open,
      R.attr.la_shop_order_step_3_icon_active,
      R.attr.la_shop_order_step_3_icon_finished
  };

  protected OrderController mOrderController;
  protected PaymentController mPaymentController;
  protected CartController mCartController;
  protected PersonController mPersonController;
  protected SavingsAccountController mSavingsAccountController;
  /**
   * Queues the delayed pending-order rechecks; onStop clears it, so a queued retry does not fire
   * after the screen stops.
   */
  private final Handler mRetryHandler = new Handler();

  protected View mStep1Layout;
  protected View mStep1DetailLayout;
  protected ImageView mStep1ImageView;

  protected View mStep2Layout;
  protected View mStep2DetailLayout;
  protected ImageView mStep2ImageView;

  protected View mStep3Layout;
  protected View mStep3DetailLayout;
  protected ImageView mStep3ImageView;

  protected TextView mInfoText;
  protected TextView mAddressText;
  protected Button mAddressButton;

  protected TextInputLayout mTextInputPhone;

  protected TextView mEmailText;
  protected LinearLayout mAddressView;

  /**
   * When true, step 1 asks for a phone number, and the pay button validates and saves it before
   * ordering.
   */
  protected boolean mAddPhoneNumberShown;
  /**
   * True when the cart holds only vouchers; it selects email delivery over a postal address in
   * step 1 and in onPay.
   */
  protected boolean mAllAreVouchers;

  protected ProgressBar mProgressBar;

  protected Button mPayButton;
  protected Button mCartButton;
  protected Button mContinueButton;
  protected Button mContinueSingleButton;

  protected String mCartId;
  protected String mPartnerId;
  protected String mOrderId;

  /**
   * Each pending result in checkPendingOrder decrements this count before comparing it with zero.
   * At its default of 0 the first pending result makes it -1 and opens PendingOrderActivity at
   * once, while a value of 3 allows two 500 ms retries before giving up.
   */
  protected int mNrPendingOrderCheckRetriesLeft;
  /**
   * Set once the payment page has been opened; bindStep2 then finishes the activity instead of
   * opening the payment again.
   */
  protected boolean mPaymentShown;
  /**
   * Either this flag or mRestartPayment makes onStart jump straight to step 2; only this one makes
   * bindStep2 poll the order state instead of fetching payments.
   */
  protected boolean mContinuePayment;
  protected boolean mRestartPayment;
  protected PersonModel mPerson;

  /**
   * Drawable ids read from ATTRS; each is -1 when the theme does not define its attribute.
   */
  protected int mStep1InActiveResource;
  protected int mStep1ActiveResource;
  protected int mStep1CompletedResource;
  protected int mStep2InActiveResource;
  protected int mStep2ActiveResource;
  protected int mStep2CompletedResource;
  protected int mStep3InActiveResource;
  protected int mStep3ActiveResource;
  protected int mStep3CompletedResource;

  /**
   * Holds one of the STEP_ constants; it is saved and restored so a recreated screen reopens on
   * the same step.
   */
  protected int mCurrentStep = 0;
  public static final int STEP_1 = 0;
  public static final int STEP_2 = 1;
  public static final int STEP_3 = 2;

  /**
   * bindStep1 only tells zero from positive; a negative total falls through to its last branch.
   */
  protected int mTotalOrderPrice;
  /**
   * Stays null until the user picks an alternative address or onPay derives one from the person.
   */
  protected OrderDeliveryAddressModel mDeliveryAddress;

  /**
   * Matched against the reply from AlternativeAddressActivity in onActivityResult.
   */
  public static final int ALTERNATIVE_ADDRESS_REQUEST = 1;  // The request code

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Index i of the array corresponds to ATTRS[i]; the array must be recycled once the ids are
    // copied out.
    TypedArray attributes = obtainStyledAttributes(ATTRS);
    mStep1InActiveResource = attributes.getResourceId(0, -1);
    mStep1ActiveResource = attributes.getResourceId(1, -1);
    mStep1CompletedResource = attributes.getResourceId(2, -1);
    mStep2InActiveResource = attributes.getResourceId(3, -1);
    mStep2ActiveResource = attributes.getResourceId(4, -1);
    mStep2CompletedResource = attributes.getResourceId(5, -1);
    mStep3InActiveResource = attributes.getResourceId(6, -1);
    mStep3ActiveResource = attributes.getResourceId(7, -1);
    mStep3CompletedResource = attributes.getResourceId(8, -1);

    attributes.recycle();

    setContentView(R.layout.shop_order_activity);

    Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
    setSupportActionBar(toolbar);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      StylingUtils.styleHomeAsUpIndicator(actionBar, this);
      actionBar.setTitle(getString(R.string.la_shop_order_label));
    }

    // Restore state
    if (savedInstanceState != null && savedInstanceState.containsKey("partnerId")) {
      // onSaveInstanceState always writes the partnerId key, even with a null value, so its
      // presence marks a saved bundle; otherwise every value comes from the launching intent.
      mPartnerId = savedInstanceState.getString("partnerId");
      mCartId = savedInstanceState.getString("cartId");
      mTotalOrderPrice = savedInstanceState.getInt("totalOrderPrice", 0);
      mAllAreVouchers = savedInstanceState.getBoolean("allAreVouchers", false);
      mDeliveryAddress = savedInstanceState.getParcelable("deliveryAddress");

      mCurrentStep = savedInstanceState.getInt("currentStep", 0);
      mContinuePayment = savedInstanceState.getBoolean("continuePayment", false);
      mRestartPayment = savedInstanceState.getBoolean("restartPayment", false);
      // paymentShown is read only from saved state, so a fresh launch always starts with it false.
      mPaymentShown = savedInstanceState.getBoolean("paymentShown", false);
      mOrderId = savedInstanceState.getString("orderId", null);
      mAddPhoneNumberShown = savedInstanceState.getBoolean("AddPhoneNumberShown", false);
    } else {
      mPartnerId = getIntent().getStringExtra("partnerId");
      mCartId = getIntent().getStringExtra("cartId");
      mTotalOrderPrice = getIntent().getIntExtra("totalOrderPrice", 0);
      mAllAreVouchers = getIntent().getBooleanExtra("allAreVouchers", false);
      mDeliveryAddress = getIntent().getParcelableExtra("deliveryAddress");

      mCurrentStep = getIntent().getIntExtra("currentStep", 0);
      mContinuePayment = getIntent().getBooleanExtra("continuePayment", false);
      mRestartPayment = getIntent().getBooleanExtra("restartPayment", false);
      mOrderId = getIntent().getStringExtra("orderId");
      mAddPhoneNumberShown = getIntent().getBooleanExtra("AddPhoneNumberShown", false);
    }

    // finish() only schedules closing; the rest of onCreate still runs, building the controllers
    // and looking up the views.
    if (!Account.isLoggedIn(this)) {
      Log.e(TAG, "User is not logged in, cannot continue");
      finish();
    }

    mOrderController = new OrderController(this);
    mPaymentController = new PaymentController(this);
    mCartController = new CartController(this);
    mPersonController = new PersonController(this);

    // Uses the controller's already loaded person if there is one; otherwise it loads the person
    // in the background.
    mPerson = mPersonController.getLoadedPerson();
    if (mPerson == null) {
      mPersonController.loadPerson(new PersonController.PersonControllerListener() {
        @Override public void onNoConnection() {

        }

        @Override public void onLoadingFailed(String errorString) {

        }

        // Only mPerson is updated here; step 1 is not rebound, so fields already filled for a null
        // person stay empty until step 1 is bound again.
        @Override public void onLoadingCompleted() {
          mPerson = mPersonController.getLoadedPerson();
        }
      }, true);
    }

    mInfoText = (TextView) findViewById(R.id.la_shop_order_step_1_line_1);
    mEmailText = (TextView) findViewById(R.id.la_shop_order_step_1_email);
    mTextInputPhone = (TextInputLayout) findViewById(R.id.la_shop_order_step_1_phone_text_input);
    mAddressView = (LinearLayout) findViewById(R.id.la_shop_order_step_1_address);
    mAddressText = (TextView) findViewById(R.id.la_shop_order_step_1_address_naw);
    mAddressButton = (Button) findViewById(R.id.la_shop_order_step_1_address_button);
    mPayButton = (Button) findViewById(R.id.la_shop_order_step_1_pay_button);

    mStep1Layout = findViewById(R.id.la_shop_order_step_1_layout);
    mStep1DetailLayout = findViewById(R.id.la_shop_order_step_1_detail_layout);
    mStep1ImageView = (ImageView) findViewById(R.id.la_shop_order_step_1_stepper_icon);

    mStep2Layout = findViewById(R.id.la_shop_order_step_2_layout);
    mStep2DetailLayout = findViewById(R.id.la_shop_order_step_2_detail_layout);
    mStep2ImageView = (ImageView) findViewById(R.id.la_shop_order_step_2_stepper_icon);

    mStep3Layout = findViewById(R.id.la_shop_order_step_3_layout);
    mStep3DetailLayout = findViewById(R.id.la_shop_order_step_3_detail_layout);
    mStep3ImageView = (ImageView) findViewById(R.id.la_shop_order_step_3_stepper_icon);
    mCartButton = (Button) findViewById(R.id.la_shop_order_step_3_cart_button);
    mContinueButton = (Button) findViewById(R.id.la_shop_order_step_3_shop_button);
    mContinueSingleButton = (Button) findViewById(R.id.la_shop_order_step_3_shop_single_button);

    mProgressBar = (ProgressBar) findViewById(R.id.la_shop_order_progress_bar);
  }

  /**
   * A value other than the three STEP_ constants only stores mCurrentStep and changes no view.
   * Each case logs a screen view and ends by binding its step, so calling this twice for the same
   * step rebinds and logs again.
   */
  protected void changeState(int step) {
    mCurrentStep = step;
    switch (mCurrentStep) {
      case STEP_1:
        mStep1DetailLayout.setVisibility(View.VISIBLE);
        mStep2DetailLayout.setVisibility(View.GONE);
        mStep3DetailLayout.setVisibility(View.GONE);

        mStep1ImageView.setImageResource(mStep1ActiveResource);
        mStep2ImageView.setImageResource(mStep2InActiveResource);
        mStep3ImageView.setImageResource(mStep3InActiveResource);

        Utils.createGAScreenView(this, R.string.ga_shop_order_shipping);

        bindStep1();
        break;
      case STEP_2:
        mStep1DetailLayout.setVisibility(View.GONE);
        mStep2DetailLayout.setVisibility(View.VISIBLE);
        mStep3DetailLayout.setVisibility(View.GONE);

        // Earlier steps show their finished icon and later steps their open icon.
        mStep1ImageView.setImageResource(mStep1CompletedResource);
        mStep2ImageView.setImageResource(mStep2ActiveResource);
        mStep3ImageView.setImageResource(mStep3InActiveResource);

        Utils.createGAScreenView(this, R.string.ga_shop_order_payment);

        bindStep2();
        break;
      case STEP_3:
        mStep1DetailLayout.setVisibility(View.GONE);
        mStep2DetailLayout.setVisibility(View.GONE);
        mStep3DetailLayout.setVisibility(View.VISIBLE);

        mStep1ImageView.setImageResource(mStep1CompletedResource);
        mStep2ImageView.setImageResource(mStep2CompletedResource);
        mStep3ImageView.setImageResource(mStep3CompletedResource);

        Utils.createGAScreenView(this, R.string.ga_shop_order_completed);

        bindStep3();
        break;
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Cart, partner, price and address inputs are saved so that after recreation step 1 can be
    // rebuilt and the order still created.
    outState.putString("partnerId", mPartnerId);
    outState.putString("cartId", mCartId);
    outState.putInt("totalOrderPrice", mTotalOrderPrice);
    outState.putBoolean("allAreVouchers", mAllAreVouchers);
    outState.putParcelable("deliveryAddress", mDeliveryAddress);

    outState.putBoolean("continuePayment", mContinuePayment);
    outState.putBoolean("restartPayment", mRestartPayment);
    outState.putString("orderId", mOrderId);
    outState.putInt("currentStep", mCurrentStep);

    outState.putBoolean("paymentShown", mPaymentShown);

    outState.putBoolean("AddPhoneNumberShown", mAddPhoneNumberShown);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs every time the screen becomes visible, including on return from the browser payment
    // page; with either payment flag set, the saved step is ignored and step 2 is bound again.
    if (!mContinuePayment && !mRestartPayment) {
      changeState(mCurrentStep);
    } else {
      changeState(STEP_2);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Each controller is asked to stop its outstanding work while the screen is hidden.
    if (mOrderController != null) {
      mOrderController.stop();
    }

    if (mPaymentController != null) {
      mPaymentController.stop();
    }

    if (mCartController != null) {
      mCartController.stop();
    }

    if (mPersonController != null) {
      mPersonController.stop();
    }

    // Removes every queued runnable, including a scheduled pending-order recheck.
    if (mRetryHandler != null) {
      mRetryHandler.removeCallbacksAndMessages(null);
    }
  }

  protected void bindStep1() {

    // The phone label is hidden first and shown again only in phone mode, at the end of this
    // method.
    TextView tv = (TextView) findViewById(R.id.la_shop_order_step_1_phone);
    tv.setVisibility(View.GONE);

    // Four branches cover voucher-only or product orders with a zero or positive total; only a
    // negative total reaches the last branch, which fills both the email and the address.
    if (mAllAreVouchers && mTotalOrderPrice == 0) {
      // Only vouchers, nothing to pay
      bindEmailFields(mPerson);
    } else if (mAllAreVouchers && mTotalOrderPrice > 0) {
      // Only vouchers to pay for, still information
      mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_voucher_to_mail));
      // A missing person or email shows an empty field.
      mEmailText.setText(mPerson == null || TextUtils.isEmpty(mPerson.email) ? "" : mPerson.email);
      mAddressView.setVisibility(View.GONE);
    } else if (!mAllAreVouchers && mTotalOrderPrice > 0) {
      // Only products to pay for, still information
      mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_product_to_address));
      setAddressText(mPerson);
      mEmailText.setVisibility(View.GONE);
    } else if (!mAllAreVouchers && mTotalOrderPrice == 0) {
      // Only products and nothing to pay
      mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_product_to_address));
      setAddressText(mPerson);
      mEmailText.setVisibility(View.GONE);
    } else {
      mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_voucher_to_mail));
      mEmailText.setText(mPerson == null || TextUtils.isEmpty(mPerson.email) ? "" : mPerson.email);
      setAddressText(mPerson);
    }

    // An address chosen earlier, or restored from state, replaces the person's address text and
    // re-enables pay, even if setAddressText has just disabled it.
    if (mDeliveryAddress != null) {
      updateDeliveryAddress(mDeliveryAddress);
    }

    // setOnClickListener replaces any previous listener, so rebinding step 1 does not stack
    // handlers.
    mAddressButton.setOnClickListener(new AlternativeAddressListener());
    mPayButton.setOnClickListener(new OnPayClickHandler());

    // In phone mode the address block is hidden and the person's phone number is prefilled. While
    // mPerson is not loaded yet the phone field stays empty.
    if (mAddPhoneNumberShown) {
      // Phone mode overrides the branch above: the email is shown and the address block hidden.
      // The address text is still filled, so the pay button follows whether the person has an
      // address.
      bindEmailFields(mPerson);
      setAddressText(mPerson);
      mAddressView.setVisibility(View.GONE);

      tv.setVisibility(View.VISIBLE);
      mTextInputPhone.setVisibility(View.VISIBLE);
      mTextInputPhone.getEditText().setText(
          mPerson == null || TextUtils.isEmpty(mPerson.phoneNumber) ? "" : mPerson.phoneNumber);
    } else {
      mTextInputPhone.setVisibility(View.GONE);
    }
  }

  /**
   * Checks the field mPerson rather than the parameter; both callers pass mPerson, so they are the
   * same object. With no person, the email line keeps its previous text and visibility.
   */
  private void bindEmailFields(PersonModel person) {
    mInfoText.setText(getString(R.string.la_shop_order_step_1_line_1_send_voucher_to_mail));
    if (mPerson != null) {
      String email = TextUtils.isEmpty(person.email) ? "" : person.email;
      mEmailText.setText(email);
      mEmailText.setVisibility(View.VISIBLE);
    }
    mAddressView.setVisibility(View.GONE);
  }

  /**
   * Builds a three-line block of name, street line and postal line. For a person without an
   * address only the name line has text, e.g. "Name\n\n\n", and pay stays disabled until an
   * address is filled in or chosen.
   */
  private void setAddressText(PersonModel person) {
    if (person == null) {
      mAddressText.setText("");
    } else {
      String addressObj;
      String address = "";
      String zip = "";
      String name = person.getfullName();
      if (person.hasNoAdress()) {
        mAddressButton.setText(getString(R.string.la_shop_order_step_1_fill_in_address));
        mPayButton.setEnabled(false);
      } else {
        address = person.getFullAddress();
        zip = person.fullZipCode();
        mAddressButton.setText(getString(R.string.la_shop_order_step_1_address_button));
        mPayButton.setEnabled(true);
      }
      addressObj = String.format("%s\n%s\n%s\n", name, address, zip);
      mAddressText.setText(addressObj);
    }
  }

  /**
   * The model passed in becomes mDeliveryAddress and is changed in place: its title is cleared and
   * its phone number replaced with a fixed digit string, so the caller's object changes too.
   */
  public void updateDeliveryAddress(OrderDeliveryAddressModel deliveryAddress) {
    mPayButton.setEnabled(true);
    mDeliveryAddress = deliveryAddress;
    mDeliveryAddress.title = "";
    mDeliveryAddress.phoneNumber = "0000000000";
    String name, address, zip, addressText;
    // The infix goes between first and last name only when it is non-empty, giving "First infix
    // Last" or "First Last".
    if (mDeliveryAddress.infix != null && mDeliveryAddress.infix.length() > 0) {
      name = mDeliveryAddress.firstName
          + " "
          + mDeliveryAddress.infix
          + " "
          + mDeliveryAddress.lastName;
    } else {
      name = mDeliveryAddress.firstName + " " + mDeliveryAddress.lastName;
    }

    // The house-number addition is appended without a space, so number 12 with addition b gives
    // "Street 12b".
    if (mDeliveryAddress.houseNumberAddition != null
        && mDeliveryAddress.houseNumberAddition.length() > 0) {
      address = mDeliveryAddress.street
          + " "
          + String.valueOf(mDeliveryAddress.houseNumber)
          + mDeliveryAddress.houseNumberAddition;
    } else {
      address = mDeliveryAddress.street + " " + String.valueOf(mDeliveryAddress.houseNumber);
    }

    zip = mDeliveryAddress.postalCode + " " + mDeliveryAddress.city;
    addressText = String.format("%s\n%s\n%s\n", name, address, zip);

    // The guard lets the model still be stored when the address view is absent.
    if (mAddressText != null) {
      mAddressText.setText(addressText);
    }
  }

  /**
   * Only a RESULT_OK reply to the alternative-address request that carries a deliveryAddress extra
   * changes anything; a cancelled reply keeps the current address.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == ALTERNATIVE_ADDRESS_REQUEST) {
      if (resultCode == RESULT_OK) {
        if (data.hasExtra("deliveryAddress")) {
          OrderDeliveryAddressModel deliveryAddress =
              (OrderDeliveryAddressModel) data.getParcelableExtra("deliveryAddress");
          updateDeliveryAddress(deliveryAddress);
        }
      }
    }
  }

  /**
   * Chosen each time step 2 is bound: it polls the order state when continuing a payment, finishes
   * when there is no order or the payment page was already opened, and otherwise fetches payments
   * for mOrderId. For example, once the browser has opened mPaymentShown is true, so returning
   * here without continuePayment closes the screen.
   */
  public void bindStep2() {
    mProgressBar.setVisibility(View.VISIBLE);
    if (mContinuePayment) {
      checkPendingOrder();
    } else {
      if (mOrderId == null || mPaymentShown) {
        finish();
      } else {
        getPaymentMethod();
      }
    }
  }

  /**
   * Stores the validated number locally and sends a PersonModel holding only the id, the new
   * number and, if known, the existing phone record id; on success UpdatePersonListener continues
   * to onPay. Without a loaded person, pay is re-enabled and nothing is sent.
   */
  protected void updatePersonPhoneNumber(String phoneNumber) {
    if (mPerson == null) {
      mPayButton.setEnabled(true);
      return;
    }

    mPerson.phoneNumber = phoneNumber;

    PersonModel person = new PersonModel();
    person.id = mPerson.id;
    person.phoneNumber = phoneNumber;

    if (!TextUtils.isEmpty(mPerson.phoneNumberId)) {
      person.phoneNumberId = mPerson.phoneNumberId;
    }

    mPersonController.updatePerson(new UpdatePersonListener(), person);
  }

  /**
   * Makes sure a delivery address exists and then checks for a pending order before creating a new
   * one; with no chosen address and no person it only re-enables pay.
   */
  private void onPay(PersonModel person) {
    if (mDeliveryAddress == null) {
      if (person == null) {
        mPayButton.setEnabled(true);
        return;
      }
      // Voucher-only orders need just name and email; product orders copy the person's full postal
      // address and phone.
      if (mAllAreVouchers) {
        mDeliveryAddress = new OrderDeliveryAddressModel(person.firstName, person.infix,
            person.lastName, person.email);
      } else {
        mDeliveryAddress = new OrderDeliveryAddressModel(person.firstName, person.infix,
            person.lastName, person.street, person.houseNumber, person.houseNumberAddition,
            person.postalCode, person.city, person.countryISO, person.phoneNumber,
            person.overruledAddress);
      }
    }
    // PendingOrderListner cancels a pending order found here before the new order is created.
    mOrderController.getPendingOrders(new PendingOrderListner());
  }

  /**
   * Pay stays disabled and progress visible during the request; OnCreateOrderHandler re-enables
   * pay on failure or moves to step 2 with the new order id.
   */
  public void createOrder(OrderDeliveryAddressModel deliveryAddress) {
    mPayButton.setEnabled(false);
    mProgressBar.setVisibility(View.VISIBLE);
    mOrderController.createNewOrder(mCartId, mPartnerId, deliveryAddress, false,
        new OnCreateOrderHandler());
  }

  /**
   * GetAvailablePaymentsListener either completes at step 3 or resolves the first payment option.
   */
  protected void getPaymentMethod() {
    mPaymentController.getPayments(mOrderId, new GetAvailablePaymentsListener());
  }

  /**
   * Used when continuing a payment; it polls until the order is no longer pending or the retry
   * count runs out.
   */
  protected void checkPendingOrder() {

    mOrderController.getPendingOrders(new OrderController.GetPendingOrdersListener() {
      @Override public void onFailed(String errorString) {
        mProgressBar.setVisibility(View.INVISIBLE);
      }

      @Override public void onCompleted(OrderModel order) {
        // Only the exact state "pending" counts as unpaid; a null order or any other state is
        // treated as a completed payment.
        if (order != null && order.state != null && order.state.equals("pending")) {
          mNrPendingOrderCheckRetriesLeft--;
          if (mNrPendingOrderCheckRetriesLeft <= 0) {
            Intent intent = new Intent(OrderActivity.this, PendingOrderActivity.class);
            startActivity(LinkingFactory.getIntent(OrderActivity.this, intent));
            finish();
          } else {
            // The recheck goes through mRetryHandler after 500 ms so that onStop can cancel it.
            mRetryHandler.postDelayed(new Runnable() {
              public void run() {
                checkPendingOrder();
              }
            }, 500);
          }
        } else {
          paymentCompleted();
        }
      }
    });
  }

  protected void paymentCompleted() {
    mProgressBar.setVisibility(View.INVISIBLE);
    changeState(STEP_3);
  }

  protected void bindStep3() {
    // Both buttons stay invisible until the cart load decides which ones to show.
    mCartButton.setVisibility(View.INVISIBLE);
    mContinueButton.setVisibility(View.INVISIBLE);
    mCartButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Utils.createGAEventButtonPress(OrderActivity.this, R.string.ga_shop_order_completed_cart_button);

        Intent intent = new Intent(OrderActivity.this, CartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(LinkingFactory.getIntent(OrderActivity.this, intent));
        finish();
      }
    });

    ContinueClickListener continueClickListener = new ContinueClickListener();
    mContinueButton.setOnClickListener(continueClickListener);
    mContinueSingleButton.setOnClickListener(continueClickListener);

    // CartControllerHandler checks whether the cart still has partner products and passes the
    // result to reloadDataStep3.
    mCartController.loadShoppingCart(new CartControllerHandler());
  }

  /**
   * Shows cart plus continue when items remain and a single continue button when the cart is
   * empty. Every outcome of the savings and cart calls applies this same rule, so the savings
   * check only decides whether the cart is loaded again first.
   */
  protected void reloadDataStep3(final boolean hasItemsInCart) {
    mSavingsAccountController = new SavingsAccountController(this);
    // First check if savings are activated for this app
    mSavingsAccountController.getSavingsAccount(new SavingsAccountController.SavingsAccountListener() {
      @Override public void onModuleNotActive(String error) {
        Log.e(TAG, error);
        onFailedToGetSavingsAccount();
      }

      @Override public void onFailed(String errorString) {
        onFailedToGetSavingsAccount();
      }

      private void onFailedToGetSavingsAccount() {
        // Savings not available
        if (hasItemsInCart) {
          mCartButton.setVisibility(View.VISIBLE);
          mContinueButton.setVisibility(View.VISIBLE);
          mContinueSingleButton.setVisibility(View.GONE);
        } else {
          mCartButton.setVisibility(View.GONE);
          mContinueButton.setVisibility(View.GONE);
          mContinueSingleButton.setVisibility(View.VISIBLE);
        }
      }

      @Override public void onCompleted(SavingsAccountModel savingsAccount) {
        // Savings module is available, reload the shopping cart
        mCartController.loadShoppingCart(new CartController.GetCartControllerListener() {
          @Override public void onFailed(String errorString) {
            if (hasItemsInCart) {
              mCartButton.setVisibility(View.VISIBLE);
              mContinueButton.setVisibility(View.VISIBLE);
              mContinueSingleButton.setVisibility(View.GONE);
            } else {
              mCartButton.setVisibility(View.GONE);
              mContinueButton.setVisibility(View.GONE);
              mContinueSingleButton.setVisibility(View.VISIBLE);
            }
          }

          @Override public void onCompleted(CartModel cart) {
            if (hasItemsInCart) {
              mCartButton.setVisibility(View.VISIBLE);
              mContinueButton.setVisibility(View.VISIBLE);
              mContinueSingleButton.setVisibility(View.GONE);
            } else {
              mCartButton.setVisibility(View.GONE);
              mContinueButton.setVisibility(View.GONE);
              mContinueSingleButton.setVisibility(View.VISIBLE);
            }
          }
        });
      }
    });

    // The cached person is dropped and loaded again; the listener is empty, so mPerson is not
    // replaced here.
    mPersonController.clearData();
    mPersonController.loadPerson(new PersonController.PersonControllerListener() {
      @Override public void onNoConnection() {

      }

      @Override public void onLoadingFailed(String errorString) {

      }

      @Override public void onLoadingCompleted() {

      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case android.R.id.home:
        // Resolves the parent declared for this activity through LinkingFactory, then either
        // rebuilds the back stack in a new task or returns to the existing parent.
        Intent upIntent =
            LinkingFactory.getIntent(
                getApplicationContext(), NavUtils.getParentActivityIntent(OrderActivity.this));
        if (NavUtils.shouldUpRecreateTask(OrderActivity.this, upIntent)) {
          // This activity is NOT part of this app's task, so create a new task
          // when navigating up, with a synthesized back stack.
          TaskStackBuilder.create(OrderActivity.this)
              // Add all of this activity's parents to the back stack
              .addNextIntentWithParentStack(upIntent)
                  // Navigate up to the closest parent
              .startActivities();
        } else {
          // This activity is part of this app's task, so simply
          // navigate up to the logical parent activity.
          NavUtils.navigateUpTo(OrderActivity.this, upIntent);
        }
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Listens to responses from the orderController.createNewOrder call
   */
  protected class OnCreateOrderHandler implements OrderController.CreateListener {

    /**
     * Shows the raw error, re-enables pay and hides progress so the user can try again.
     */
    @Override public void onFailed(String errorString) {
      Toast.makeText(OrderActivity.this, errorString, Toast.LENGTH_SHORT).show();
      mPayButton.setEnabled(true);
      mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * bindStep2 uses the new order id to look up its payments.
     */
    @Override public void onCompleted(String orderId) {
      OrderActivity.this.mOrderId = orderId;
      changeState(STEP_2);
    }
  }

  protected class PendingOrderListner implements OrderController.GetPendingOrdersListener {

    /**
     * A failed lookup stops the flow before any order is created.
     */
    @Override public void onFailed(String errorString) {
      mPayButton.setEnabled(true);
      Toast.makeText(OrderActivity.this, errorString, Toast.LENGTH_SHORT).show();
    }

    /**
     * With no pending order the new one is created directly; otherwise the pending order is
     * cancelled first, and creation follows only a successful cancel.
     */
    @Override public void onCompleted(OrderModel order) {
      if (order == null) {
        createOrder(mDeliveryAddress);
      } else {
        mOrderController.cancelOrder(order.id, new OrderController.CancelOrderListener() {
          @Override public void onFailed(String errorString) {
            mPayButton.setEnabled(true);
            Toast.makeText(OrderActivity.this, errorString, Toast.LENGTH_SHORT).show();
          }

          @Override public void onCompleted() {
            createOrder(mDeliveryAddress);
          }
        });
      }
    }
  }

  protected class GetAvailablePaymentsListener implements PaymentController.GetPaymentsListener {

    /**
     * A failure here ends the checkout screen entirely.
     */
    @Override public void onFailed(String errorString) {
      Toast.makeText(OrderActivity.this, errorString, Toast.LENGTH_LONG).show();
      finish();
    }

    @Override public void onCompleted(PaymentMethodModel paymentMethod) {
      // A "paid" state, in any letter case, skips the redirect and completes; otherwise the first
      // option in the list is requested.
      if (paymentMethod.state.equalsIgnoreCase("paid")) {
        // Order is payed, ready to step 3
        paymentCompleted();
      } else {
        // Order is not yet paid, use the first option.
        mPaymentController.getPaymentMethod(paymentMethod.options.get(0), mOrderId,
            new GetCurrentPaymentMethodListener());
      }
    }
  }

  /**
   * Opens the payment redirect of the selected payment method.
   */
  protected class GetCurrentPaymentMethodListener implements PaymentController.GetPaymentMethodListener {

    @Override public void onFailed(String errorString) {
      Toast.makeText(OrderActivity.this, errorString, Toast.LENGTH_LONG).show();
      finish();
    }

    /**
     * Only interactive GET redirects are handled: the URL is the redirect URL, a question mark and
     * the raw parameter string, opened in an external viewer. Non-interactive methods loop back to
     * getPaymentMethod, querying payments again until the order is paid or an interactive method
     * is returned.
     */
    @Override public void onCompleted(PaymentMethodModel paymentMethod) {
      if (paymentMethod.paymentIsInteractive) {
        if (paymentMethod.paymentRedirectMethod.equalsIgnoreCase("get")) {
          String urlString =
              String.format("%s?%s", paymentMethod.paymentRedirectUrl,
                  paymentMethod.paymentRedirectParams);
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
          startActivity(intent);
          // Marks the page as opened, so the next bindStep2 finishes instead of repeating the
          // payment.
          mPaymentShown = true;
          mProgressBar.setVisibility(View.VISIBLE);
        } else {
          // Unsupported method.
          Log.e(TAG, "unsupported method");
          finish();
        }
      } else {
        getPaymentMethod();
      }
    }
  }

  protected class UpdatePersonListener implements PersonController.EditPersonControllerListener {

    /**
     * Errors pass through ErrorLocalization before display, and pay is re-enabled for another
     * attempt.
     */
    @Override public void onLoadingFailed(String errorString) {
      Toast.makeText(OrderActivity.this, ErrorLocalization.localize(OrderActivity.this, errorString), Toast.LENGTH_LONG)
          .show();
      mPayButton.setEnabled(true);
    }

    @Override public void onLoadingCompleted() {
      // Now Proceed with getting the pending orders and payment.
      onPay(mPerson);
    }
  }

  protected class ContinueClickListener implements View.OnClickListener {

    /**
     * Opens the shop and closes this screen; both continue buttons share this listener.
     */
    @Override public void onClick(View v) {
      Utils.createGAEventButtonPress(OrderActivity.this, R.string.ga_shop_order_completed_shop_button);

      Intent intent = new Intent(OrderActivity.this, ShopActivity.class);
      startActivity(LinkingFactory.getIntent(OrderActivity.this, intent));
      finish();
    }
  }

  protected class CartControllerHandler implements CartController.GetCartControllerListener {

    @Override public void onFailed(String errorString) {
      reloadDataStep3(false);
    }

    @Override public void onCompleted(CartModel cart) {
      // A cart counts as non-empty only when it exists and has at least one partner product.
      if (cart != null && cart.partnerProducts.size() > 0) {
        reloadDataStep3(true);
      } else {
        reloadDataStep3(false);
      }
    }
  }

  protected class OnPayClickHandler implements View.OnClickListener {

    @Override public void onClick(View view) {
      // Pay is disabled at once against repeated taps; the failure paths before order creation
      // turn it back on.
      mPayButton.setEnabled(false);
      String phoneNumber = mTextInputPhone.getEditText().getText().toString();
      // The phone field is validated only in phone mode; otherwise its text is read but not used.
      if (mAddPhoneNumberShown) {
        boolean validated = Validate.isPhoneNumber(phoneNumber);
        if (validated) {
          updatePersonPhoneNumber(phoneNumber);
        } else {
          mTextInputPhone.setError(getString(R.string.la_create_account_phonenumber_required));
          mTextInputPhone.setFocusable(true);
          mPayButton.setEnabled(true);
        }
      } else {
        onPay(mPerson);
      }
    }
  }

  public class AlternativeAddressListener implements View.OnClickListener {

    @Override public void onClick(View v) {
      // The address screen receives the cart and partner ids; its chosen address comes back
      // through onActivityResult under ALTERNATIVE_ADDRESS_REQUEST.
      Intent intent = new Intent(OrderActivity.this, AlternativeAddressActivity.class);
      intent.putExtra("cartId", mCartId);
      intent.putExtra("partnerId", mPartnerId);
      startActivityForResult(LinkingFactory.getIntent(OrderActivity.this, intent), ALTERNATIVE_ADDRESS_REQUEST);
    }
  }
}
