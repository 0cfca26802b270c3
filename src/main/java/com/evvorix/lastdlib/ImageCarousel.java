/*
 * Shows image URLs as swipeable ViewPager pages that advance automatically and wrap back to the
 * first page. init inflates the layout, attaches an ImageAdapter that builds one network image
 * view per URL, swaps in a slower scroller through reflection, and wires up the circle indicator
 * if the layout has one. One Handler schedules CarouselRunnable: attaching to the window posts it
 * at once, detaching cancels it, and setImageList and every page scroll cancel it and post it
 * again after AUTO_ROTATE_DELAY. The runnable does not post itself again, so continued rotation
 * depends on CarouselChangedHandler, which only setCirclePageIndicator installs.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.volley.RequestManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Basic image carousel using view pager
 *
 * Set mUseTopCropImageView to use ImageViewTopCrop items instead of image_carousel_item.
 * Define image_carousel_page_indicator in the layout in order to make use of the circle indicator.
 */
public class ImageCarousel extends LinearLayout {
    private static final String TAG = "ImageCarousel";
    protected ViewPager mCarousel;
    protected CirclePageIndicator mCirclePageIndicator;
    protected onImageClickListener mImageClickListener;
    protected ImageAdapter mImageAdapter;
    /**
     * Set when a rotation has been posted through one of the paths that post it; cleared when that
     * post is cancelled.
     */
    protected boolean isRunning;
    protected boolean mHideIndicator = true;
    protected boolean mUseTopCropImageView = false;
    /**
     * Read by init, which runs from the constructor, so a subclass changing it must do so in an
     * overridden init before calling super.init().
     */
    @LayoutRes
    protected int mImageCarouselLayout = R.layout.image_carousel;
    protected List<String> mImageUrls = new ArrayList<>();
    private CarouselRunnable mCarouselRunnable;
    private static final int AUTO_ROTATE_DELAY = 5 * 1000;
    private Handler mCarouselHandler;

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        init();
    }

    public void setImageClickListener(onImageClickListener imageClickListener) {
        mImageClickListener = imageClickListener;
    }

    protected void init() {
        // attachToRoot true makes the inflated views direct children of this LinearLayout, so
        // findViewById below can locate them.
        LayoutInflater.from(getContext()).inflate(mImageCarouselLayout, this, true);
        mCarousel = (ViewPager) findViewById(R.id.image_carousel_view_pager);
        mImageAdapter = new ImageAdapter();
        mCarousel.setAdapter(mImageAdapter);
        mCarouselHandler = new Handler();

        // Set custom scroller and change duration
        Field mScroller;
        // Reflection writes ViewPager's private mScroller field. If the field is absent or
        // inaccessible, the exception is logged and the default scroll speed stays.
        try {
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ScrollerCustomDuration scroller = new ScrollerCustomDuration(getContext());
            mScroller.set(mCarousel, scroller);
        } catch (NoSuchFieldException e) {
            Log.d(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.d(TAG, e.getMessage());
        }

        // The indicator is optional; without it no page-change listener is installed.
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.image_carousel_page_indicator);
        if (indicator != null) {
            setCirclePageIndicator(indicator);
        }
    }

    public void setCirclePageIndicator(CirclePageIndicator indicator) {
        mCirclePageIndicator = indicator;
        mCirclePageIndicator.setViewPager(mCarousel);
        // The indicator forwards page changes to this listener, which restarts the rotation timer.
        mCirclePageIndicator.setOnPageChangeListener(new CarouselChangedHandler());
        // Disable swiping of parents while touching the carousel
        mCarousel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll
                // on touch of child view
                  mCarousel.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new runnable is made on every attach; detaching cancels whichever instance is current.
        mCarouselRunnable = new CarouselRunnable();
        if (!isRunning) {
            mCarouselHandler.post(mCarouselRunnable);
            isRunning = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops a pending rotation from running after the view has left the
        // window.
        mCarouselHandler.removeCallbacks(mCarouselRunnable);
        isRunning = false;
        super.onDetachedFromWindow();
    }

    public List<String> getImageUrls() {
        return mImageUrls;
    }

    /**
     * The given list itself is stored, not a copy. The pending rotation is cancelled and posted
     * again, so the first automatic move comes 5 seconds after the new images arrive.
     */
    public void setImageList(List<String> imageUrls) {
        mCarouselHandler.removeCallbacks(mCarouselRunnable);
        isRunning = false;

        mImageUrls = imageUrls;
        mImageAdapter.notifyDataSetChanged();
        if (!isRunning) {
            mCarouselHandler.postDelayed(mCarouselRunnable, AUTO_ROTATE_DELAY);
            isRunning = true;
        }

        // GONE frees the indicator's space. INVISIBLE, used for zero or one image, keeps its space
        // so the layout does not jump.
        if (mHideIndicator) {
            mCirclePageIndicator.setVisibility(GONE);
        } else if (mImageUrls.size() < 2) {
            mCirclePageIndicator.setVisibility(View.INVISIBLE);
        } else {
            mCirclePageIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void setViewPagerFillColor(int color) {
        mCirclePageIndicator.setFillColor(color);
    }

    /**
     * Passing false only clears the flag; the indicator becomes visible again on the next
     * setImageList.
     */
    public void hideIndicator(boolean hide) {
        mHideIndicator = hide;
        if (mHideIndicator) {
            mCirclePageIndicator.setVisibility(GONE);
        }
    }

    /**
     * Listener called when clicking an item
     */
    public interface onImageClickListener {
        void onClick(int position);
    }

    protected class ImageAdapter extends PagerAdapter {

        /**
         * Reporting POSITION_NONE makes ViewPager destroy and rebuild every page on
         * notifyDataSetChanged, so a replaced URL list shows new images.
         */
        @Override
        public int getItemPosition(Object object) {
            //This is necessary so the loop restarts when you reach the last element
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mImageUrls.size();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Setting the same layout params again requests a new layout of the indicator, so its
            // dots follow the new page count.
            mCirclePageIndicator.setLayoutParams(mCirclePageIndicator.getLayoutParams());
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageView;
            // Top-crop pages fill the width and crop at the bottom; the other pages use the
            // image_carousel_item layout.
            if (mUseTopCropImageView) {
                ImageViewTopCrop topCropImageView = (ImageViewTopCrop)
                        View.inflate(getContext(), R.layout.image_carousel_top_crop_item, null);
                topCropImageView.setImageUrl(mImageUrls.get(position), RequestManager.getImageLoader(getContext()));

                imageView = topCropImageView;
            } else {
                NetworkImageView networkImageView = (NetworkImageView)
                        View.inflate(getContext(), R.layout.image_carousel_item, null);
                networkImageView.setImageUrl(mImageUrls.get(position), RequestManager.getImageLoader(getContext()));

                imageView = networkImageView;
            }
            // The final position captured here is the page index that the click listener receives.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImageClickListener != null) {
                        mImageClickListener.onClick(position);
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its view, so the match is by identity.
            return view == object;
        }
    }

    protected class CarouselRunnable implements Runnable {
        @Override
        public void run() {
            if (mImageUrls.size() == 0) {
                // avoid a division by zero
                return;
            }
            // The modulo wraps the index: with 3 images on item 2, the next item is 3 % 3 = 0.
            int nextItem = (mCarousel.getCurrentItem() + 1);
            mCarousel.setCurrentItem(nextItem % mImageUrls.size());
        }
    }

    protected class CarouselChangedHandler extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Every scroll callback cancels and posts again, including those caused by the
            // runnable's own setCurrentItem. The next rotation therefore comes 5 seconds after the
            // last movement.
            mCarouselHandler.removeCallbacks(mCarouselRunnable);
            isRunning = false;
            if (!isRunning) {
                mCarouselHandler.postDelayed(mCarouselRunnable, AUTO_ROTATE_DELAY);
                isRunning = true;
            }
        }
    }

    public class ScrollerCustomDuration extends Scroller {

        private static final float SCROLL_FACTOR = 3.0f;

        public ScrollerCustomDuration(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Increase scroll duration by current scroll factor
            super.startScroll(startX, startY, dx, dy, (int) (duration * SCROLL_FACTOR));
        }
    }

}
