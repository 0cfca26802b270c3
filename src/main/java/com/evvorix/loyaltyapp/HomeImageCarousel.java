/*
 * Sets up the library image carousel for the home screen: before the base init runs, it selects
 * the home carousel layout and turns on top-cropped images.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.util.AttributeSet;

import com.evvorix.lastdlib.ImageCarousel;

public class HomeImageCarousel extends ImageCarousel
{
    public HomeImageCarousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void init()
    {
        mImageCarouselLayout = R.layout.image_carousel_home;
        mUseTopCropImageView = true;
        super.init();
    }
}
