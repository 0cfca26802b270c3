/*
 * Adds a full-screen image button to the platform media controller and forwards its clicks to an
 * optional listener. The button is built in setAnchorView after the superclass has attached to the
 * anchor, and it gets a freshly generated id on every call. onClick compares the clicked view's id
 * with the stored one and forwards only when a listener has been set.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Extend MediaController with a full screen button
 */
public class MediaController extends android.widget.MediaController implements View.OnClickListener
{
    /**
     * Interface to dispatch events to an ExtendedMediaPlayerControl instance
     */
    public interface ExtendedMediaPlayerControl
    {
        /**
         * Invoked from onClick when the full-screen button is tapped.
         */
        public void onFullScreenPressed();
    }

    // ID of full screen button
    private int mFullScreenButtonId;

    // Dispatches events to
    private ExtendedMediaPlayerControl mExtendedMediaPlayerControl;

    public MediaController(Context context)
    {
        super(context);
    }

    public MediaController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Sets the extended control to dispatch events to
     *
     * @param extendedMediaPlayerControl
     */
    public void setExtendedMediaPlayerControl(ExtendedMediaPlayerControl extendedMediaPlayerControl)
    {
        mExtendedMediaPlayerControl = extendedMediaPlayerControl;
    }

    /**
     * Add button
     *
     * @param anchorView
     */
    @Override
    public void setAnchorView(View anchorView)
    {
        super.setAnchorView(anchorView);

        // Stored so onClick can tell this button apart; each call replaces the previous id.
        mFullScreenButtonId = Utils.generateViewId();
        ImageView fullscreen = new ImageView(getContext());
        fullscreen.setId(mFullScreenButtonId);
        fullscreen.setImageResource(R.drawable.ic_media_fullscreen_stretch);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the button to the top right corner of the controller's frame.
        frameParams.gravity = Gravity.TOP | Gravity.RIGHT;

        addView(fullscreen, frameParams);
        fullscreen.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Clicks before a listener is set are ignored rather than dereferencing null.
        if(view.getId() == mFullScreenButtonId && mExtendedMediaPlayerControl != null)
        {
            mExtendedMediaPlayerControl.onFullScreenPressed();
        }
    }
}
