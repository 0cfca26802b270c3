/*
 * Shows the shop categories in a grid below a banner carousel header, and switches the parent
 * ShopFragment's pager when a category is tapped. onCreateView builds the views, the adapter and
 * both controllers. onResume starts the category and banner loads, whose listeners hide the
 * progress bar and fill the grid and the carousel, and onStop cancels both loads. The grid adapter
 * reads the fragment's mCategoryList, which stays null, giving an empty grid, until the first
 * successful category load. The style setters only store values, which take effect when views are
 * built afterwards.
 */
package com.evvorix.loyaltyapp.shop;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.lastdlib.GridSquareImageView;
import com.evvorix.lastdlib.HeaderGridView;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.banners.BannerController;
import com.evvorix.loyaltyapp.banners.BannerModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class CategoryOverviewFragment extends BaseFragment {


    protected ProgressBar mProgressBar;
    protected ViewGroup mHeaderView;
    protected HeaderGridView mGridView;
    protected CategoryGridAdapter mCategoryGridAdapter;
    protected BannerController mBannerController;
    protected ImageCarousel mCarousel;
    protected CategoryController mCategoryController;
    protected ArrayList<CategoryModel> mCategoryList;
    /**
     * These style fields stay null unless a setter ran; null means the layout's own value is kept.
     */
    protected Integer mBackgroundResource;
    protected Integer mItemTextColor;
    protected Typeface mItemTypeface;
    protected Integer mItemFontSize;
    protected Integer mItemBackground;
    private static final String TAG = "CategoryOverviewFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.category_overview_fragment, null);
        mGridView = (HeaderGridView) view.findViewById(R.id.la_category_overview_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_category_overview_progressbar);

        mHeaderView = (ViewGroup)inflater.inflate(R.layout.category_overview_header, null);
        mCarousel = (ImageCarousel) mHeaderView.findViewById(R.id.la_category_overview_header_image_carousel);
        mCarousel.setCirclePageIndicator((CirclePageIndicator) mHeaderView.findViewById(R.id.la_category_overview_header_image_carousel_page_indicator));
        mGridView.addHeaderView(mHeaderView, null, false);
        mBannerController =new BannerController(getActivity());

        mCategoryGridAdapter = new CategoryGridAdapter();
        mGridView.setAdapter(mCategoryGridAdapter);
        mGridView.setOnItemClickListener(new OnCategoryClickListener());

        mCategoryController = new CategoryController(getActivity());
        // The count is zero here unless mCategoryList survived from an earlier view, since
        // fragment fields persist across onCreateView calls.
        mCategoryGridAdapter.notifyDataSetChanged();
        // setBackgroundResource must be called before the view is created, because the value is
        // applied only here.
        if (mBackgroundResource != null) {

            view.setBackgroundResource(mBackgroundResource);
        }

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Runs on every resume; the controller answers from memory or the database when it can and
        // goes to the server only when both are empty.
        mCategoryController.loadData(getActivity(), new CategoryControllerListener());
        mBannerController.getBanners(new BannerControllerHandler(),"shop");
        Utils.createGAScreenView(getActivity(), R.string.ga_shop_category_overview);
    }

    @Override
    public void onStop() {

        super.onStop();
        mCategoryController.stop();
        mBannerController.stop();
    }

    protected void setBackgroundResource(int background) {
        mBackgroundResource = background;
    }

    protected void setItemStyle(int color, Typeface font, int fontSize, int background) {
        // The color id is resolved to a color value right away, so the fragment must already be
        // attached to have resources. fontSize is later passed to TextView.setTextSize, which
        // reads it as sp.
        mItemTextColor = getResources().getColor(color);
        mItemTypeface = font;
        mItemFontSize = fontSize;
        mItemBackground = background;
    }

    protected class CategoryControllerListener implements CategoryController.CategoryControllerListener {

        @Override
        public void onLoadingFailed(String errorString) {
            // The error text is not shown; the only effect is hiding the progress bar.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingCompleted(ArrayList<CategoryModel> categoryList) {
            mProgressBar.setVisibility(View.INVISIBLE);

            // Only the first delivered list is adopted. It is the controller's own list object,
            // which that controller later clears and refills in place.
            if (mCategoryList == null){
                mCategoryList = new ArrayList<CategoryModel>();
                mCategoryList = categoryList;
            }
            mCategoryGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for the category grid.
     */
    protected class CategoryGridAdapter extends BaseAdapter {
        protected class ViewHolder {

            public GridSquareImageView image;
            public TextView title;
        }

        @Override
        public int getCount() {
            // A null list counts as zero items, so the grid can be drawn before any data arrives.
            return mCategoryList == null ? 0 : mCategoryList.size();
        }

        @Override
        public Object getItem(int position) {

            return  mCategoryList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return  mCategoryList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            ViewHolder viewHolder;
            CategoryModel category = mCategoryList.get(position);

            // Style overrides are applied only when a new row is inflated. Recycled rows keep
            // their styling and get only their text and image rebound below.
            if (rowView == null) {

                rowView = LayoutInflater.from(getActivity()).inflate(R.layout.category_overview_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image= (GridSquareImageView) rowView.findViewById(R.id.la_category_overview_list_item_image);
                viewHolder.title = (TextView)rowView.findViewById(R.id.la_category_overview_list_item_title);
                if (mItemTextColor !=null)
                    viewHolder.title.setTextColor(mItemTextColor);
                if (mItemTypeface !=null)
                    viewHolder.title.setTypeface(mItemTypeface);
                if (mItemFontSize !=null)
                    viewHolder.title.setTextSize(mItemFontSize);
                if (mItemBackground !=null)
                    viewHolder.title.setBackgroundResource(mItemBackground);

                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            viewHolder.title.setText(category.getName());
            // Images load through the shared Volley ImageLoader; setting a new URL on a recycled
            // row replaces the image of its previous category.
            viewHolder.image.setImageUrl(category.getImage(), RequestManager.getImageLoader(getActivity()));

            return rowView;
        }
    }

    protected class OnCategoryClickListener implements AdapterView.OnItemClickListener{

        /**
         * Selects pager page position-1, so tapping grid position 3 opens page 2. This requires
         * the parent fragment to be a ShopFragment; the cast fails otherwise.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((ShopFragment)getParentFragment()).mViewPager.setCurrentItem(position-1);
        }
    }

    protected class BannerControllerHandler implements  BannerController.BannerControllerListener{
        @Override
        public void onFailed(String errorString) {
            // Either the category or the banner listener may be the first to hide the progress
            // bar.
            mProgressBar.setVisibility(View.INVISIBLE);
            Log.e(TAG, "Failed to load banners");
        }

        @Override
        public void onCompleted( final ArrayList<BannerModel> bannerList) {

            // URLs are collected in banner order, so a carousel index equals the index in
            // bannerList that the click handler below reads.
            ArrayList<String> imageUrls= new ArrayList<String>();
            for (BannerModel banner  : bannerList) {
                imageUrls.add(banner.imageUrl);
            }

            mProgressBar.setVisibility(ProgressBar.INVISIBLE);
            mCarousel.setImageList(imageUrls);
            mCarousel.setImageClickListener((new ImageCarousel.onImageClickListener() {
                @Override
                public void onClick(int index) {
                    BannerModel banner=(BannerModel)bannerList.get(index);
                    // Logs a button event with the banner's id before following the banner's
                    // internal link.
                    Utils.createGAEventButtonPress(getActivity(), R.string.ga_shop_overview_banner__button, banner.id);
                    NavigationHelper.parseInternalLink(getActivity(), banner.internalLinkType, banner.internalLink);
                }
            }));

        }
    }
}
