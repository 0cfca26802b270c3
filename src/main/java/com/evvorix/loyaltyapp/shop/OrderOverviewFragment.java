/*
 * Shows the user's shop orders as list pages in a ViewPager with tabs. A module flag picks the
 * pages: one untitled "all" page, or a vouchers tab and a products tab. Each page is an
 * OrderOverviewListFragment that receives its tag under the "type" argument. The descriptor list
 * must be built before the adapter is attached, because the adapter reads it. While this fragment
 * is resumed, a back handler registered with HomeActivity steps back one page, and on the first
 * page it hands the press to the activity.
 */
package com.evvorix.loyaltyapp.shop;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

import java.util.ArrayList;

public class OrderOverviewFragment extends BaseFragment {

    /**
     * These tag values are passed to each list page under the "type" bundle key.
     */
    protected static String ALL_TAG = "all";
    protected static String VOUCHER_TAG = "vouchers";
    protected static String PRODUCT_TAG = "products";

    protected TabLayout mTabLayout;
    protected ViewPager mViewPager;

    protected PagerAdapter mPagerAdapter;

    /**
     * One entry per page; the list index equals the pager position.
     */
    private ArrayList<FragmentDescriptor> mFragmentDescriptorList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_order_overview_fragment, container, false);

        // This must come before the adapter is set, because getCount and getItem read
        // mFragmentDescriptorList.
        initFragmentDescriptors();

        // The child fragment manager makes this fragment the owner of the pages.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) view.findViewById(R.id.la_shop_order_overview_viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout = (TabLayout) view.findViewById(R.id.la_shop_order_overview_tab_layout);
        mTabLayout.setupWithViewPager(mViewPager);
        // The tabs stay linked to the pager but are hidden when only one page exists.
        if (!Modules.getInstance(getContext()).SHOP_ORDER_OVERVIEW_CATEGORIES()) { // single page so no tablayout
            mTabLayout.setVisibility(View.GONE);
        }
        StylingUtils.updateTabLayoutDefaultTab(getContext(), mTabLayout, mViewPager);

        return view;
    }

    protected void initFragmentDescriptors() {
        mFragmentDescriptorList = new ArrayList<>();
        if (!Modules.getInstance(getContext()).SHOP_ORDER_OVERVIEW_CATEGORIES()) {
            Bundle bundle = new Bundle();
            bundle.putString("type", ALL_TAG);
            // The title is empty because the tab layout is hidden in single-page mode.
            mFragmentDescriptorList.add(new FragmentDescriptor(com.evvorix.loyaltyapp.shop.OrderOverviewListFragment.class, bundle, ""));
        } else {
            Bundle bundle0 = new Bundle();
            bundle0.putString("type", VOUCHER_TAG);
            mFragmentDescriptorList.add(new FragmentDescriptor(com.evvorix.loyaltyapp.shop.OrderOverviewListFragment.class, bundle0, getString(R.string.la_shop_order_overview_vouchers)));
            Bundle bundle1 = new Bundle();
            bundle1.putString("type", PRODUCT_TAG);
            mFragmentDescriptorList.add(new FragmentDescriptor(com.evvorix.loyaltyapp.shop.OrderOverviewListFragment.class, bundle1, getString(R.string.la_shop_order_overview_products)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adding the listener here and removing it in onPause keeps it registered only while this
        // fragment is resumed.
        addOnBackPressedListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        removeOnBackPressedListener();
    }

    protected void addOnBackPressedListener() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof HomeActivity) {
            ((HomeActivity) activity).setOnBackPressedListener(new OnBackPressedListener());
        }
    }

    protected void removeOnBackPressedListener() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof HomeActivity) {
            ((HomeActivity) activity).removeOnBackPressedListener();
        }
    }

    protected class OnBackPressedListener implements HomeActivity.OnBackPressedListener {

        @Override
        public void onBackPressed() {
            // For example, back on the products tab (position 1) moves to vouchers (0), and a
            // second back leaves the screen. The listener is removed first, so it is detached
            // before the activity handles that press.
            if (mViewPager.getCurrentItem() == 0) {
                removeOnBackPressedListener();
                getActivity().onBackPressed();
            } else {
                int item = mViewPager.getCurrentItem() - 1;
                mViewPager.setCurrentItem(item, true);
            }
        }
    }

    /**
     * Holds what the adapter needs to build one page on demand: its class, arguments and tab
     * title.
     */
    private static class FragmentDescriptor {

        private Class<? extends BaseFragment> mClass;
        private Bundle mArgs;
        private CharSequence mPageTitle;

        public FragmentDescriptor(Class<? extends BaseFragment> classClass, Bundle args, CharSequence pageTitle) {
            super();
            mClass = classClass;
            mArgs = args;
            mPageTitle = pageTitle;
        }
    }

    /**
     * FragmentPagerAdapter keeps created pages in the fragment manager and calls getItem only for
     * a position that has no page yet.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            FragmentDescriptor descriptor = mFragmentDescriptorList.get(position);
            // The instance comes from LinkingFactory for the descriptor's class, and its arguments
            // are set before the pager adds it.
            Fragment fragment = LinkingFactory.getFragment(getActivity(), descriptor.mClass);
            fragment.setArguments(descriptor.mArgs);
            return fragment;
        }

        @Override
        public int getCount() {
            // This is 1 in single-page mode and 2 with categories.
            return mFragmentDescriptorList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentDescriptorList.get(position).mPageTitle;
        }
    }
}
