/*
 * Scroll listener that asks for more list data when a ListView is scrolled down near its end, and
 * shows a spinner footer while that load is pending. onScroll forwards each event to the
 * registered listener and tracks scroll direction from the first visible position. Once the
 * remaining rows fall within the threshold while the list moves downward, it sets a loading flag,
 * adds the footer and calls onLastItemReached. The caller must call stopLoadingAnimation when the
 * load finishes, or no further request is made.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class InfiniteScrolling implements AbsListView.OnScrollListener {
    /**
     * Number of rows from the end at which loading starts; 0 means only once the last row is
     * visible.
     */
    private int mThreshold = 0;
    private boolean mLoading = false;
    private boolean mIsScrollingUp = false;
    private int mLastFirstVisibleItem = 0;
    private int mScrollState;
    private boolean mDisabled = false;

    protected View mFooterView;
    protected ListView mListView;
    protected Context mContext;

    private InfiniteScrollingListener mInfiniteScrollingListener;

    public InfiniteScrolling(ListView listView, Context context) {
        mListView = listView;
        mContext = context;

        RelativeLayout layout = new RelativeLayout(mContext);
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        layout.addView(progressBar);

        // The spinner layout is built once and reused; it is attached to the list only while a
        // load is pending.
        mFooterView = layout;

        View v = new View(context);
        mListView.addFooterView(v);
    }

    public void setInfiniteScrollingListener(InfiniteScrollingListener eventListener) {
        mInfiniteScrollingListener = eventListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;

        if (mInfiniteScrollingListener != null) {
            mInfiniteScrollingListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        if (mInfiniteScrollingListener != null) {
            mInfiniteScrollingListener.onScroll(view, first, visible, total);
        }

        int currentFirstVisibleItem = mListView.getFirstVisiblePosition();

        // Equal positions leave the direction unchanged, so events with no change of row keep the
        // last known direction.
        if (currentFirstVisibleItem > mLastFirstVisibleItem) {
            mIsScrollingUp = false;
        } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
            mIsScrollingUp = true;
        }

        mLastFirstVisibleItem = currentFirstVisibleItem;

        // With total 50, visible 10 and threshold 0, this fires when first reaches 40 and the last
        // row is on screen. The idle check skips calls that arrive while the list is not
        // scrolling, and mLoading blocks repeats until stopLoadingAnimation.
        if (!mDisabled && total - visible <= mThreshold + first && !mLoading && (mScrollState != SCROLL_STATE_IDLE) && !mIsScrollingUp) {
            mLoading = true;

            // Without a listener the flag is still set, so further loads stay blocked until
            // stopLoadingAnimation.
            if (mInfiniteScrollingListener != null) {
                mListView.addFooterView(mFooterView);
                mInfiniteScrollingListener.onLastItemReached();
            }
        }
    }

    public void stopLoadingAnimation() {
        mLoading = false;
        mListView.removeFooterView(mFooterView);
    }

    /**
     * Disabling also removes a visible spinner but leaves mLoading as it was.
     */
    public void disableInfiniteScrolling(boolean value) {
        mDisabled = value;

        if (mDisabled) {
            mListView.removeFooterView(mFooterView);
        }
    }

    /**
     * Clears the listener, so later onScroll calls neither forward events nor show the spinner.
     */
    public void removeInfiniteScrolling(){
        mListView.removeFooterView(mFooterView);
        mInfiniteScrollingListener = null;
    }

    public interface InfiniteScrollingListener {
        public void onLastItemReached();
        public void onScrollStateChanged(AbsListView view, int scrollState);
        public void onScroll(AbsListView view, int first, int visible, int total);
    }
}
