package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.AspectFrameLayout;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Validate;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Grid of the products in one category, two spans wide. It loads further pages while scrolling and
 * opens the product detail on a tap.
 */
public class ProductGridFragment extends Fragment {

    private static String TAG = ProductGridFragment.class.getSimpleName();

    // The number of rows in the grid
    protected static final int ROW_COUNT = 2;

    // View types
    protected static final int VIEW_TYPES_PRODUCT_VIEW = 0;
    // a variant of the product viewtype
    protected static final int VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW = 1;
    // loader button to load more items when scrolling to the end of the list
    protected static final int VIEW_TYPES_LOADER_VIEW = 2;

    // Formatters
    protected NumberFormat mEuroFormatter, mPointsFormatter;


    /**
     * Pagination index
     */
    protected String mNextId;
    /**
     * Next page id of the request in progress
     */
    private String mRequestedNextId;
    private boolean mLoadStopped;
    /**
     * The recyclerview for the product grid
     */
    protected RecyclerView mRecyclerView;
    /**
     * Shown at the start, while the first set of items are being loaded
     */
    protected ProgressBar mLoadingIndicator;

    /**
     * Identifier and name of the category
     */
    protected String mCategoryId;
    protected String mCategoryName;

    /**
     * A backpointer to the containing ShopFragment
     */
    protected ShopFragment mShopFragment;

    /**
     * Controller that requests a list of products from the shop.<br> Its <code>loadProductList</code> provides paging
     * for retrieving multiple sets of products for the specified category.
     */
    protected ProductController mProductController;

    /**
     * List of items for the category/page
     */
    protected ArrayList<ProductModel> mProductList;
    /**
     * The layout manager for the recyclerview
     */
    protected GridLayoutManager mLayoutManager;
    /**
     * The adapter for the recyclerview
     */
    protected ProductAdapter mProductAdapter;

    /**
     * Handler for countdown labels
     */
    protected Handler mCountDownHandler;

    /**
     * We may decide to show different variants of a product (for example a "special deal" variant).<br>
     * A subclass hooks this method to add its labels to the basic ones
     *
     * @param labels            the text labels of the product
     * @param productViewHolder the view holder to show the labels in
     */
    public void setLabels(Map<String, String> labels, ProductViewHolder productViewHolder) {
        // Default does nothing beyond logging. Subclasses override it to show product labels.
        Log.d(TAG, "implement setLabels in your subclass");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        View rootView = inflater.inflate(R.layout.shop_product_grid_fragment, container, false);

        // restore local state
        if (savedInstanceState != null && savedInstanceState.containsKey("categoryId") && savedInstanceState.containsKey("categoryName")) {
            mCategoryId = savedInstanceState.getString("categoryId");
            mCategoryName = savedInstanceState.getString("categoryName");
        }

        // create formatters
        mEuroFormatter = Utils.getEuroFormatter();
        mPointsFormatter = Utils.getPointsFormatter();

        // get the loading indicator
        mLoadingIndicator = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // get the shop fragment (FragmentManager for the activity -> fragment manager -> find by id)
        mShopFragment = (ShopFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.la_shop_fragment);


        // create a layout manager
        mLayoutManager = new GridLayoutManager(getActivity(), ROW_COUNT);
        // create a spanlookup to overrule the default: the loader spans the whole row
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @SuppressWarnings("SuspiciousMethodCalls")
            public int getSpanSize(int position) {
                // Products take one of the ROW_COUNT spans, and the loader row takes all of them,
                // so it sits alone on its own line.
                int viewType = mProductAdapter.getItemViewType(position);
                switch (viewType) {
                    case VIEW_TYPES_PRODUCT_VIEW:
                        return 1;
                    case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                        return 1;
                    case VIEW_TYPES_LOADER_VIEW:
                        return ROW_COUNT;
                }
                return -1;
            }
        });

        // Get the RecyclerView using findViewById().
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Set the layout manager
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Manage pagination
        // When the scroll position has changed,
        // simply add the listener to the RecyclerView using addOnScrollListener()

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Number of items currently attached to the RecyclerView and it is in bound.
                int visibleItemCount = mLayoutManager.getChildCount();
                // Total number of items in  RecyclerView.
                int totalItemCount = mLayoutManager.getItemCount();
                // Position of the first visible View in the LayoutManager.
                int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                // Paging trigger: once the last attached child reaches the end of the list, e.g. 6
                // children from first position 14 with 20 items in total, 6 + 14 >= 20. A null
                // mNextId stops further requests, both while a page is loading and after the last
                // page.
                if (mNextId != null && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    // Add the loader

                    addLoader();

                    // prevent further requests until the next page has been loaded

                    mRequestedNextId = mNextId;
                    mNextId = null;

                    // request the next set of items (with a product listener parameter)

                    mProductController.loadProductList(new ProductControllerListener(), mCategoryId, mRequestedNextId);
                }
            }

        });

        // Build the products list
        mProductController = new ProductController(getActivity());
        // Requests the first page of the category. The listener fills mProductList and sets the
        // first next-page id.
        mProductList = null;
        mNextId = null;
        mLoadStopped = false;
        mProductController.loadProductList(new ProductControllerListener(), mCategoryId);

        mProductAdapter = new ProductAdapter();
        mRecyclerView.setAdapter(mProductAdapter);

        // return the root view
        return rootView;
    }

    public void setCategory(CategoryModel category) {
        mCategoryId = category.getId();
        mCategoryName = category.getName();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // Logs an analytics screen view each time this category page becomes visible to the
            // user, labelled with the category name.
            com.evvorix.stdlib.Utils.createGAScreenView(getActivity(), R.string.ga_shop_category_, com.evvorix.stdlib.Utils.makeGALabel(mCategoryName));

        }
    }

    /**
     * Save the vars to allow them to be recreated if needed
     *
     * @param outState bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreateView.
        outState.putString("categoryId", mCategoryId);
        outState.putString("categoryName", mCategoryName);

    }

    @Override
    public void onStop() {
        super.onStop();

        if (mProductController != null) {
            // Stops the controller's work when the fragment stops.
            mProductController.stop();
            mLoadStopped = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A page load cut off by onStop starts again: the first page, or the next one behind the
        // loader row.
        if (mLoadStopped) {
            if (mProductList == null) {
                mProductController.loadProductList(new ProductControllerListener(), mCategoryId);
            } else if (hasLoaderRow()) {
                mProductController.loadProductList(new ProductControllerListener(), mCategoryId, mRequestedNextId);
            }
        }
        mLoadStopped = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // stop the countdown runnables
        if (mCountDownHandler != null) {
            // A null token removes every pending callback and message of this handler.
            mCountDownHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Appends the loader row before the next page is requested.
     */
    protected void addLoader() {
        // A null entry is the loader row. getItemViewType maps null to VIEW_TYPES_LOADER_VIEW, and
        // the span lookup gives it the full width.
        mProductList.add(null);
        mProductAdapter.notifyItemInserted(mProductList.size() - 1);
    }

    protected void removeLoader() {
        // Assumes the last entry is the null added by addLoader. After the removal, size() equals
        // the index the loader had.
        mProductList.remove(mProductList.size() - 1);
        mProductAdapter.notifyItemRemoved(mProductList.size());
    }

    private boolean hasLoaderRow() {
        return mProductList != null && !mProductList.isEmpty() && mProductList.get(mProductList.size() - 1) == null;
    }

    private void cancelNextPage() {
        if (hasLoaderRow()) {
            removeLoader();
            mNextId = mRequestedNextId;
        }
    }

    /**
     * Callbacks for the RecyclerViews bind a viewholder to the appropriate layout (product, loading)
     */

    public void setProductViewHolder(ViewHolder holder, int position) {
        final ProductViewHolder productViewHolder = (ProductViewHolder) holder;
        final ProductModel productModel = mProductList.get(position);

        // the transition names contain the category and product id to avoid duplicates with other activity scenes
        // if you want to use pairs of views to make a transition, then in your implementation
        // of your NEW activity, just make sure to set the tag of your target image view to be the same as the shared one.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Transition names combine category and product id, so the same product in two
            // categories gets distinct names. onItemClick builds the same strings and passes the
            // id as the "position" extra.
            final String positionId = String.format("%s_%s",mCategoryId, productModel.id);
            productViewHolder.getImageView().setTransitionName(String.format("image_%s", positionId));
            productViewHolder.getBrandName().setTransitionName(String.format("brand_%s", positionId));
            productViewHolder.getProductName().setTransitionName(String.format("name_%s", positionId));
        }
        // Show the placeholder first. The real image is only requested in onViewAttachedToWindow,
        // via loadImage.
        productViewHolder.getImageView().setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getActivity()));

        if (productModel.images.size() != 0) {
            productViewHolder.setImageUrl(productModel.images.get(0));
        } else {
            Log.e(TAG, "no images available");
        }

        // Special deal label with the date the deal goes offline
        if (productModel.textLabels.containsKey("specialDealOffline")) {

            Date offlineDate = null;

            // The offline moment is a UTC timestamp such as 2000-01-01T12:00:00Z. If parsing
            // fails, offlineDate stays null and is still passed on, which setSpecialDealLabel
            // accepts as @Nullable.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            try {
                offlineDate = sdf.parse((productModel.textLabels.get("specialDealOffline")));

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Created lazily, on the first special-deal binding, and therefore on the thread that
            // binds views. onDetach and onViewDetachedFromWindow clear it.
            if (mCountDownHandler == null) {
                mCountDownHandler = new Handler();
            }

            setSpecialDealLabel(productViewHolder, offlineDate);

        }

        // Called after the special-deal label, so a subclass can add its own labels to any product
        // view.
        setLabels(productModel.textLabels, productViewHolder);

        if (productModel.brand != null) {
            productViewHolder.getBrandName().setText(productModel.brand.name);
        } else {
            productViewHolder.getBrandName().setText(null);
        }
        productViewHolder.getProductName().setText(productModel.name);

        bindProductPrice(productViewHolder, productModel);
    }

    public void loadProductViewHolderImage(ViewHolder holder) {
        final ProductViewHolder productViewHolder = (ProductViewHolder) holder;
        productViewHolder.loadImage();
    }

    /**
     * No-op hook for the loader row.
     */
    public void setLoadingViewHolder(ViewHolder viewHolder, int position) {
    }

    public void bindProductPrice(ProductViewHolder productViewHolder, ProductModel productModel) {
        // grid version
        TextView msrpTextView = (TextView) productViewHolder.getPriceLayout().findViewById(R.id.la_shop_product_grid_msrp);
        TextView priceTextView = (TextView) productViewHolder.getPriceLayout().findViewById(R.id.la_shop_product_grid_price);
        TextView pricePointsTextView = (TextView) productViewHolder.getPriceLayout().findViewById(R.id.la_shop_product_grid_price_points);

        if (productModel.maxPriceEuro == productModel.minPriceEuro) {
            // Prices are in cents, e.g. 1299 is shown as 12.99. The MSRP appears only when the
            // minimum and maximum price are equal. A price range shows a "from" price and hides
            // the MSRP.
            msrpTextView.setText(mEuroFormatter.format(productModel.msrp * 1e-2f));
            msrpTextView.setVisibility(View.VISIBLE);
            priceTextView.setText(mEuroFormatter.format(productModel.minPriceEuro * 1e-2f));
        } else {
            priceTextView.setText(getString(R.string.la_shop_product_detail_euro_from, mEuroFormatter.format(productModel.minPriceEuro * 1e-2f)));
            msrpTextView.setVisibility(View.GONE);
        }
        // Points are also scaled by 100, e.g. 25000 is formatted as 250.
        String pointsFormatted = mPointsFormatter.format(productModel.minPricePoints / 100.0F);
        pricePointsTextView.setText(getString(R.string.la_shop___spaarpunten, pointsFormatted));
    }

    /**
     * No-op here. Subclasses show the deal countdown. The date is null when parsing failed.
     */
    public void setSpecialDealLabel(final ProductViewHolder productViewHolder, @Nullable Date date) {
    }

    /**
     * ProductAdapter
     */
    protected class ProductAdapter extends RecyclerView.Adapter<ViewHolder> {

        // Tag for logging/debugging
        private static final String TAG = "ProductAdapter";

        protected int selectedPosition;

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        /**
         * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent an item.
         * <p>
         * This new ViewHolder should be constructed with a new View that can represent the items of the given type.
         * You can either create a new View manually or inflate it from an XML layout file.
         * <p>
         * The new ViewHolder will be used to display items of the adapter using
         * {@link #onBindViewHolder(ViewHolder, int)}. Since it will be re-used to display different items in the
         * data set, it is a good idea to cache references to sub views of the View to avoid unnecessary
         * {@link View#findViewById(int)} calls.
         *
         * @param viewGroup The ViewGroup into which the new View will be added after it is bound to an adapter position.
         * @param viewType  The view type of the new View.
         * @return A new ViewHolder that holds a View of the given view type.
         * @see #getItemViewType(int)
         * @see #onBindViewHolder(ViewHolder, int)
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ViewHolder viewHolder = null;
            View view = null;
            // A view type outside the three constants yields a null holder.
            switch (viewType) {
                case VIEW_TYPES_PRODUCT_VIEW: {

                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_product_grid_item, viewGroup, false);
                    viewHolder = new ProductViewHolder(view);
                }
                break;
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW: {
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_product_grid_special_deal_item, viewGroup, false);
                    viewHolder = new ProductViewHolder(view);
                }
                break;
                case VIEW_TYPES_LOADER_VIEW: {
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shop_product_grid_loader, viewGroup, false);

                    viewHolder = new LoaderViewHolder(view);

                }
                break;
            }

            return viewHolder;
        }

        /**
         * Handles the request to bind data to the ViewHolder.
         *
         * @param viewHolder The ViewHolder to bind data to.
         * @param position   The desired position in the list to bind data for.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // set the isSelected property to true/false
            viewHolder.itemView.setSelected(selectedPosition == position);
            switch (viewHolder.getItemViewType()) {
                case VIEW_TYPES_PRODUCT_VIEW:
                    setProductViewHolder(viewHolder, position);

                    break;
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                    setProductViewHolder(viewHolder, position);
                    break;
                case VIEW_TYPES_LOADER_VIEW: {
                    setLoadingViewHolder(viewHolder, position);
                }
                break;
            }

        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // view is attached to window so we can load image now

            switch (holder.getItemViewType()) {
                // Only product holders load images, once attached. The loader row has no image.
                case VIEW_TYPES_PRODUCT_VIEW: {
                    loadProductViewHolderImage(holder);
                }
                break;
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW: {
                    loadProductViewHolderImage(holder);
                }
                break;
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {

            int viewType = holder.getItemViewType();
            switch (viewType) {
                case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
                    if (mCountDownHandler != null) {
                        // Drops the pending tick of this holder's runnable, so a special-deal view
                        // that scrolled away stops updating.
                        mCountDownHandler.removeCallbacks(((ProductViewHolder) holder).runnable);
                    }
                    break;
            }
        }

        /**
         * @return The number of items available in dataset
         */
        @Override
        public int getItemCount() {
            // Before the first page arrives the list is null and the grid is empty.
            return mProductList == null ? 0 : mProductList.size();
        }

        /**
         * Each item has a typeid specifying which layout is needed. This function should be overrided in your adapter
         * implementation to specify the rowtype.
         *
         * @param position adapter position
         * @return int
         */
        @Override
        public int getItemViewType(int position) {
            // The view type is derived from the entry itself: null means loader, and a
            // "specialDealOffline" label means the special-deal layout.
            ProductModel product = mProductList.get(position);
            if (product != null) {
                if (product.textLabels.containsKey("specialDealOffline")) {

                    return VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW;
                }
                return VIEW_TYPES_PRODUCT_VIEW;
            }
            return VIEW_TYPES_LOADER_VIEW;
        }

        // uniquely identify the given item position
        @Override
        public long getItemId(int position) {
            return mProductList.get(position).hashCode();
        }
    }

    /**
     * ViewHolder
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

    }

    protected class LoaderViewHolder extends ViewHolder {

        public LoaderViewHolder(View view) {

            super(view);
        }

    }



    protected class ProductViewHolder extends ViewHolder implements View.OnClickListener {

        public Runnable runnable;
        // view
        private final RelativeLayout mItemView;
        // pseudo-Frame with padding to nicely center the inner imageview. It's
        // the parent of the mImageView
        private final AspectFrameLayout mImageViewHolderView;
        // rounded corner image view
        private final RoundedImageView mImageView;

        // pseudo-Frame with padding to nicely center the inner label.
        private final RelativeLayout mLabelView;

        // brand name
        private final TextView mBrandName;
        // name of the product
        private final TextView mProductName;

        // the url of the full product image
        private String mImageUrl;

        private final View mPricelayout;

        public ProductViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            // Get references to the views

            mItemView = (RelativeLayout) view.findViewById(R.id.la_shop_product_grid_item);

            mImageViewHolderView = (AspectFrameLayout) view.findViewById(R.id.la_shop_product_grid_image_view);
            mImageView = (RoundedImageView) view.findViewById(R.id.la_shop_product_grid_image);

            mLabelView = (RelativeLayout) view.findViewById(R.id.la_shop_product_grid_label_view);

            mBrandName = (TextView) view.findViewById(R.id.la_shop_product_grid_brand);
            mProductName = (TextView) view.findViewById(R.id.la_shop_product_grid_name);

            mPricelayout = view.findViewById(R.id.la_shop_product_grid_price_layout);
        }

        public void loadImage() {

            // No request is made for a null or empty URL, so the placeholder stays.
            if (mImageUrl != null && !mImageUrl.equals("")) {
                getImageView().setImageUrl(mImageUrl, RequestManager.getImageLoader(getActivity()));
            }

        }

        public void setImageUrl(String url) {
            mImageUrl = url;
        }

        public RelativeLayout getItemView() {
            return mItemView;
        }

        public AspectFrameLayout getImageViewHolderView() {
            return mImageViewHolderView;
        }

        public RoundedImageView getImageView() {
            return mImageView;
        }

        public RelativeLayout getLabelView() {
            return mLabelView;
        }

        public TextView getBrandName() {
            return mBrandName;
        }

        public TextView getProductName() {
            return mProductName;
        }

        public View getPriceLayout() {
            return mPricelayout;
        }


        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onItemClick(ProductViewHolder.this, v, position);
            }
        }

    }


    /**
     * Controller Callback for all communications with the ProductController (retrieves data from the backend).
     */
    protected class ProductControllerListener implements ProductController.ProductControllerListener {
        @Override
        public void onNoConnection() {
            // Show Error
            mLoadingIndicator.setVisibility(RelativeLayout.INVISIBLE);
            // On any failure the spinner is hidden and the user sees a toast. A pending loader row
            // is removed and the requested next page id is restored.
            Toast.makeText(getActivity(), R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
            cancelNextPage();

        }

        @Override
        public void onLoadingFailed(String errorString) {
            // Show Error
            mLoadingIndicator.setVisibility(RelativeLayout.INVISIBLE);
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
            cancelNextPage();
        }

        @Override
        public void onLoadingCompleted(ArrayList<ProductModel> productList, String nextId) {
            // Hide spinner once data is downloaded
            mLoadingIndicator.setVisibility(RelativeLayout.INVISIBLE);
            // The grid is made visible after every completed load.
            mRecyclerView.setVisibility(RecyclerView.VISIBLE);     // always shown
            // initialize the mProductList or add items.
            if (mProductList == null) {
                // The first page becomes the list itself. Later pages first drop the trailing null
                // loader entry that addLoader appended, then append their items.
                mProductList = productList;
            } else {
                // remove the loader between the calls
                removeLoader();
                mProductList.addAll(productList);
            }
            // assign the Id for the next page to nextId
            mNextId = nextId;
            // Only an alphanumeric token is kept as the next page id. Anything else, including
            // null, ends paging.
            if (!Validate.isTokenAlnum(mNextId)) {
                mNextId = null;
            }
            // The range starts at the first appended item, e.g. 20 existing + 10 new gives
            // positions 20 to 29. On the first page it covers the whole list from 0.
            mProductAdapter.notifyItemRangeInserted(mProductList.size() - productList.size(), productList.size());
        }


    }

    protected void onItemClick(ProductViewHolder productViewHolder, View v, int position) {

        mProductAdapter.notifyItemChanged(mProductAdapter.selectedPosition);
        // The previously selected item and the clicked item are rebound, so their selected state
        // follows selectedPosition.
        mProductAdapter.setSelectedPosition(position);
        mProductAdapter.notifyItemChanged(position);

        ProductModel product = mProductList.get(position);

        Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
        intent.putExtra(ProductDetailActivity.PRODUCT_TAG, product);
        // From API 21 the detail activity starts with a shared-element transition of the brand and
        // name views. Older versions start it without one. Both go through
        // LinkingFactory.getIntent.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            final String positionId = String.format("%s_%s",mCategoryId, product.id);
            intent.putExtra("position", positionId);

            View imageViewHolder = productViewHolder.getImageView();

            TextView brandTextView = productViewHolder.getBrandName();
            TextView nameTextView = productViewHolder.getProductName();

            Pair<View, String> p2 = Pair.create((View) brandTextView, String.format("brand_%s", positionId));
            Pair<View, String> p3 = Pair.create((View) nameTextView, String.format("name_%s", positionId));

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p2, p3);
            getActivity().startActivity(LinkingFactory.getIntent(getActivity(), intent), options.toBundle());
        } else {
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }

    }

}
