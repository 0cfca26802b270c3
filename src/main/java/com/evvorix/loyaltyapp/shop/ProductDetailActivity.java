/*
 * Shows one shop product with its variants, prices, availability and a special-deal countdown, and
 * lets the user add the chosen variant to the cart. onCreate resolves the product id, binds the
 * views and pre-fills name, brand and images from a product passed in the intent. onStart then
 * asks ProductController for the detail, either at once or after the shared-element enter
 * transition ends. The loaded list fills mProductList, whose index 0 backs the spinner's "select a
 * variant" prompt, and updateSelectedProduct rebinds every view for mVariantIndex before choosing
 * a state through updateProductState. Product, cart and order-count results come back through the
 * inner listener classes, and onStop stops the controllers and any pending countdown ticks.
 */
package com.evvorix.loyaltyapp.shop;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the loaded variants and the selected one; mProductList and mVariantIndex together decide
 * mSelectedProduct, which every binding method and click handler reads.
 */
public class ProductDetailActivity extends BaseActivity {
    private static String TAG = ProductDetailActivity.class.getSimpleName();

    /**
     * Used both as the intent extra key and as the saved-instance-state key that carries the
     * product id across recreation.
     */
    public static String PRODUCT_ID_TAG = "productId";
    /**
     * Extra key for a parcelable ProductModel; when present, its id replaces any id read under
     * PRODUCT_ID_TAG, and its name, brand and images are shown before the detail load returns.
     */
    public static String PRODUCT_TAG = "product";

    protected ProgressBar mProgressBar;
    protected ViewGroup mContentLayout;

    protected ImageCarousel mCarousel;
    protected FloatingActionButton mAddToCartFAB;

    protected CartController mCartController;

    protected Handler mShowHandler = new Handler();

    /**
     * Posted by updateProductState with a 600 ms delay for the AVAILABLE state; every state change
     * removes it first, so a pending show cannot follow a later hide.
     */
    protected Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            mAddToCartFAB.show();
        }
    };

    protected TextView mBrandTextView;
    protected TextView mNameTextView;
    protected TextView mPartnerNameTextView;
    protected TextView mWarning;

    protected View mSpecialDealLayout;

    protected Button mPartnerTermsButton;

    protected ArrayList<ProductModel> mProductList;

    protected Spinner mVariantSpinner;
    /**
     * Position in both mProductList and the spinner adapter; 0 is the prompt entry and 1 and up
     * are the selectable variants.
     */
    protected int mVariantIndex;

    protected TextView mDeliveryTimeTextView;
    protected HtmlTextView mDescription;

    protected ProductController mProductController;
    protected ProductModel mSelectedProduct;
    /**
     * Created lazily by updateSelectedProduct the first time a special-deal label appears;
     * bindSpecialDealLayout posts its ticks here.
     */
    protected Handler mCountDownHandler;
    protected Runnable mCountDownRunnable;
    protected String mProductId;
    protected ProductModel mMinimalTransitionProduct;

    /**
     * States handled by updateProductState; each one decides whether the cart button shows and
     * which warning text, if any, is visible.
     */
    protected static final int AVAILABLE = 0;
    protected static final int NOT_AVAILABLE = 1;
    protected static final int MAX_ORDER_COUNT_EXCEEDED = 2;
    protected static final int INSUFFICIENT_FUNDS = 3;
    protected PersonController mPersonController;
    /**
     * True only on Lollipop and later when the intent carries a "position" extra;
     * addTransitionListener clears it, so the detail load is deferred to the transition end at
     * most once.
     */
    protected boolean mHasTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_product_detail_activity);

        mProductController = new ProductController(this);
        mCartController = new CartController(this);

        // Saved state is read first so a recreated activity keeps its id, but the launching intent
        // is kept on recreation, so a PRODUCT_TAG extra overrides the restored id again below.
        if (savedInstanceState != null && savedInstanceState.containsKey(PRODUCT_ID_TAG)) {
            mProductId = savedInstanceState.getString(PRODUCT_ID_TAG);
        } else if (getIntent().hasExtra(PRODUCT_ID_TAG)) {
            mProductId = getIntent().getStringExtra(PRODUCT_ID_TAG);
        }

        if (getIntent().hasExtra(PRODUCT_TAG)) {
            mMinimalTransitionProduct = getIntent().getParcelableExtra(PRODUCT_TAG);
            if (mMinimalTransitionProduct != null) {
                mProductId = mMinimalTransitionProduct.id;
            }

        }
        mProgressBar = (ProgressBar) findViewById(R.id.la_shop_product_detail_progress_bar);
        // Stays visible until updateUserInteraction(true) runs after a successful load.
        mProgressBar.setVisibility(View.VISIBLE);

        mContentLayout = (ViewGroup) findViewById(R.id.la_shop_product_detail_content_layout);

        mCarousel = (ImageCarousel) findViewById(R.id.la_shop_product_detail_carousel);
        mCarousel.hideIndicator(true);
        mAddToCartFAB = (FloatingActionButton) findViewById(R.id.la_shop_product_detail_fab);
        mBrandTextView = (TextView) findViewById(R.id.la_shop_product_detail_brand);
        mNameTextView = (TextView) findViewById(R.id.la_shop_product_detail_name);
        mPartnerNameTextView = (TextView) findViewById(R.id.la_shop_product_detail_partner_name);
        mWarning = (TextView) findViewById(R.id.la_shop_product_detail_warning);

        mSpecialDealLayout = findViewById(R.id.la_shop_product_detail_special_deal_include);
        // Hidden until updateSelectedProduct finds a "specialDealOffline" label whose date parses.
        mSpecialDealLayout.setVisibility(View.GONE);

        mVariantSpinner = (Spinner) findViewById(R.id.la_shop_product_detail_variant_spinner);
        mDeliveryTimeTextView = (TextView) findViewById(R.id.la_shop_product_detail_deliverytime);
        mDescription = (HtmlTextView) findViewById(R.id.la_shop_product_detail_description);
        mPartnerTermsButton = (Button) findViewById(R.id.la_shop_product_detail_partner_terms_button);

        // With the review module the product's reviews are one button away.
        View reviewsButton = findViewById(R.id.la_shop_product_detail_reviews_button);
        reviewsButton.setVisibility(Modules.getInstance(this).SHOP_REVIEW() ? View.VISIBLE : View.GONE);
        reviewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductDetailActivity.this, ReviewActivity.class);
                // The name is read from the name view at click time, so it is whatever the last
                // bind put there.
                intent.putExtra("productId", mProductId);
                intent.putExtra("productName", mNameTextView.getText().toString());
                startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, intent));
            }
        });

        // The cart button stays hidden until updateProductState(AVAILABLE) shows it after its
        // delay.
        mAddToCartFAB.hide();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        }

        if (mMinimalTransitionProduct != null) {
            // Runs before the transition names are set, so the shared views already hold the
            // passed product's name and brand.
            bindMinimalTransitionView();
        }
        mHasTransition = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Shared-element transitions pair views by transition name, so the launching screen
            // has to use the same names; for position "3" these become "brand_3" and "name_3".
            if (getIntent().hasExtra("position")) {
                final String position =  getIntent().getStringExtra("position");
                mBrandTextView.setTransitionName(String.format("brand_%s", position));
                mNameTextView.setTransitionName(String.format("name_%s", position));
                mHasTransition = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on each return to the foreground, so the detail reloads each time; only the
        // first start with a pending transition waits for the transition to end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!addTransitionListener()) {
                mProductController.loadProductDetail(new ProductControllerListener(), mProductId);
            }
        } else {
            mProductController.loadProductDetail(new ProductControllerListener(), mProductId);
        }
    }


    /**
     * Passing false shows the progress bar and disables the spinner, cart button and terms button;
     * it is used while a cart request runs and after a load failure.
     */
    protected void updateUserInteraction(boolean enabled) {
        mProgressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        mVariantSpinner.setEnabled(enabled);
        mAddToCartFAB.setEnabled(enabled);
        mPartnerTermsButton.setEnabled(enabled);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean addTransitionListener() {
        final Transition transition = getWindow().getSharedElementEnterTransition();
        boolean result = false;
        if (mHasTransition && transition != null) {

            transition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    mProductController.loadProductDetail(new ProductControllerListener(), mProductId);
                    // Removing the listener inside its own callback makes it fire once; a
                    // cancelled transition only removes the listener.
                    transition.removeListener(this);
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    transition.removeListener(this);
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });
            result = true;
            mHasTransition = false;
        }
        return result;
    }

    @Override
    protected void onStop() {
        // Stopping every controller here drops their pending callbacks, and the null token below
        // clears all queued countdown ticks.
        super.onStop();
        if (mProductController != null) {
            mProductController.stop();
        }
        if (mPersonController != null){
            mPersonController.stop();
        }
        if (mCartController != null ){
            mCartController.stop();
        }

        if (mCountDownHandler != null) {
            mCountDownHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Pre-fills the header from the intent's product; setText is skipped when the text already
     * matches, and a missing or empty brand name hides the brand view.
     */
    public void bindMinimalTransitionView() {

        if (mNameTextView != null) {
            if (!mNameTextView.getText().equals(mMinimalTransitionProduct.name)) {
                mNameTextView.setText(mMinimalTransitionProduct.name);
            }
        }

        if (mBrandTextView != null) {
            if (mMinimalTransitionProduct.brand != null && !TextUtils.isEmpty(mMinimalTransitionProduct.brand.name)) {
                if (!mBrandTextView.getText().equals(mMinimalTransitionProduct.brand.name)) {
                    mBrandTextView.setText(mMinimalTransitionProduct.brand.name);
                }
            } else {
                mBrandTextView.setVisibility(View.GONE);
            }
        }

        // The carousel is only replaced when the passed product has an image list.
        if (mCarousel != null && mMinimalTransitionProduct.images != null) {
            mCarousel.setImageList(mMinimalTransitionProduct.images);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; the product detail is reloaded from ProductController after
        // recreation.
        outState.putString(PRODUCT_ID_TAG, mProductId);
    }

    /**
     * With no loaded list the current mSelectedProduct is rebound as is; otherwise the variant at
     * mVariantIndex is taken, for example index 1 when exactly one variant exists.
     */
    protected void updateSelectedProduct() {

        if (mProductList != null) {
            mSelectedProduct = mProductList.get(mVariantIndex);
        }

        if (mDescription != null) {
            // The HTML is the short description, two line breaks, then the full description.
            mDescription.setHtmlFromString(mSelectedProduct.shortDescription + "<br /><br />" + mSelectedProduct.description);
        }


        // An empty image list leaves the carousel as it was, for example still showing the images
        // from the intent's product.
        if (mSelectedProduct.images.size() > 0) {
            mCarousel.setImageList(mSelectedProduct.images);
        }

        // A null brand, a null name or an empty name hides the brand view; any other brand shows
        // it again, since an earlier variant may have hidden it.
        if (mSelectedProduct.brand == null || mSelectedProduct.brand.name == null || mSelectedProduct.brand.name.length() == 0) {
            mBrandTextView.setVisibility(View.GONE);
        } else {
            mBrandTextView.setVisibility(View.VISIBLE);
            if (!mBrandTextView.getText().equals(mSelectedProduct.brand.name)) {
                mBrandTextView.setText(mSelectedProduct.brand.name);
            }
        }

        if (!mNameTextView.getText().equals(mSelectedProduct.name)) {
            mNameTextView.setText(mSelectedProduct.name);
        }

        // The partner line appears only for a partner with a non-empty name, formatted through the
        // la_shop_product_partner_name string.
        if (mSelectedProduct.partner != null && !TextUtils.isEmpty(mSelectedProduct.partner.name)) {
            mPartnerNameTextView.setVisibility(View.VISIBLE);
            mPartnerNameTextView.setText(getString(R.string.la_shop_product_partner_name, mSelectedProduct.partner.name));
        } else {
            mPartnerNameTextView.setVisibility(View.GONE);
        }

        // Prices are rebound for each variant because variants can carry different price fields.
        bindPriceLayout(mSelectedProduct);

        if (mSelectedProduct.textLabels.containsKey("specialDealOffline")) {
            // The label is parsed as a UTC timestamp in the "yyyy-MM-dd'T'HH:mm:ss'Z'" pattern; on
            // a parse failure date stays null and bindSpecialDealLayout shows nothing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = null;
            try {
                date = sdf.parse(mSelectedProduct.textLabels.get("specialDealOffline"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The handler is created once and reused, so onStop, and each newly selected variant,
            // can clear every pending tick with one call.
            if (mCountDownHandler == null) {
                mCountDownHandler = new Handler();
            }
            // Clearing old ticks first keeps one countdown running, tied to the variant now
            // selected.
            mCountDownHandler.removeCallbacksAndMessages(null);
            bindSpecialDealLayout(date);
        }

        // Vouchers name their partner as the delivery source; other products scan their spec maps
        // for one whose "property" is "deliveryTime" and use that map's "value". The break ends
        // only the scan of the current map, and the outer loop goes on.
        if (mSelectedProduct.isVoucher) {
            mDeliveryTimeTextView.setText(getResources().getString(R.string.la_shop_product_detail_voucher_delivery, mSelectedProduct.partner.name));
        } else {
            for(HashMap<String, String> hashMap : mSelectedProduct.specs) {
                for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                    if (entry.getKey().equals("property") && entry.getValue().equals("deliveryTime")) {
                        mDeliveryTimeTextView.setText(getResources().getString(R.string.la_shop_product_detail_deliverytime, hashMap.get("value")));
                        break;
                    }
                }
            }
        }

        // Logged-in users are checked against their points balance first; with balance 500 and
        // minPricePoints 1200 the state is INSUFFICIENT_FUNDS. A nonzero maxOrders instead starts
        // an async count whose result OrderCountHandler turns into the state.
        if (Account.isLoggedIn(this)) {
            int balance = MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS);
            if (balance < mSelectedProduct.minPricePoints) {
                updateProductState(INSUFFICIENT_FUNDS);
            }else if (mSelectedProduct.maxOrders != 0) {
                mProductController.getOrderCount(new OrderCountHandler(), mSelectedProduct.id);
            }else {
                updateProductState(mSelectedProduct.available ? AVAILABLE : NOT_AVAILABLE);
            }
        }else {
            // Without a login neither the balance nor the order limit applies, so only the
            // available flag counts.
            final int ret = !mSelectedProduct.available ? NOT_AVAILABLE : AVAILABLE;
            updateProductState(ret);
        }
    }

    /**
     * Euro and point amounts are stored in hundredths and scaled by 0.01 for display; a
     * minPriceEuro of 1999 is formatted as 19.99. Equal min and max prices show the MSRP line too,
     * and differing prices show only a "from" text with the minimum.
     */
    protected void bindPriceLayout(ProductModel product){
        final TextView msrpPriceTextView = (TextView) findViewById(R.id.la_shop_product_detail_msrp_price_euro);
        final TextView priceEuroTextView = (TextView) findViewById(R.id.la_shop_product_detail_price_euro);
        final TextView pricesPointsTextView = (TextView) findViewById(R.id.la_shop_product_detail_price_points);
        final RoundedImageView discountImageView = (RoundedImageView) findViewById(R.id.la_shop_product_detail_discount_image);

        final NumberFormat euroFormatter = Utils.getEuroFormatter();
        final NumberFormat pointsFormatter = Utils.getPointsFormatter();

        if (product.maxPriceEuro == product.minPriceEuro) {
            msrpPriceTextView.setText(euroFormatter.format(product.msrp * 0.01f));
            msrpPriceTextView.setVisibility(View.VISIBLE);

            priceEuroTextView.setText(euroFormatter.format(product.minPriceEuro * 0.01f));
        }else {
            msrpPriceTextView.setVisibility(View.GONE);
            priceEuroTextView.setText(getString(R.string.la_shop_product_detail_euro_from,
                    euroFormatter.format(product.minPriceEuro * 0.01f)));
        }

        // Points are scaled the same way, so a maxPricePoints of 250000 is shown as 2500 points.
        final String pointFormatted = pointsFormatter.format(product.maxPricePoints * 0.01f);
        pricesPointsTextView.setText(String.format(getResources().getString(R.string.la_shop___spaarpunten), pointFormatted));
        if (discountImageView != null) {
            // The discount image URL comes from the "discount" text label, and the view is
            // optional in the layout, hence the null check.
            final String discountImageUrl = product.textLabels.get("discount");
            discountImageView.setImageUrl(discountImageUrl, RequestManager.getImageLoader(this));
        }
    }

    /**
     * A null date leaves the deal layout hidden. The countdown needs mCountDownHandler, which
     * updateSelectedProduct creates before calling here; the first tick runs after one second and
     * each tick re-posts itself a second later.
     */
    protected void bindSpecialDealLayout(final Date date) {
        if (date != null) {
            mSpecialDealLayout.setVisibility(View.VISIBLE);
            final TextView tv = (TextView) mSpecialDealLayout.findViewById(R.id.shop_product_special_deal_label);
            mCountDownRunnable = new Runnable() {
                @Override
                public void run() {
                    tv.setText(getResources().getString(R.string.la_shop_product_detail_special_deal_time_left,
                            DateUtils.daysFromNow(date), DateUtils.timeFromNow(date)));
                    // Once the deal time has passed, the label is overwritten with zero days and
                    // "00:00:00" and the runnable stops re-posting, which ends the countdown.
                    if (date.getTime() <= System.currentTimeMillis()) {
                        tv.setText(getResources().getString(R.string.la_shop_product_detail_special_deal_time_left, "0", "00:00:00"));
                    } else {
                        mCountDownHandler.postDelayed(this, 1000);
                    }
                }
            };
            mCountDownHandler.postDelayed(mCountDownRunnable, 1000);
        }
    }

    protected void bindWarningMaxOrderCountExeeded(String name, String productName, int maxOrderCount) {
        // The warning gets the user's first name, the product name and the order limit.
        mWarning.setText(getString(R.string.la_shop_product_detail_max_order_count_warning, name, productName, maxOrderCount));
        mWarning.setVisibility(View.VISIBLE);
    }

    protected void bindWarningInsufficientFunds(int balance, int pricePoints){
        // The shortfall is in hundredths of a point; with pricePoints 1200 and balance 500 it is
        // 700, shown as 7.
        final double requiredPoints = (pricePoints - balance) / 100d;
        final NumberFormat numberFormat = Utils.getPointsFormatter();
        mWarning.setText(getString(R.string.la_shop_product_detail_insufficient_funds, numberFormat.format(requiredPoints)));
        mWarning.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The description is hidden after the back press has started the activity's exit.
        mDescription.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {

            Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)

                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)

                        // Navigate up to the closest parent
                        .startActivities();
            } else {
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
                mDescription.setVisibility(View.INVISIBLE);
                // finishAfterTransition plays the reverse shared-element transition on Lollipop
                // and later and simply finishes on older versions; the description is hidden first
                // so it does not show during it.
                ActivityCompat.finishAfterTransition(this);
            }
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    protected void updateProductState(int state) {
        // Removing any pending show first means a NOT_AVAILABLE, MAX_ORDER_COUNT_EXCEEDED or
        // INSUFFICIENT_FUNDS state cannot be followed by the delayed show from an earlier
        // AVAILABLE.
        mShowHandler.removeCallbacks(mShowRunnable);
        switch (state) {
            case AVAILABLE: {
                mWarning.setVisibility(View.GONE);
                mShowHandler.postDelayed(mShowRunnable, 600);
                break;
            }

            case NOT_AVAILABLE: {
                mWarning.setVisibility(View.VISIBLE);
                mWarning.setText(R.string.la_shop_product_detail_sold_out);
                mAddToCartFAB.hide();
                break;
            }

            case MAX_ORDER_COUNT_EXCEEDED: {
                mAddToCartFAB.hide();
                // The person controller is kept in a field so onStop can stop it; without a loaded
                // person the first name falls back to an empty string.
                mPersonController = new PersonController(this);
                PersonModel personModel = mPersonController.getLoadedPerson();
                String name = personModel != null ? personModel.firstName : "";
                bindWarningMaxOrderCountExeeded(name, mSelectedProduct.name, mSelectedProduct.maxOrders);
                break;
            }

            case INSUFFICIENT_FUNDS:{
                mAddToCartFAB.hide();
                // The balance is read again here because the state can also be reached without the
                // value computed in updateSelectedProduct.
                final int balance = MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS);
                bindWarningInsufficientFunds(balance, mSelectedProduct.minPricePoints);
                break;
            }
            default:
                // Only the four state constants are handled; any other value is logged and changes
                // nothing but the removed show.
                Log.e(TAG, "unknown state");
        }
    }

    protected class ProductControllerListener implements ProductController.ProductControllerListener {
        @Override
        public void onNoConnection() {
            Toast.makeText(ProductDetailActivity.this, R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
            Log.e(TAG, "no connection");
            // A timeout keeps the activity open but leaves the controls disabled and the progress
            // bar visible.
            updateUserInteraction(false);
        }

        @Override
        public void onLoadingFailed(String errorString) {
            Toast.makeText(ProductDetailActivity.this, errorString, Toast.LENGTH_LONG).show();
            Log.e(TAG, errorString);
            updateUserInteraction(false);
            // A load failure closes the activity after the error toast.
            finish();
        }

        @Override
        public void onLoadingCompleted(ArrayList<ProductModel> productList, String nextCursor) {

            // Entry 0 is kept in mProductList but its spinner label is the prompt, counting the
            // others; four loaded products give a prompt for three variants plus three short
            // names.
            mProductList = new ArrayList<>();

            ArrayList<String> productNameList = new ArrayList<>();

            for (int i = 0; i < productList.size(); i++) {
                ProductModel product = productList.get(i);
                if (i == 0) {
                    String selectString = getString(R.string.la_shop_product_detail_select_from_x_variant, productList.size() - 1);
                    productNameList.add(selectString);
                }else {
                    productNameList.add(product.shortName);
                }
                mProductList.add(product);
            }

            // Exactly one real variant hides the spinner and selects index 1 directly; otherwise
            // the prompt entry at index 0 is bound until the user picks a variant.
            if (mProductList.size() == 2) {
                mVariantSpinner.setVisibility(View.GONE);
                mVariantIndex = 1;
                updateSelectedProduct();
            } else {
                mVariantSpinner.setVisibility(View.VISIBLE);
                mVariantIndex = 0;
                updateSelectedProduct();
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ProductDetailActivity.this, R.layout.shop_product_detail_spinner_item , productNameList);
            dataAdapter.setDropDownViewResource(R.layout.shop_product_detail_spinner_drop_down_item);

            mVariantSpinner.setAdapter(dataAdapter);
            mVariantSpinner.setOnItemSelectedListener(new NameSpinnerHandler());

            // Click listeners are attached only after a load, since both read mProductList and
            // mSelectedProduct.
            mAddToCartFAB.setOnClickListener(new OnFabClickListener());
            mPartnerTermsButton.setOnClickListener(new OnPartnerTermsClickListener());

            // The screen-view label is built from entry 0's name.
            com.evvorix.stdlib.Utils.createGAScreenView(ProductDetailActivity.this, R.string.ga_shop_product_, com.evvorix.stdlib.Utils.makeGALabel(mProductList.get(0).name));

            mContentLayout.setVisibility(View.VISIBLE);
            updateUserInteraction(true);
        }
    }

    protected class NameSpinnerHandler implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position maps straight onto mProductList because both lists were built
            // in the same order.
            mVariantIndex = position;
            updateSelectedProduct();
            com.evvorix.stdlib.Utils.createGAEventButtonPress(ProductDetailActivity.this, R.string.ga_shop_product_variant_button);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    protected class OnFabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            com.evvorix.stdlib.Utils.createGAEventButtonPress(ProductDetailActivity.this, R.string.ga_shop_product_add_to_cart_fab_button);
            // Controls stay disabled until CartControllerHandler reports back, except on the
            // variant-selection path, which re-enables them at once because no request is pending.
            updateUserInteraction(false);
            if (mProductList.size() == 2) {
                mCartController.addProduct(mSelectedProduct.id, 1, new CartControllerHandler());
            } else {


                // With several variants and the prompt still selected, the whole list, prompt
                // entry included, goes to SelectVariantActivity instead of adding to the cart.
                if (mVariantIndex == 0) {
                    Intent intent = new Intent(ProductDetailActivity.this, SelectVariantActivity.class);
                    intent.putParcelableArrayListExtra("ProductListTag", mProductList);
                    startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, intent));
                    updateUserInteraction(true);
                } else {
                    // One unit of the selected variant is added per tap.
                    mCartController.addProduct(mSelectedProduct.id, 1, new CartControllerHandler());
                }
            }
        }
    }

    /**
     * Both outcomes re-enable the controls; success also opens the cart, and failure shows the
     * error text in a toast.
     */
    protected class CartControllerHandler implements CartController.CartControllerListener {

        @Override
        public void onFailed(String errorString) {
            Toast.makeText(ProductDetailActivity.this, errorString, Toast.LENGTH_SHORT).show();
            updateUserInteraction(true);
        }

        @Override
        public void onCompleted() {
            Intent intent = new Intent(ProductDetailActivity.this, CartActivity.class);
            startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, intent));
            updateUserInteraction(true);
        }
    }

    protected class OnPartnerTermsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ProductDetailActivity.this, PartnerTermsActivity.class);
            // The terms screen gets the selected variant's partner id.
            intent.putExtra("partnerId", mSelectedProduct.partner.id);
            startActivity(LinkingFactory.getIntent(ProductDetailActivity.this, intent));
        }
    }

    protected class OrderCountHandler implements ProductController.OrderCountListener{
        @Override
        public void onFailed(String errorString) {
            // A failed count falls back to AVAILABLE without consulting the available flag.
            updateProductState(AVAILABLE);
        }

        @Override
        public void onCompleted(int orderCount) {
            // The limit counts as reached when orders equal it; with maxOrders 2 and an orderCount
            // of 2 the state is MAX_ORDER_COUNT_EXCEEDED.
            if (orderCount >= mSelectedProduct.maxOrders) {
                updateProductState(MAX_ORDER_COUNT_EXCEEDED);
            }else{
                updateProductState(mSelectedProduct.available ? AVAILABLE : NOT_AVAILABLE);
            }
        }
    }
}
