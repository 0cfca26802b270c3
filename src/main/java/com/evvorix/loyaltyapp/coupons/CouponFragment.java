/*
 * Hosts a two-tab pager of coupon lists, one for all coupons and one for favorites, and owns the
 * map of loaded coupons keyed by id that the child pages read. On resume it shows a progress bar.
 * For a logged-in user it first fetches favorite ids through CouponController before showContent
 * builds the tabs; logged-out users get the tabs immediately. Child pages report changes back
 * through addCoupons, removeCoupon and notifyFavoritesUpdated. These refresh the favorites tab
 * title and call notifyFavoriteListChanged on every child page the pager has instantiated.
 * mSelectedTabPosition carries the selected tab across pauses and recreation.
 */
package com.evvorix.loyaltyapp.coupons;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CouponFragment extends BaseFragment {
    private static final String TAG = CouponFragment.class.getSimpleName();

    /**
     * The same key is used for the launching Intent extra and for the saved-state bundle entry.
     */
    public static final String SELECTED_TAB_POSITION_TAG = "SelectedTabPositionTag";
    /**
     * This index matches the favorites descriptor, which initFragmentDescriptors adds second.
     */
    public static final int SELECTED_TAB_FAVORITES = 1;

    protected ViewPager mViewPager;
    protected PagerAdapter mPagerAdapter;
    protected TabLayout mTabLayout;

    protected CouponController mCouponController;

    /**
     * Coupons are stored by id, so a later coupon with the same id replaces the earlier one.
     * getFavoriteCoupons looks up stored favorite ids here.
     */
    protected HashMap<String, CouponModel> mCouponList;

    protected ViewGroup mContentLayout;
    protected ProgressBar mProgressBar;

    /**
     * -1 means no tab was requested, which leaves the pager on its first page.
     */
    protected int mSelectedTabPosition;

    /**
     * This list gives the pager adapter its count, titles and page classes. It stays empty until
     * showContent fills it.
     */
    private ArrayList<FragmentDescriptor> mFragmentDescriptorList;

    public CouponFragment() {
        mCouponList = new HashMap<String, CouponModel>();
        mSelectedTabPosition = -1;

        mFragmentDescriptorList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coupon_fragment, container, false);

        // The order matters: the Intent extra is read first and a saved bundle then overrides it.
        // After recreation, the tab the user left wins over the launch request.
        if (getActivity().getIntent().hasExtra(SELECTED_TAB_POSITION_TAG)) {
            mSelectedTabPosition = getActivity().getIntent().getIntExtra(SELECTED_TAB_POSITION_TAG, -1);
        }

        if (savedInstanceState != null) {
            mSelectedTabPosition = savedInstanceState.getInt(SELECTED_TAB_POSITION_TAG, -1);
        }

        // Zero elevation removes the action bar's shadow on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0f);
        }

        mPagerAdapter = new PagerAdapter(getChildFragmentManager());

        mContentLayout = (ViewGroup) view.findViewById(R.id.la_coupon_content_layout);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_coupon_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);

        mViewPager = (ViewPager) view.findViewById(R.id.la_coupon_view_pager);
        mTabLayout = (TabLayout) view.findViewById(R.id.la_coupon_tab_layout);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SELECTED_TAB_POSITION_TAG, mSelectedTabPosition);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Recording the tab here lets showContent return to it on the next resume.
        mSelectedTabPosition = mTabLayout.getSelectedTabPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The content stays hidden until showContent runs. If the fetch fails it remains hidden;
        // only the progress bar is cleared and the error is shown as a toast.
        mContentLayout.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        if (Account.isLoggedIn(getContext())) {
            // A new controller is made on each logged-in resume. onStop stops the one most
            // recently created.
            mCouponController = new CouponController(getContext());
            mCouponController.getFavouriteCoupons(new CouponController.GetFavouriteListener() {
                @Override
                public void onFailed(String errorString) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted(ArrayList<String> couponIdList) {
                    showContent();
                }
            });
        } else {
            showContent();
        }
    }

    protected void showContent() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mContentLayout.setVisibility(View.VISIBLE);

        // The descriptors are rebuilt before the adapter is attached, because getCount, getItem
        // and getPageTitle read them. The favorites title starts with 0 and is corrected by
        // updateFavoriteTabCount.
        initFragmentDescriptors();

        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // The tab layout rebuilds its tabs from the page titles on this notify, so the styling and
        // the count below come after it.
        mPagerAdapter.notifyDataSetChanged();

        StylingUtils.updateTabLayoutDefaultTab(getContext(), mTabLayout, mViewPager);

        updateFavoriteTabCount();

        // The stored tab is applied last, once the pages and tabs exist.
        if (mSelectedTabPosition != -1) {
            mViewPager.setCurrentItem(mSelectedTabPosition);
        }
    }

    public void addCoupons(ArrayList<CouponModel> coupons) {
        boolean newFavCouponAdded = false;
        // newFavCouponAdded ends up true if any incoming coupon id is among the stored favorite
        // ids. For example, favorites [a, c] and incoming [b, c] set it through c. Child pages are
        // then told with null instead of a single coupon.
        ArrayList<String> favoriteCouponIdList = CouponController.getFavorites(getContext());

        for (CouponModel coupon : coupons) { // new coupon list
            mCouponList.put(coupon.id, coupon);

            for (String favoriteCouponId : favoriteCouponIdList) {
                if (coupon.id.equals(favoriteCouponId)) {
                    newFavCouponAdded = true;
                }
            }
        }

        if (newFavCouponAdded) {
            notifyChildFragments(null);
        }
    }

    public void removeCoupon(CouponModel coupon) {
        // Unknown ids are ignored, so nothing is refreshed for them.
        if (mCouponList.containsKey(coupon.id)) {
            mCouponList.remove(coupon.id);
            updateFavoriteTabCount();
            notifyChildFragments(coupon);
        }
    }

    public void notifyFavoritesUpdated(CouponModel coupon) {
        updateFavoriteTabCount();
        notifyChildFragments(coupon);
    }

    protected void notifyChildFragments(CouponModel coupon) {
        Fragment fragment;
        // getFragment looks a page up by the tag recorded in instantiateItem. The instanceof check
        // skips any position where no fragment is found.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            fragment = mPagerAdapter.getFragment(i);
            if (fragment instanceof CouponListBaseFragment) {
                CouponListBaseFragment couponListBaseFragment = (CouponListBaseFragment) fragment;
                couponListBaseFragment.notifyFavoriteListChanged(coupon);
            }
        }
    }

    public ArrayList<CouponModel> getFavoriteCoupons() {
        // The result follows the stored favorite ids and drops ids with no loaded coupon, then
        // sorts by id ignoring case. For example, favorites [B2, a1, x9] with only a1 and B2
        // loaded give [a1, B2].
        ArrayList<String> favoriteCouponIdList = CouponController.getFavorites(getContext());

        ArrayList<CouponModel> favoriteCoupons = new ArrayList<>();

        CouponModel couponModel;
        for (String couponId : favoriteCouponIdList) {
            couponModel = mCouponList.get(couponId);
            if (couponModel != null) {
                favoriteCoupons.add(couponModel);
            }
        }

        Collections.sort(favoriteCoupons, new CouponComparator());

        return favoriteCoupons;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The controller stays null if no logged-in resume has happened yet.
        if (mCouponController != null) {
            mCouponController.stop();
        }
    }

    protected void initFragmentDescriptors() {
        mFragmentDescriptorList.clear();

        mFragmentDescriptorList.add(
                new CouponFragment.FragmentDescriptor(
                        CouponListFragment.class,
                        null,
                        getResources().getString(R.string.la_coupon_tab_coupons)
                )
        );

        mFragmentDescriptorList.add(
                new CouponFragment.FragmentDescriptor(
                        CouponFavoriteListFragment.class,
                        null,
                        getResources().getString(R.string.la_coupon_tab_favorite, 0)
                )
        );
    }

    protected void updateFavoriteTabCount() {
        // Before showContent runs there are no tabs, so this does nothing. For example, with 3
        // stored favorites, tab 1 reads the favorite title formatted with 3.
        if (mTabLayout.getTabCount() == 2) { // both coupon tabs are shown
            TabLayout.Tab tab = mTabLayout.getTabAt(1);

            int nrFavorites = CouponController.getFavorites(getContext()).size();

            tab.setText(getResources().getString(R.string.la_coupon_tab_favorite, nrFavorites));
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        protected HashMap<Integer, String> mFragmentTagList;
        protected FragmentManager mFragmentManager;

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            // Tags recorded per position in instantiateItem let getFragment find the pages this
            // adapter created or the manager restored.
            mFragmentTagList = new HashMap<>(2);
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is created through LinkingFactory for the descriptor's class, with the
            // descriptor's arguments, which are null for both tabs here.
            FragmentDescriptor descriptor = mFragmentDescriptorList.get(position);

            Fragment fragment = LinkingFactory.getFragment(
                    getActivity().getApplicationContext(),
                    descriptor.mClass
            );

            fragment.setArguments(descriptor.mArgs);

            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentDescriptorList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentDescriptorList.get(position).mPageTitle;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment restored by the FragmentManager rather than a new one
            // from getItem. Recording its tag either way keeps getFragment accurate.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

            mFragmentTagList.put(position, createdFragment.getTag());

            return createdFragment;
        }

        public Fragment getFragment(int position) {
            return mFragmentManager.findFragmentByTag(mFragmentTagList.get(position));
        }
    }

    protected static class FragmentDescriptor {
        private Class<? extends CouponListBaseFragment>
                mClass;
        private Bundle mArgs;
        private CharSequence mPageTitle;


        public FragmentDescriptor(Class<? extends CouponListBaseFragment> classClass,
                                  Bundle args, CharSequence pageTitle) {
            super();

            mClass = classClass;
            mArgs = args;
            mPageTitle = pageTitle;
        }
    }

    public static class CouponComparator implements Comparator<CouponModel> {
        @Override
        public int compare(CouponModel object1, CouponModel object2) {
            // Ids are compared ignoring case, so "a1" sorts before "B2".
            return object1.id.compareToIgnoreCase(object2.id);
        }
    }
}
