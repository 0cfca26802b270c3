/*
 * Shows the variants of one product as a list and adds the tapped variant to the cart. The product
 * list comes from saved state or the intent extra, and its first entry is treated as a header that
 * the list leaves out, so adapter row n shows entry n+1. A tap disables the list and shows the
 * progress bar while CartController adds the product. CartControllerHandler then re-enables the
 * list and either opens the cart or shows the error. onStop stops the controller and re-enables
 * the list as well.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SelectVariantActivity extends BaseActivity {

    /**
     * Key for both the intent extra that carries the product list and the saved-state entry, so a
     * recreated activity reads the same list without the intent.
     */
    public static final String PRODUCT_LIST_TAG = "ProductListTag";

    private static final String TAG = SelectVariantActivity.class.getSimpleName();

    protected NumberFormat mPointsFormatter;
    protected NumberFormat mEuroFormatter;

    protected ProgressBar mProgressBar;
    protected RecyclerView mRecyclerView;
    protected VariantAdapter mVariantAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected CartController mCartController;

    /**
     * Entry 0 is the header product, whose name labels the analytics screen view; entries 1 and up
     * are the selectable variants.
     */
    protected ArrayList<ProductModel> mProductList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_select_variant_activity);

        // Saved state takes priority over the intent, so the list held before recreation is used
        // when present.
        if (savedInstanceState != null && savedInstanceState.containsKey(PRODUCT_LIST_TAG)) {
            mProductList = savedInstanceState.getParcelableArrayList(PRODUCT_LIST_TAG);
        } else {
            mProductList = getIntent().getParcelableArrayListExtra(PRODUCT_LIST_TAG);
        }

        // Check if a list was passed in
        if (mProductList == null || mProductList.size() < 2) {
            // At least two entries are needed: the header at index 0 and one variant to show.
            Log.e(TAG, "No variants found, product list size: " + (mProductList == null ? 0 : mProductList.size()));
            finish();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        }

        mCartController = new CartController(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.la_shop_select_variant_recycler_view);
        mProgressBar = (ProgressBar) findViewById(R.id.la_shop_select_variant_progress_bar);

        mEuroFormatter = Utils.getEuroFormatter();
        mPointsFormatter = Utils.getPointsFormatter();

        // bindAdapter is protected, so a subclass can return its own adapter here.
        mVariantAdapter = bindAdapter();
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setAdapter(mVariantAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The bar stays hidden until a tap starts an add; updateUserInteraction toggles it.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    protected VariantAdapter bindAdapter() {
        return new VariantAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the list back under the same key that onCreate checks first, so it survives
        // recreation.
        outState.putParcelableArrayList(PRODUCT_LIST_TAG, mProductList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is built from the name of entry 0, the header product.
        com.evvorix.stdlib.Utils.createGAScreenView(this, R.string.ga_shop_select_variant,
                com.evvorix.stdlib.Utils.makeGALabel(mProductList.get(0).name));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mCartController != null) {
            // The controller is created only in onCreate and is stopped each time the activity
            // stops. An add cut off here gets no answer, so the rows take taps again.
            mCartController.stop();
            updateUserInteraction(true);
        }
    }

    /**
     * Binds adapter row position to list entry position+1. For example, with three entries, rows 0
     * and 1 show entries 1 and 2. Holders are recycled, so every view field is set again on each
     * bind.
     */
    protected void bindVariantViewHolder(ViewHolder holder, int position) {

        // Position is offset by 1 to avoid header.
        position += 1;
        if (position < mProductList.size()) {
            ProductModel product = mProductList.get(position);

            String brandName = "";
            if (product.brand != null && !TextUtils.isEmpty(product.brand.name)) {
                brandName = String.format("%s ", product.brand.name);
            }
            holder.mNameTextView.setText(String.format("%s%s", brandName, product.name));

            // The placeholder is set first, so a recycled row never keeps the previous product's
            // image while the URL loads. The placeholder also stays when the product has no
            // images.
            holder.mImageView.setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(this));
            if (product.images.size() != 0) {
                holder.mImageView.setImageUrl(product.images.get(0), RequestManager.getImageLoader(this));
            }

            // A row for an unavailable product is made not clickable, so its taps never reach
            // onVariantSelected.
            if (product.available) {
                holder.itemView.setClickable(true);
            } else {
                holder.itemView.setClickable(false);
            }

            // Set price of item
            bindPrice(holder, product);

            // Set label of item
            bindLabels(holder, product);

        }
    }

    /**
     * Prices are held in hundredths and scaled by 0.01 before formatting. For example, msrp 1299
     * formats as 12.99 through the euro formatter, and minPricePoints 2500 gives 25.
     */
    protected void bindPrice(final ViewHolder holder, final ProductModel product) {
        holder.mPriceMsrpTextView.setText(mEuroFormatter.format(product.msrp * 0.01f));
        holder.mPriceEuroTextView.setText(mEuroFormatter.format(product.maxPriceEuro * 0.01f));

        String points = mPointsFormatter.format(product.minPricePoints * 0.01f);
        // The formatted points value is inserted into the localized string resource.
        holder.mPricePointsTextView.setText(String.format(getString(R.string.la_shop___spaarpunten), points));
    }

    /**
     * true re-enables the list and hides the progress bar; false disables the list and shows the
     * bar while a cart add runs. onVariantSelected reads isEnabled to drop taps in the meantime.
     */
    protected void updateUserInteraction(boolean state) {
        mProgressBar.setVisibility(state ? View.INVISIBLE : View.VISIBLE);
        mRecyclerView.setEnabled(state);
    }

    /**
     * Collects the values of text labels whose type, compared in lowercase, is one of five known
     * types, one value per line. Other types are skipped, so keys "New" and "Promo" yield only the
     * value of "New" followed by a newline.
     */
    protected void bindLabels(final ViewHolder viewHolder, final ProductModel product) {
        // Hidden first because the holder may be recycled from a row that showed labels.
        viewHolder.mLabelTextView.setVisibility(View.GONE);

        StringBuilder stringBuilder = new StringBuilder();
        Set<Map.Entry<String, String>> entryCollection = product.textLabels.entrySet();
        Iterator<Map.Entry<String, String>> iter = entryCollection.iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();

            // Convert type to lowercase
            String lowercase = entry.getKey().toLowerCase();

            // Add label for each lowercase type
            switch (lowercase) {

                case "new":
                    stringBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
                case "stock":
                    stringBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
                case "temporary":
                    stringBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
                case "soldout":
                    stringBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
                case "tempsoldout":
                    stringBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
             }
        }

        if (stringBuilder.toString().length() > 0) {
            viewHolder.mLabelTextView.setVisibility(View.VISIBLE);
            // trim drops the newline left after the last label.
            viewHolder.mLabelTextView.setText(stringBuilder.toString().trim());
        }
    }

    /**
     * Maps the tapped row to list entry position+1, the same mapping bindVariantViewHolder uses.
     */
    protected void onVariantSelected(int position) {

        // Position is offset by 1 to avoid header.
        position += 1;

        // A disabled list means an add is already running, so further taps are dropped until a
        // handler callback re-enables it.
        if (position < mProductList.size() && mRecyclerView.isEnabled()) {
            updateUserInteraction(false);
            final ProductModel product = mProductList.get(position);

            // Adds a quantity of one; CartControllerHandler receives the outcome.
            mCartController.addProduct(product.id, 1, new CartControllerHandler());
        }
    }

    /**
     * Receives the outcome of an add. Both outcomes re-enable the list; success also opens the
     * cart screen, and failure shows the error text in a toast.
     */
    protected class CartControllerHandler implements CartController.CartControllerListener {

        @Override
        public void onFailed(String errorString) {
            Toast.makeText(SelectVariantActivity.this, errorString, Toast.LENGTH_SHORT).show();
            updateUserInteraction(true);
        }

        @Override
        public void onCompleted() {
            Intent intent = new Intent(SelectVariantActivity.this, CartActivity.class);
            startActivity(LinkingFactory.getIntent(SelectVariantActivity.this, intent));
            updateUserInteraction(true);
        }
    }

    /**
     * Row views for one variant; the holder itself is the click listener of the whole row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RoundedImageView mImageView;
        public TextView mNameTextView;
        public TextView mPriceMsrpTextView;
        public TextView mPriceEuroTextView;
        public TextView mPricePointsTextView;
        public TextView mLabelTextView;
        public View mPriceLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            mNameTextView = (TextView) itemView.findViewById(R.id.la_shop_select_variant_item_name);
            mImageView = (RoundedImageView) itemView.findViewById(R.id.la_shop_select_variant_item_image);
            mPriceLayout = itemView.findViewById(R.id.la_shop_select_variant_price_layout);
            mLabelTextView = (TextView) itemView.findViewById(R.id.la_shop_select_variant_item_label);
            mPriceMsrpTextView = (TextView) itemView.findViewById(R.id.la_shop_select_variant_item_price_msrp);
            mPricePointsTextView = (TextView) itemView.findViewById(R.id.la_shop_select_variant_item_price_points);
            mPriceEuroTextView = (TextView) itemView.findViewById(R.id.la_shop_select_variant_item_price_euro);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is no longer bound to adapter data, so the tap is ignored.
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                onVariantSelected(position);
            }
        }
    }

    /**
     * Row count is the list size minus the header entry. Binding and holder creation go through
     * the activity's overridable methods.
     */
    public class VariantAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shop_select_variant_item, parent, false);

            return createNewViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            bindVariantViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // First item is the list header, ignore
            return mProductList.size() - 1;
        }
    }

    /**
     * Protected, so a subclass can supply its own holder type for each inflated row.
     */
    protected ViewHolder createNewViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                // Parent intent declared for this activity, passed through LinkingFactory before
                // use.
                Intent parentIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));

                // Create a new task stack when needed
                if(NavUtils.shouldUpRecreateTask(this, parentIntent)) {
                    // When this screen was opened from another task, a fresh back stack up to the
                    // parent is started.
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(parentIntent).startActivities();
                } else {
                    // Otherwise this screen just finishes, after its exit transition.
                    ActivityCompat.finishAfterTransition(this);
                }
                return true;

            default:
                // Let the activity handle the other buttons
                return super.onOptionsItemSelected(item);
        }
    }
}
