package com.evvorix.lastdlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Layout whose children are pages, the first child being page 0. Only the current page is shown.
 * Dragging the current page to the left turns it like a sheet of paper and reveals the next page
 * beneath; letting go past half the width, or a tap, turns to the next page and tells the
 * {@link OnPageTurnedListener}. A shorter drag lets the page fall back. The last page cannot be
 * turned, and nothing turns while turning is disabled.
 */
public class PageTurnLayout extends FrameLayout {

    public interface OnPageTurnedListener {
        /**
         * Called after the user turned a page.
         *
         * @param newPage the page now shown
         */
        void onPageTurned(int newPage);
    }

    private OnPageTurnedListener mOnPageTurnedListener;
    private int mCurrentPage = 0;
    private boolean mTurningEnabled = true;

    /**
     * Touch state: where the finger went down, and whether it moved far enough to be a drag.
     */
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private final int mTouchSlop;

    public PageTurnLayout(Context context) {
        this(context, null);
    }

    public PageTurnLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageTurnLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Earlier pages lie on top of later ones, see getChildDrawingOrder.
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showPage(mCurrentPage);
    }

    public void setOnPageTurnedListener(OnPageTurnedListener listener) {
        mOnPageTurnedListener = listener;
    }

    /**
     * Shows the given page without telling the listener.
     */
    public void setCurrentPage(int page) {
        mCurrentPage = page;
        showPage(page);
    }

    public void enableTurning() {
        mTurningEnabled = true;
    }

    public void disableTurning() {
        mTurningEnabled = false;
        // A drag in progress falls back.
        if (mDragging) {
            mDragging = false;
            showPage(mCurrentPage);
        }
    }

    private boolean canTurn() {
        return mTurningEnabled && mCurrentPage < getChildCount() - 1;
    }

    /**
     * Draws the children in reverse, so page 0 lies on top and each page covers the ones after it.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return childCount - 1 - i;
    }

    /**
     * Shows only the given page and undoes any turn (translation and rotation) of the pages.
     */
    private void showPage(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(0);
            child.setRotationY(0);
            child.setVisibility(i == page ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Moves the current page by the drag distance (only to the left) and shows the next page
     * beneath it. The page swings about its left edge as it goes, like a turning sheet.
     */
    private void dragPage(float distance) {
        View current = getChildAt(mCurrentPage);
        View next = getChildAt(mCurrentPage + 1);
        if (current == null || next == null) {
            return;
        }

        float offset = Math.min(0, distance);
        next.setVisibility(View.VISIBLE);
        current.setPivotX(0);
        current.setPivotY(current.getHeight() / 2f);
        current.setTranslationX(offset);
        current.setRotationY(getWidth() == 0 ? 0 : 30f * offset / getWidth());
    }

    private void turnPage() {
        setCurrentPage(mCurrentPage + 1);
        if (mOnPageTurnedListener != null) {
            mOnPageTurnedListener.onPageTurned(mCurrentPage);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canTurn()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A horizontal move past the touch slop is taken over from the pages' own views.
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mDragging = true;
                    requestParentDisallowInterceptTouchEvent();
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canTurn()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop) {
                    mDragging = true;
                    requestParentDisallowInterceptTouchEvent();
                }
                if (mDragging) {
                    dragPage(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // A tap turns the page at once.
                    turnPage();
                } else if (mDownX - event.getX() > getWidth() / 2f) {
                    mDragging = false;
                    turnPage();
                } else {
                    mDragging = false;
                    showPage(mCurrentPage);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                showPage(mCurrentPage);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Keeps a scrolling parent, such as a ScrollView, from taking the drag over.
     */
    private void requestParentDisallowInterceptTouchEvent() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
