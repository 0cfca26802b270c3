/*
 * Shows the shop as a tabbed pager of category pages, with optional search suggestions and a cart
 * button. Categories come from saved state when present; otherwise CategoryController loads them
 * and the listener fills mCategoryList. The pager adapter reads that list directly for its page
 * count, titles and page fragments. Module switches decide whether tabs, search, an overview page,
 * and grid or list pages appear. onStop stops both controllers, and onStart restarts a category
 * load that was cut off while no categories are held.
 */
package com.evvorix.loyaltyapp.shop;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class ShopFragment extends BaseFragment {

    private static final String TAG = "ShopFragment";

    /**
     * Intent extra with the id of the category to open first; it is cleared once a matching page
     * has been selected.
     */
    public static final String CATEGORY_ID_TAG = "categoryId";

    private static final String CATEGORY_LIST_TAG = "categoryList";
    private static final String VIEW_PAGER_INDEX_TAG = "viewPagerIndex";

    protected ArrayList<CategoryModel> mCategoryList;
    private CategoryController mCategoryController;
    protected ProductController mProductController;

    protected FloatingActionButton mFAB;
    protected ProductFragmentsAdapter mProductFragmentAdapter;
    protected ViewPager mViewPager;
    protected TabLayout mTabLayout;
    protected SearchView mSearch;
    protected String mCategoryId = null;

    /**
     * Page to select after a restore, read from saved state; -1 means none, which lets mCategoryId
     * decide instead.
     */
    protected int mRestoreViewPagerIndex = -1;

    /**
     * Set when onStop stops the category controller, so onStart can tell a load may have been cut
     * off.
     */
    private boolean mLoadStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shop_fragment, container, false);

        setHasOptionsMenu(true);

        mViewPager = (ViewPager) rootView.findViewById(R.id.la_shop_viewpager);
        // Uses the child fragment manager because the page fragments live inside this fragment.
        mProductFragmentAdapter = new ProductFragmentsAdapter(getChildFragmentManager());

        mTabLayout = (TabLayout) rootView.findViewById(R.id.la_shop_tab_layout);

        // Without the categories module the tabs are hidden, though the pager still pages through
        // the categories.
        if (!Modules.getInstance(getActivity()).SHOP_CATEGORIES()) {
            mTabLayout.setVisibility(View.GONE);
        }

        mFAB = (FloatingActionButton) rootView.findViewById(R.id.la_shop_fab);
        mFAB.setOnClickListener(new onFABClickListener());

        mCategoryController = new CategoryController(getActivity());
        mProductController = new ProductController(getActivity());

        mCategoryId = getActivity().getIntent().getStringExtra(CATEGORY_ID_TAG);

        // Check if state is restored
        ArrayList<CategoryModel> savedCategoryList = savedInstanceState != null
                ? savedInstanceState.<CategoryModel>getParcelableArrayList(CATEGORY_LIST_TAG) : null;
        // A missing or empty saved list leads to a fresh load instead. The pager then starts with
        // zero pages until the listener fills the list.
        if (savedCategoryList != null && !savedCategoryList.isEmpty()) {
            mCategoryList = savedCategoryList;
            if (savedInstanceState.containsKey(VIEW_PAGER_INDEX_TAG)) {
                mRestoreViewPagerIndex = savedInstanceState.getInt(VIEW_PAGER_INDEX_TAG);
            }

            // The adapter must be attached before setCurrentItem can select the saved page.
            mViewPager.setAdapter(mProductFragmentAdapter);
            if (mRestoreViewPagerIndex != -1) {
                mViewPager.setCurrentItem(mRestoreViewPagerIndex);
            }

            mTabLayout.setupWithViewPager(mViewPager);
            StylingUtils.updateTabLayoutDefaultTab(getContext(), mTabLayout, mViewPager);

        } else {
            // Create a new categorylist
            mCategoryList = new ArrayList<>();

            // Set pager adapter
            mViewPager.setAdapter(mProductFragmentAdapter);
            // Load categories, and update current adapter
            mCategoryController.loadData(getActivity(), new CategoryControllerListener());
        }

        mLoadStopped = false;
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A category load cut off by onStop starts again.
        if (mLoadStopped && mCategoryList.isEmpty()) {
            // Restarts only if no categories arrived before the stop; a list filled earlier is
            // kept.
            mCategoryController.loadData(getActivity(), new CategoryControllerListener());
        }
        mLoadStopped = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(CATEGORY_LIST_TAG, mCategoryList);
        outState.putInt(VIEW_PAGER_INDEX_TAG, mRestoreViewPagerIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), R.string.ga_shop);

        if (mFAB != null) {
            // The FAB is shown only when the cart holds items.
            int count = MenuCountItemHelper.getCount(getContext(), MenuCountItemHelper.ITEMS_IN_CART);
            if (count > 0) {
                mFAB.show();
            } else {
                mFAB.hide();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop all controller
        if (mCategoryController != null) {
            mCategoryController.stop();
            mLoadStopped = true;
        }
        if (mProductController != null) {
            mProductController.stop();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search menu appears only with the search module on; otherwise mSearch stays null.
        if (Modules.getInstance(getActivity()).SHOP_SEARCH()) {
            inflater.inflate(R.menu.shop_search, menu);

            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            mSearch = (SearchView) MenuItemCompat.getActionView(searchItem);
            mSearch.setQueryHint("Zoeken");
            // The host activity's searchable info routes a submitted query through the system
            // search flow.
            mSearch.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            // Start suggesting after three characters.
            AutoCompleteTextView searchText = (AutoCompleteTextView) mSearch.findViewById(R.id.search_src_text);
            // Suggestions appear only once at least three characters are typed.
            searchText.setThreshold(3);

            mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // false leaves a submitted query to the SearchView's default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every text change starts a new search, and the results arrive in
                    // SearchController.
                    searchQuery(newText);
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void searchQuery(String query) {
        mProductController.searchQuery(new SearchController(), query, null);
    }

    /**
     * Adapter over a cursor whose row positions match indexes into the product list, so each row
     * reads its name from the list.
     */
    public class SearchAdapter extends CursorAdapter {
        private TextView text;
        private ArrayList<ProductModel> items;

        public SearchAdapter(Context context, Cursor cursor, final ArrayList<ProductModel> products) {
            super(context, cursor, false);
            items  = products;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Cursor position n maps to product n, because onCompleted adds the rows in list
            // order.
            ProductModel product = items.get(cursor.getPosition());
            text = (TextView) view.findViewById(R.id.la_shop_search_item);
            text.setText(product.name);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.shop_search_item, parent, false);
            text = (TextView) view.findViewById(R.id.la_shop_search_item);

            return view;
        }
    }

    /**
     * A failed search changes nothing, so any earlier suggestions stay in place.
     */
    protected class SearchController implements ProductController.SearchControllerListener {

        @Override
        public void onFailed(String errorString) {

        }

        @Override
        public void onCompleted(final ArrayList<ProductModel> productList, String next) {

            // CursorAdapter needs an "_id" column. The loop index is used as the id, so the id and
            // the position both equal the list index.
            String[] columns = new String[] {"_id", "text"};
            MatrixCursor cursor = new MatrixCursor(columns);

            int i = 0;
            for(ProductModel produto : productList) {
                Object[] temp = new Object[] {i, produto.name};
                cursor.addRow(temp);
                i++;
            }

            // A new adapter and listener are set for each result, so a click reads from the
            // current result list.
            mSearch.setSuggestionsAdapter(new SearchAdapter(getActivity(), cursor, productList));
            mSearch.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // position indexes both the cursor and productList, which hold the same rows
                    // in the same order.
                    ProductModel product = productList.get(position);

                    Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                    intent.putExtra("productId", product.id);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));

                    // Collapses the search view once the detail screen has been started.
                    mSearch.setIconified(true);
                    mSearch.onActionViewCollapsed();

                    return false;
                }
            });

            // Update suggestions
            mSearch.getSuggestionsAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Builds one page per category entry, with count and titles taken from mCategoryList, so
     * notifyDataSetChanged must follow any change to that list.
     */
    protected class ProductFragmentsAdapter extends FragmentStatePagerAdapter {

        public ProductFragmentsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // The overview entry (empty id) put first by the category listener shows the overview.
            if (mCategoryList.get(position).getId().isEmpty()) {
                return LinkingFactory.getFragment(getActivity().getApplicationContext(), CategoryOverviewFragment.class);
            }

            // SHOP_GRID chooses a grid page over a list page; either one is given the category to
            // show.
            if (Modules.getInstance(getActivity()).SHOP_GRID()) {

                CategoryModel category = mCategoryList.get(position);

                fragment = LinkingFactory.getFragment(getActivity().getApplicationContext(), ProductGridFragment.class);
                ProductGridFragment pListFragment = (ProductGridFragment) fragment;
                pListFragment.setCategory(category);

            } else {

                CategoryModel category = mCategoryList.get(position);

                fragment = LinkingFactory.getFragment(getActivity().getApplicationContext(), ProductListFragment.class);
                ProductListFragment pListFragment = (ProductListFragment) fragment;
                pListFragment.setCategory(category);

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mCategoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mCategoryList.get(position).getName();
        }
    }

    protected class CategoryControllerListener implements CategoryController.CategoryControllerListener {

        @Override
        public void onLoadingFailed(String errorString) {
            // The category list stays as it was; onStart reloads only after a stop.
            Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<CategoryModel> categoryList) {

            // Cleared before filling, so a repeated load does not duplicate categories.
            mCategoryList.clear();
            mCategoryList.addAll(categoryList);
            // With the overview module the shop opens on the category overview, as the first page.
            if (Modules.getInstance(getActivity()).SHOP_OVERVIEW()) {
                // Inserting at index 0 shifts every loaded category one place right. For example,
                // a loaded [A, B] becomes [overview, A, B] with three pages.
                mCategoryList.add(0, new CategoryModel("", getString(R.string.la_shop_label), ""));
            }

            // Tells the pager that its count and pages changed before the tabs are rebuilt from
            // it.
            mProductFragmentAdapter.notifyDataSetChanged();

            // Rebuilds the tabs from the page titles of the refreshed adapter.
            mTabLayout.setupWithViewPager(mViewPager);

            // A restored index takes priority over the category requested by the intent.
            if (mRestoreViewPagerIndex != -1) {
                mViewPager.setCurrentItem(mRestoreViewPagerIndex);
            } else if (mCategoryId != null) {

                // Search the categoryKey in the list
                for (int i = 0; i < mCategoryList.size(); i++) {
                    // For example, with [overview, A, B] and the requested id of B, page 2 is
                    // selected. With no match the current page stays and mCategoryId is kept.
                    CategoryModel category = mCategoryList.get(i);

                    if (category.getId().equals(mCategoryId)) {
                        mViewPager.setCurrentItem(i);
                        mCategoryId = null; // Handle once
                        break;
                    }
                }

            }

            // Called after the page selection above, matching the order used in the restore path.
            StylingUtils.updateTabLayoutDefaultTab(getContext(), mTabLayout, mViewPager);
        }
    }

    /**
     * Logs the button press and opens the cart screen.
     */
    protected class onFABClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_shop_fab_cart_button);

            Intent intent = new Intent(getActivity(), CartActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }
    }
}
