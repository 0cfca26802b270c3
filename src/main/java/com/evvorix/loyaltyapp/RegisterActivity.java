/*
 * Runs a two-tab register screen whose pages are a login form and an account-creation form,
 * switched by a ViewPager linked to a TabLayout. onCreate fills the descriptor list before
 * building the adapter, because the adapter reads each page's count, title and fragment class from
 * that list. The adapter records each instantiated fragment's tag by position, so
 * notifyFacebookSignUp can later find the live create-account fragment through the
 * FragmentManager. Activity results are forwarded to every attached fragment. Up navigation either
 * builds a new task with a back stack or navigates up within the current one.
 */
package com.evvorix.loyaltyapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    /**
     * Page indices; they must match the insertion order in initFragmentDescriptors, where the
     * login page is added first (0) and create-account second (1).
     */
    protected static final int LOGIN = 0;
    protected static final int SIGN_UP = 1;

    /**
     * Boolean intent extra; when true the activity opens on the sign-up page instead of the
     * default login page.
     */
    public static final String SHOW_SIGNUP_TAG = "showSignUp";

    private ArrayList<FragmentDescriptor> mFragmentDescriptorList;
    protected PagerAdapter mPagerAdapter;
    protected ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        // set up action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        actionBar.setTitle(getString(R.string.la_register_activity_label));

        // Must run before the adapter is created, since getCount and getItem read
        // mFragmentDescriptorList and would hit a null list otherwise.
        initFragmentDescriptors();

        // set up view pager used for page switching
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.la_register_view_pager);
        mViewPager.setAdapter(mPagerAdapter);

        // set up tabs
        TabLayout tabLayout = (TabLayout) findViewById(R.id.la_register_tab_layout);
        tabLayout.setupWithViewPager(mViewPager);

        boolean showSignUp = getIntent().getBooleanExtra(SHOW_SIGNUP_TAG, false);
        if (showSignUp) {
            setPage(SIGN_UP);
        }

        StylingUtils.updateTabLayoutDefaultTab(this, tabLayout, mViewPager);
    }

    /**
     * The list order fixes the pager positions, and each page gets its own empty Bundle so
     * arguments are never shared between fragments.
     */
    protected void initFragmentDescriptors() {
        mFragmentDescriptorList = new ArrayList<FragmentDescriptor>();
        Bundle args;

        args = new Bundle();
        mFragmentDescriptorList.add(new FragmentDescriptor(LoginFragment.class, args, getString(R.string.la_register_login_page_title)));

        args = new Bundle();
        mFragmentDescriptorList.add(new FragmentDescriptor(CreateAccountFragment.class, args, getString(R.string.la_register_create_account_page_title)));
    }

    /**
     * Any value other than LOGIN or SIGN_UP falls back to the login page; for example, setPage(5)
     * shows page 0.
     */
    public void setPage(int page) {
        switch (page) {
            case LOGIN:
                mViewPager.setCurrentItem(LOGIN);
                break;
            case SIGN_UP:
                mViewPager.setCurrentItem(SIGN_UP);
                break;
            default:
                mViewPager.setCurrentItem(LOGIN);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // delegate this to fragments
        List<Fragment> fragmentsList = getSupportFragmentManager().getFragments();
        // The FragmentManager's list can be null and can hold null slots, so both are checked
        // before forwarding.
        if (fragmentsList != null) {
            for (Fragment fragment : fragmentsList) {
                if (fragment != null) {
                    // Every attached fragment receives every result, whichever fragment started
                    // the request, so each one must filter by requestCode itself.
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                // Other items go to the base class, and its return value is reported unchanged.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Scans all pages and, for each one whose live fragment is a CreateAccountFragment, switches
     * to the sign-up page and passes along the JSON object. A page that was never instantiated has
     * no tag recorded in the adapter, so its lookup cannot match and nothing is delivered.
     */
    protected void notifyFacebookSignUp(JSONObject object) {
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment fragment = mPagerAdapter.getFragment(i);
            if (fragment instanceof CreateAccountFragment) {
                CreateAccountFragment createAccount = (CreateAccountFragment) fragment;
                // set sign up form page visible
                setPage(SIGN_UP);
                // call notify function on create account fragment
                createAccount.notifyFacebookSignUp(object);
            }
        }
    }

    /**
     * Holds the recipe for one pager page: the fragment class to build, its arguments and its tab
     * title.
     */
    private static class FragmentDescriptor {
        private Class<? extends BaseFragment> mClass;
        private Bundle mArgs;
        private CharSequence mPageTitle;

        public FragmentDescriptor(Class<? extends BaseFragment> fragmentClass,
                                  Bundle args, CharSequence pageTitle) {
            mClass = fragmentClass;
            mArgs = args;
            mPageTitle = pageTitle;
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, while
     * fragments restored by the FragmentManager come back through instantiateItem. For that reason
     * tags are recorded in instantiateItem rather than in getItem.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        protected FragmentManager mFragmentManager;
        protected HashMap<Integer, String> mFragmentTagList;

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            // setup fragmentTagList
            mFragmentTagList = new HashMap<Integer, String>(2);
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            FragmentDescriptor descriptor = mFragmentDescriptorList.get(position);
            // A fresh fragment is created through LinkingFactory, and the descriptor's arguments
            // are attached before it is handed to the pager.
            Fragment fragment = LinkingFactory.getFragment(getApplicationContext(), descriptor.mClass);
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
            Fragment createdFragment = (Fragment) super.instantiateItem(container,
                    position);
            // save the appropriate reference depending on position
            mFragmentTagList.put(position, createdFragment.getTag());
            return createdFragment;
        }

        /**
         * Returns the fragment currently registered under the recorded tag for that position.
         */
        public Fragment getFragment(int position) {
            return mFragmentManager.findFragmentByTag(mFragmentTagList.get(position));
        }
    }
}
