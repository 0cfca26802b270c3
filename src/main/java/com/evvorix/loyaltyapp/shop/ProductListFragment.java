/*
 * Shows a paged list of one category's products in a RecyclerView, loading pages through
 * ProductController and drawing each row by view type. The first page is requested in
 * onCreateView. When a next-page token is held, scrolling to the end appends a null placeholder,
 * which the adapter draws as a loader row, and requests the page behind that token.
 * ProductControllerListener takes the results: the first page replaces the null list, and later
 * pages replace the loader row and are appended. Failures drop the loader and restore the token so
 * scrolling can retry. onStop stops loading and onStart restarts any cut-off load, while
 * special-deal labels, other labels and the loader row are left to overridable hooks.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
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

public class ProductListFragment extends BaseFragment {
   static final String TAG = ProductListFragment.class.getSimpleName();

   /**
    * View types returned by getItemViewType: a null element of mProductList is the loader row, a
    * product whose text labels contain "specialDealOffline" is a special-deal row, and any other
    * product is a plain row.
    */
   protected static final int VIEW_TYPES_PRODUCT_VIEW = 0;
   protected static final int VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW = 1;
   protected static final int VIEW_TYPES_LOADER_VIEW = 2;
   /**
    * Created on the first bind of a special-deal row; a detached special-deal holder's runnable is
    * removed from it, and all its callbacks are cleared in onDetach.
    */
   protected Handler mCountDownHandler;
   protected RecyclerView mRecyclerView;
   protected ProductAdapter mProductAdapter;
   protected LinearLayoutManager mLayoutManager;
   /**
    * Stays null until the first page arrives, which getItemCount counts as zero rows and onStart
    * reads as "first page not loaded"; a trailing null element is the loader row.
    */
   protected ArrayList<ProductModel> mProductList;
   protected NumberFormat mEuroFormatter;
   protected NumberFormat mPointsFormatter;
   protected String mCategoryId;
   protected String mCategoryName;
   protected ProductController mProductController;
   /**
    * Token for the next page; null means either no further page or a request already in flight,
    * and in both cases the scroll listener requests nothing. Also null when the server value fails
    * Validate.isTokenAlnum.
    */
   protected String mNextId;
   /**
    * Token of the page last requested by scrolling, kept so onStart can resend it and
    * cancelNextPage can put it back into mNextId.
    */
   private String mRequestedNextId;
   /**
    * Set when onStop stops the controller, so onStart knows a load may have been cut off.
    */
   private boolean mLoadStopped;
   protected ProgressBar mProgressBar;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.shop_product_list_fragment, container, false);

      // Restores only when both keys are present; otherwise the values set by setCategory before
      // creation are kept.
      if (savedInstanceState != null && savedInstanceState.containsKey("categoryId") && savedInstanceState.containsKey("categoryName")) {
         mCategoryId = savedInstanceState.getString("categoryId");
         mCategoryName = savedInstanceState.getString("categoryName");
      }

      mEuroFormatter = Utils.getEuroFormatter();
      mPointsFormatter = Utils.getPointsFormatter();
      mProgressBar = (ProgressBar)rootView.findViewById(R.id.la_product_list_progress_bar);

      mLayoutManager = new LinearLayoutManager(getContext());
      mRecyclerView = (RecyclerView)rootView.findViewById(R.id.la_product_list_recycler_view);
      mRecyclerView.setLayoutManager(mLayoutManager);
      mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

            if (mNextId != null) {
               // True once the last item is on screen: first visible position 15 plus 5 visible
               // children reaches a total of 20. Nulling mNextId right after the request keeps
               // later scroll events from requesting the same page again.
               if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                  addLoader();
                  mProductController.loadProductList(new ProductControllerListener(), mCategoryId, mNextId);
                  mRequestedNextId = mNextId;
                  mNextId = null;
               }
            }
         }
      });

      mProductController = new ProductController(getActivity());
      mProductList = null;
      mLoadStopped = false;
      // mProductList was just reset to null, so the listener will treat this response as the first
      // page.
      mProductController.loadProductList(new ProductControllerListener(), mCategoryId);
      mProductAdapter = new ProductAdapter();
      mRecyclerView.setAdapter(mProductAdapter);

      return rootView;
   }

   /**
    * Must run before onCreateView, which sends the first request with mCategoryId; both values are
    * also saved for re-creation.
    */
   public void setCategory(CategoryModel model) {
      mCategoryId = model.getId();
      mCategoryName = model.getName();
   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);

      if (isVisibleToUser) {
         // Reports a screen view labelled with the category name each time the fragment becomes
         // visible to the user.
         com.evvorix.stdlib.Utils.createGAScreenView(getContext(), R.string.ga_shop_category_,
                 com.evvorix.stdlib.Utils.makeGALabel(mCategoryName));
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putString("categoryId", mCategoryId);
      outState.putString("categoryName", mCategoryName);
   }

   @Override
   public void onStop() {
      super.onStop();

      // The controller is null before onCreateView has run; then no load can be pending and the
      // flag stays false.
      if (mProductController != null) {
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
      // Cleared in every case, so an onStart without an onStop before it reloads nothing.
      mLoadStopped = false;
   }

   @Override
   public void onDetach() {
      super.onDetach();

      // Drops all pending callbacks so none of them runs after the fragment has left its activity.
      if(mCountDownHandler != null) {
         mCountDownHandler.removeCallbacksAndMessages(null);
      }
   }

   /**
    * Needs a non-null list; the null element makes getItemViewType return the loader type for the
    * new last position.
    */
   protected void addLoader() {
      mProductList.add(null);
      mProductAdapter.notifyItemInserted(mProductList.size() - 1);
   }

   /**
    * True only when the list exists and its last element is the null placeholder.
    */
   private boolean hasLoaderRow() {
      return mProductList != null && !mProductList.isEmpty() && mProductList.get(mProductList.size() - 1) == null;
   }

   /**
    * Undoes a scroll-triggered request after a failure: it removes the loader and restores the
    * requested token, so scrolling to the end again retries the same page. Does nothing when there
    * is no loader, such as when the first page fails.
    */
   private void cancelNextPage() {
      if (hasLoaderRow()) {
         removeLoader();
         mNextId = mRequestedNextId;
      }
   }

   /**
    * Assumes the last element is the loader; after removal the new size equals the removed index,
    * so 21 elements leave 20 and notify index 20.
    */
   protected void removeLoader() {
      mProductList.remove(mProductList.size() - 1);
      mProductAdapter.notifyItemRemoved(mProductList.size());
   }

   /**
    * Adapter over mProductList that marks the selected row and hands binding to the fragment's
    * setProductViewHolder and setLoadingViewHolder.
    */
   protected class ProductAdapter extends RecyclerView.Adapter<ViewHolder> {
      private static final String TAG = "ProductAdapter";
      /**
       * Starts at 0, so the first row is drawn as selected until an item is clicked.
       */
      protected int selectedPosition;

      public void setSelectedPosition(int position) {
         selectedPosition = position;
      }

      public ProductAdapter() {
      }

      @Override
      public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
         // Stays null only for a type outside the three constants, which getItemViewType never
         // returns.
         ViewHolder holder = null;
         View view;

         switch(viewType) {
            case VIEW_TYPES_PRODUCT_VIEW:
               view = LayoutInflater.from(viewGroup.getContext())
                       .inflate(R.layout.shop_product_list_item, viewGroup, false);
               holder = new ProductViewHolder(view);
               break;
            case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
               view = LayoutInflater.from(viewGroup.getContext())
                       .inflate(R.layout.shop_product_list_special_deal_item, viewGroup, false);
               // The special-deal layout uses the same holder, so the binding code expects the
               // same view ids in both product layouts.
               holder = new ProductViewHolder(view);
               break;
            case VIEW_TYPES_LOADER_VIEW:
               view = LayoutInflater.from(viewGroup.getContext())
                       .inflate(R.layout.shop_product_list_loader, viewGroup, false);
               holder = new LoaderViewHolder(view);
               break;
         }
         return holder;
      }

      @Override
      public void onBindViewHolder(ViewHolder viewHolder, int position) {
         // The selection state is set on every row type before the type-specific binding.
         viewHolder.itemView.setSelected(selectedPosition == position);
         switch (viewHolder.getItemViewType()) {
            case VIEW_TYPES_PRODUCT_VIEW:
               setProductViewHolder(viewHolder, position);
               break;
            case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
               setProductViewHolder(viewHolder, position);
               break;
            case VIEW_TYPES_LOADER_VIEW:
               setLoadingViewHolder(viewHolder, position);
               break;
         }
      }

      @Override
      public void onViewDetachedFromWindow(ViewHolder holder) {
         int type = holder.getItemViewType();

         switch(type) {
            case VIEW_TYPES_PRODUCT_VIEW:
               break;
            case VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW:
               // Removes the row's runnable from the shared handler so a row that has left the
               // screen gets no further scheduled updates.
               if (mCountDownHandler != null) {
                  mCountDownHandler.removeCallbacks(((ProductViewHolder)holder).runnable);
               }
               break;
            case VIEW_TYPES_LOADER_VIEW:
               break;
         }
      }

      @Override
      public int getItemCount() {
         // Zero until the first page arrives.
         return (mProductList == null) ? 0 : mProductList.size();
      }

      @Override
      public int getItemViewType(int position) {
         // A null element is the loader row.
         ProductModel product = mProductList.get(position);
         int viewType = VIEW_TYPES_LOADER_VIEW;

         if (product != null) {
            viewType = VIEW_TYPES_PRODUCT_VIEW;
            if (product.textLabels.containsKey("specialDealOffline")) {
               viewType = VIEW_TYPES_PRODUCT_SPECIAL_DEAL_VIEW;
            }
         }
         return viewType;
      }

      @Override
      public long getItemId(int position) {
         return (long)mProductList.get(position).hashCode();
      }
   }

   /**
    * Holder for both product layouts; it caches the child views and forwards clicks to onItemClick
    * with the current adapter position.
    */
   protected class ProductViewHolder extends ViewHolder implements View.OnClickListener {
      /**
       * Removed from mCountDownHandler when a special-deal row is detached from the window.
       */
      public Runnable runnable;
      private final RelativeLayout mItemView;
      private final RelativeLayout mImageViewHolderView;
      private final NetworkImageView mImageView;
      private final RelativeLayout mLabelView;
      private final TextView mBrandName;
      private final TextView mProductName;
      private final View mPricelayout;

      public ProductViewHolder(View view) {
         super(view);
         view.setOnClickListener(this);
         mItemView = (RelativeLayout)view.findViewById(R.id.la_shop_product_list_item);
         mImageViewHolderView = (RelativeLayout)view.findViewById(R.id.la_shop_product_list_image_view);
         mImageView = (NetworkImageView)view.findViewById(R.id.la_shop_product_list_image);
         mLabelView = (RelativeLayout)view.findViewById(R.id.la_shop_product_list_label_view);
         mBrandName = (TextView)view.findViewById(R.id.la_shop_product_list_brand);
         mProductName = (TextView)view.findViewById(R.id.la_shop_product_list_name);
         mPricelayout = view.findViewById(R.id.la_shop_product_list_price_layout);
      }

      public RelativeLayout getItemView() {
         return mItemView;
      }

      public RelativeLayout getImageViewHolderView() {
         return mImageViewHolderView;
      }

      public NetworkImageView getImageView() {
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
         // NO_POSITION is reported while the row is being removed or the adapter is updating, and
         // such clicks are ignored.
         if (position != RecyclerView.NO_POSITION) {
            onItemClick(this, v, position);
         }
      }
   }

   /**
    * Binds a product row: transition names, image, special-deal label, other labels, brand, name
    * and prices, in that order.
    */
   public void setProductViewHolder(ViewHolder holder, int position) {
      final ProductViewHolder productViewHolder = (ProductViewHolder)holder;
      final ProductModel productModel = mProductList.get(position);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // Names join category and product id, so category "12" and product "34" give
         // "image_12_34"; onItemClick builds the same brand and name strings so the shared-element
         // transition finds these views.
         String positionId = String.format("%s_%s", mCategoryId, productModel.id);
         productViewHolder.getImageView().setTransitionName(String.format("image_%s", positionId));
         productViewHolder.getBrandName().setTransitionName(String.format("brand_%s", positionId));
         productViewHolder.getProductName().setTransitionName(String.format("name_%s", positionId));
      }

      // The placeholder is set first, so a recycled row shows it rather than the previous
      // product's image while loading, or for good when the product has no images.
      productViewHolder.getImageView().setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getContext()));
      if (productModel.images.size() != 0) {
         productViewHolder.getImageView().setImageUrl(productModel.images.get(0), RequestManager.getImageLoader(getActivity()));
      } else {
         Log.e(TAG, "no images available");
      }

      if (productModel.textLabels.containsKey("specialDealOffline")) {
         Date offlineDate = null;
         // The pattern treats Z as a literal, so the zone is set to GMT explicitly; on a parse
         // failure offlineDate stays null and is passed on as null.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
         sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
         try{
            offlineDate = sdf.parse(productModel.textLabels.get("specialDealOffline"));
         } catch (ParseException e) {
            e.printStackTrace();
         }

         // Created lazily on the first special-deal bind, on the thread that binds rows.
         if (mCountDownHandler == null){
            mCountDownHandler = new Handler();
         }
         setSpecialDealLabel(productViewHolder, offlineDate);
      }

      setLabels(productModel.textLabels, productViewHolder);

      // Cleared when absent so a recycled row does not keep the previous product's brand.
      if (productModel.brand != null) {
         productViewHolder.getBrandName().setText(productModel.brand.name);
      } else {
         productViewHolder.getBrandName().setText(null);
      }

      productViewHolder.getProductName().setText(productModel.name);

      bindProductPrice(productViewHolder, productModel);
   }

   /**
    * Prices are stored times 100, so they are scaled by 0.01 before formatting: minPriceEuro 1999
    * becomes 19.99. A single price is shown with the msrp, and a range is shown as a "from" text
    * with the minimum, with the msrp hidden.
    */
   public void bindProductPrice(ProductViewHolder productViewHolder, ProductModel productModel) {
      TextView msrpTextView = (TextView) productViewHolder.getPriceLayout().findViewById(R.id.la_shop_product_list_msrp);
      TextView priceTextView = (TextView) productViewHolder.getPriceLayout().findViewById(R.id.la_shop_product_list_price);
      TextView pricePointsTextView = (TextView) productViewHolder.getPriceLayout().findViewById(R.id.la_shop_product_list_price_points);

      if (productModel.maxPriceEuro == productModel.minPriceEuro) {
         msrpTextView.setText(mEuroFormatter.format(productModel.msrp * 0.01f));
         msrpTextView.setVisibility(View.VISIBLE);

         priceTextView.setText(mEuroFormatter.format(productModel.minPriceEuro * 0.01f));
      } else {
         priceTextView.setText(getActivity().getString(R.string.la_shop_from, mEuroFormatter.format(productModel.minPriceEuro * 0.01f)));
         msrpTextView.setVisibility(View.GONE);
      }

      // Points use the same scaling: 250000 becomes 2500 before formatting.
      String pointsFormatted = mPointsFormatter.format(productModel.minPricePoints / 100f);
      pricePointsTextView.setText(getString(R.string.la_shop___spaarpunten, pointsFormatted));
   }

   /**
    * Receives ProductController results; every callback hides the progress bar, and the two
    * failure callbacks call cancelNextPage, which acts only on a pending next-page request.
    */
   protected class ProductControllerListener implements ProductController.ProductControllerListener {
      @Override
      public void onNoConnection() {
         mProgressBar.setVisibility(View.INVISIBLE);
         Toast.makeText(getActivity(), R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
         cancelNextPage();
      }

      @Override
      public void onLoadingFailed(String errorString) {
         mProgressBar.setVisibility(View.INVISIBLE);
         Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
         cancelNextPage();
      }

      @Override
      public void onLoadingCompleted(ArrayList<ProductModel> newProductList, String nextId) {
         mProgressBar.setVisibility(View.INVISIBLE);
         mRecyclerView.setVisibility(View.VISIBLE);

         // First page: the received list object itself becomes the adapter's backing list.
         if (mProductList == null) {
            mProductList = newProductList;
         } else {
            // Later page: the loader row added by the scroll listener is removed before appending.
            removeLoader();
            mProductList.addAll(newProductList);
         }
         mNextId = nextId;
         if (!Validate.isTokenAlnum(mNextId)) {
            mNextId = null;
         }
         // The inserted range starts at the old size: 20 products plus 10 new give start 20, count
         // 10; for the first page it starts at 0.
         mProductAdapter.notifyItemRangeInserted(mProductList.size() - newProductList.size(), newProductList.size());
      }
   }

   /**
    * Hook called only for products with a "specialDealOffline" label, before setLabels;
    * offlineDate is null when parsing failed. Only logs here.
    */
   public void setSpecialDealLabel(ProductViewHolder holder, @Nullable Date offlineDate) {
      Log.d(TAG, "implement setSpecialDealLabel in your subclass");
   }

   /**
    * Hook for binding the loader row; empty here.
    */
   public void setLoadingViewHolder(ViewHolder holder, int position) {

   }

   /**
    * Hook given all of the product's text labels on every product bind; only logs here.
    */
   public void setLabels(Map<String, String> labels, ProductViewHolder holder) {
      Log.d(TAG, "implement setLabels in your subclass");
   }

   /**
    * Common base so the adapter can hold both product and loader holders.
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

   /**
    * Moves the highlight by refreshing the old and new positions, then opens ProductDetailActivity
    * with the product parcelled as an extra. On Lollipop and later it also passes the position id
    * and animates the name, plus the brand when visible, as shared elements.
    */
   protected void onItemClick(final ProductViewHolder viewHolder, View v, int position) {
      mProductAdapter.notifyItemChanged(mProductAdapter.selectedPosition);
      mProductAdapter.setSelectedPosition(position);
      mProductAdapter.notifyItemChanged(position);
      ProductModel product = mProductList.get(position);
      Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
      intent.putExtra(ProductDetailActivity.PRODUCT_TAG, product);

     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         String positionId = String.format("%s_%s", mCategoryId, product.id);
         intent.putExtra("position", positionId);

         TextView brand = viewHolder.getBrandName();
         TextView name = viewHolder.getProductName();
         boolean animateBrandName = false;
         if (brand.getVisibility() == View.VISIBLE) animateBrandName = true;
         Pair<View,String> p2 = Pair.create((View)name, String.format("name_%s", positionId));
         ActivityOptionsCompat options;

         if (animateBrandName) {
            Pair<View,String> p1 = Pair.create((View)brand, String.format("brand_%s", positionId));
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1, p2);
         } else {
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p2);
         }
         // Both branches pass the intent through LinkingFactory.getIntent before starting it.
         getActivity().startActivity(LinkingFactory.getIntent(getActivity(), intent), options.toBundle());
      } else {
         startActivity(LinkingFactory.getIntent(getActivity(), intent));
      }
   }
}
