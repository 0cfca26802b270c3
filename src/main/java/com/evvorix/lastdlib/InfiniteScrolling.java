/*
 * A ListView scroll listener that asks for more items when the user scrolls down to the end of the
 * list. It passes each scroll callback on to an optional InfiniteScrollingListener and tracks
 * scroll direction from the first visible position. When the last rows come into view while the
 * user is dragging or flinging downward, it adds a spinner footer and calls onLastItemReached.
 * mLoading blocks further triggers until the caller calls stopLoadingAnimation, which clears the
 * flag and removes the footer.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Wrapper class for AbsListView.OnScrollListener
 *
 * Extends OnScrollListener to include InfiniteScrollingListener and
 * to show a loading animation at the end of the list
 *
 */
public class InfiniteScrolling implements AbsListView.OnScrollListener {

    protected View mFooterView;
    protected Context mContext;
    protected ListView mListView;
    InfiniteScrollingListener mInfiniteScrollingListener;
    private int mScrollState;
    /**
     * With 0, the trigger fires only once the last row is visible; a larger value fires that many
     * rows earlier.
     */
    private int mThreshold = 0;
    private Boolean mLoading = false;
    private Boolean mIsScrollingUp = false;
    private int mLastFirstVisibleItem = 0;

    public InfiniteScrolling(ListView listView, Context context) {
        mListView = listView;
        mContext = context;

        // Add progress bar to list
        RelativeLayout layout = new RelativeLayout(mContext);
        layout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.addView(progressBar);
        mFooterView = layout;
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (mInfiniteScrollingListener != null) {
            mInfiniteScrollingListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Check for scrolling up or down
        int currentFirstVisibleItem = mListView.getFirstVisiblePosition();
        // Equal positions keep the previous direction, so small scrolls within one row do not flip
        // it.
        if (currentFirstVisibleItem > mLastFirstVisibleItem) {
            mIsScrollingUp = false;
        } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
            mIsScrollingUp = true;
        }
        mLastFirstVisibleItem = currentFirstVisibleItem;

        // Check if we reached the end of the list (within threshold) while scrolling down
        if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + mThreshold) && !mLoading && (mScrollState != 0) && !mIsScrollingUp) {
            mLoading = true;
            // mLoading is set even when no listener exists, but the footer is added only when a
            // listener will be told to load.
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
     * Detaches the footer and the listener but leaves mLoading unchanged.
     */
    public void removeInfiniteScrolling() {
        mListView.removeFooterView(mFooterView);
        mInfiniteScrollingListener = null;
    }

    public interface InfiniteScrollingListener {

        public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt);

        public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3);

        public void onLastItemReached();
    }
}
