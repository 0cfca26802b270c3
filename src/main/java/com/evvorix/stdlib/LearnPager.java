package com.evvorix.stdlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Activity that pages through inflated step layouts. Subclasses call setup after onCreate;
 * progress is kept in preferences named by the learn name.
 */
@SuppressWarnings("UnusedDeclaration")
public class LearnPager extends BaseActivity
{
    protected final static String TAG = LearnPager.class.getName();

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_NOT_SET, STATE_SKIPPED, STATE_COMPLETED})
    public @interface State {}

    /**
     * State values
     */
    protected static final int STATE_NOT_SET = 1;
    protected static final int STATE_SKIPPED = 2;
    protected static final int STATE_COMPLETED = 3;

    /**
     * Preference names
     */
    protected static String PREF_PREFIX = "LEARN_%s";
    protected static String PREF_STATE = "state";
    protected static String PREF_NR_RUNS = "nr_runs";

    /**
     * View pager
     */
    protected ParallaxViewPager mViewPager;

    /**
     * Layout list
     */
    protected ArrayList<View> mViewList = new ArrayList<View>();

    /**
     * Page adaptor
     */
    protected LearnStepAdapter mPagerAdapter;

    /**
     * Skip button
     */
    protected Button mSkipButton;

    /**
     * Next button
     */
    protected Button mNextButton;

    /**
     * Page indicator
     */
    protected CirclePageIndicator mCirclePageIndicator;

    /**
     * Name to store learn setting under
     */
    protected String mName;

    /**
     * Invoked to setup the activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_pager);

        // Cache references to operating elements
        mViewPager = (ParallaxViewPager)findViewById(R.id.std_learn_pager);
        mSkipButton = (Button)findViewById(R.id.std_learn_skip_button);
        mNextButton = (Button)findViewById(R.id.std_learn_next_button);
        mCirclePageIndicator = (CirclePageIndicator)findViewById(R.id.std_learn_indicator);

        // Initialize members
        mViewList = new ArrayList<View>();
        mPagerAdapter = new LearnStepAdapter();
        // Both the pager and the indicator get this same listener, so it must exist before either
        // is bound below.
        mPageChangedListener = new PageChangedListener();

        // Bind adaptors, listeners, etc
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangedListener);
        mCirclePageIndicator.setViewPager(mViewPager);
        mCirclePageIndicator.setOnPageChangeListener(mPageChangedListener);
        mSkipButton.setOnClickListener(new SkipClickListener());
        mNextButton.setOnClickListener(new NextClickListener());
    }

    /**
     * Goes back one page, or leaves when on the first page
     */
    @Override
    public void onBackPressed()
    {
        // On the first page, back leaves the activity. On later pages it scrolls one page back.
        if(mViewPager.getCurrentItem() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Setup with name and steps
     *
     * @param name non-null name of learn steps
     * @param resourceIds resource IDs for steps
     */
    public void setup(String name, int ... resourceIds)
    {
        // Views are appended and never cleared, so a second call adds its steps after the first
        // ones. This needs onCreate to have run, because the adapter is created there.
        mName = name;
        for(int resourceId : resourceIds)
        {
            // With a null parent, the step is added to the pager later by the adapter, and the
            // root's own layout params are not applied.
            View view = getLayoutInflater().inflate(resourceId, null, false);
            mViewList.add(view);
        }
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Setup with an array of resource IDs
     *
     * @param name name of learn steps
     * @param resources array of resource IDs for the steps
     */
    public void setup(String name, TypedArray resources)
    {
        mName = name;
        for(int i=0; i<resources.length(); ++i)
        {
            // The caller keeps ownership of the TypedArray, which is not recycled here.
            View view = getLayoutInflater().inflate(resources.getResourceId(i, -1), null, false);
            mViewList.add(view);
        }
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Forward background resource to the view pager
     *
     * @param resourceId
     */
    public void setParallaxBackgroundResource(int resourceId)
    {
        mViewPager.setBackgroundResource(resourceId);
    }

    /**
     * Listener for next / complete button
     */
    protected class NextClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // On the last page the steps count as completed, which bumps the run count, and the
            // activity closes. With no steps, size() - 1 is -1, so this branch is never taken.
            if(mViewPager.getCurrentItem() == mViewList.size() - 1)
            {
                updateShown(STATE_COMPLETED, LearnPager.this, mName);
                finish();
            }
            else
            {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
            }
        }
    }

    /**
     * Listener for skip button
     */
    protected class SkipClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            skipFirstRun();
        }
    }

    /**
     * Updates the buttons depending on whether the last page is reached
     */
    protected class PageChangedListener extends ViewPager.SimpleOnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // While scrolling, position is the page at the left edge. The label turns to
            // "complete" only once the last page has settled, and turns back as soon as a drag
            // back begins.
            if(position == mViewList.size() - 1)
            {
                mNextButton.setText(getResources().getString(R.string.std_learn_complete_button));
                mSkipButton.setVisibility(View.GONE);
            }
            else
            {
                mNextButton.setText(getResources().getString(R.string.std_learn_next_button));
                mSkipButton.setVisibility(View.VISIBLE);
            }
        }
    }
    protected PageChangedListener mPageChangedListener;

    /**
     * Default dispatch for skip. Subclasses might want to provide a listener for this event.
     *
     * By default, marks the learn steps as skipped and closes the activity.
     */
    protected void skipFirstRun()
    {
        // Skipping records the state only and leaves the run count as it was.
        updateShown(STATE_SKIPPED, LearnPager.this, mName);
        finish();
    }

    /**
     * Updates the status of shown
     *
     * @param state next state
     * @param context activity context
     * @param name name of learn
     */
    protected static void updateShown(@State int state, Context context, String name)
    {
        // Each learn name has its own preference file. For example, "intro" gives "LEARN_intro"
        // and a null name gives "LEARN_null". Every edit below is a separate synchronous commit.
        int nrRuns;
        String prefName = String.format(PREF_PREFIX, name);
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        switch(state)
        {
            // A reset sets the run count to 0 as well as the state.
            case STATE_NOT_SET:
                // Reset
                preferences.edit().putInt(PREF_NR_RUNS, 0).commit();
                break;

            case STATE_COMPLETED:
                // Increment
                nrRuns = preferences.getInt(PREF_NR_RUNS, 0);
                // The pre-increment stores the new count, so 2 completed runs become 3. Skipping
                // never changes the count.
                preferences.edit().putInt(PREF_NR_RUNS, ++nrRuns).commit();
                break;
        }

        // The state is written in every case, after any count change.
        preferences.edit().putInt(PREF_STATE, state).commit();
    }

    /**
     * Resets the shown state
     *
     * @param context
     * @param name
     */
    public static void resetShown(Context context, String name)
    {
        updateShown(STATE_NOT_SET, context, name);
    }

    /**
     * Checks if shown
     *
     * Other than first run, checks against minimum runs set.
     *
     * @param context
     * @param name
     * @param minimumRuns
     */
    public static boolean isShown(Context context, String name, int minimumRuns)
    {
        // A true result means the steps need not be shown again.
        boolean isShown = false;

        String prefName = String.format(PREF_PREFIX, name);
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // When nothing is stored yet, the state is treated as not set.
        int state = preferences.getInt(PREF_STATE, STATE_NOT_SET);

        switch(state)
        {
            case STATE_SKIPPED:
                // We don't show again for skip
                isShown = true;
                break;

            case STATE_COMPLETED:
                // For completed, check for minimum runs
                int nrRunsCompleted = preferences.getInt(PREF_NR_RUNS, 0);
                // Take minimumRuns 2 with one completed run: this returns false, so the steps show
                // again.
                if(nrRunsCompleted >= minimumRuns)
                {
                    isShown = true;
                }
                break;

            case STATE_NOT_SET:
                break;

            // Unknown
            default:
                // An unknown stored value is logged and treated as not shown.
                Log.e(TAG, "unknown state: "+state);
                break;
        }

        return isShown;
    }

    /**
     * Holds a list of views as steps
     */
    private class LearnStepAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return mViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            View view = mViewList.get(position);
            // The same View instance is reused for a page. It must be removed in destroyItem
            // before it can be added again, because a view has only one parent.
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view)
        {
            container.removeView((View)view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            // The key object returned by instantiateItem is the page view itself.
            return view == o;
        }
    }
}
