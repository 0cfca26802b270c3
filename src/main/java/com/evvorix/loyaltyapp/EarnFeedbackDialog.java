/*
 * Shows one feedback dialog with an optional message, an optional HTML extra message and an
 * optional network image, closed by its OK button or by the Home, Back or App Switch keys. A
 * single shared instance comes from getInstance, and other screens can close it through
 * dismissInstance. Each setter stores its value and calls init, which pushes stored values into
 * whichever views already exist. Because onCreateView calls init again after looking up the views,
 * values set before the dialog is shown still appear. After the base dismissal runs, the optional
 * OnDismissListener is notified.
 */
package com.evvorix.loyaltyapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.volley.RequestManager;

public class EarnFeedbackDialog extends DialogFragment
{
    /**
     * Lazily creates the shared instance with a double check, so concurrent callers end up with
     * one object. The instance is never cleared, so every later call returns the same object, with
     * the message, image URL and listener stored from earlier use.
     */
    static public EarnFeedbackDialog getInstance()
    {
        if (mInstance == null)
        {
            synchronized (EarnFeedbackDialog.class)
            {
                if (mInstance == null)
                {
                    mInstance = new EarnFeedbackDialog();
                }
            }
        }

        return mInstance;
    }

    /**
     * Does nothing if getInstance was never called; otherwise dismisses the shared instance, as
     * the earn screen does when it pauses.
     */
    static public void dismissInstance()
    {
        if (mInstance != null)
        {
            mInstance.dismiss();
        }
    }

    public EarnFeedbackDialog()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.earn_feedback_dialog, container);

        // No title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mMessageTextView = (TextView)view.findViewById(R.id.la_earn_feedback_dialog_message);
        mExtraHtmlMessageView = (HtmlTextView)view.findViewById(R.id.la_earn_feedback_dialog_extra_message);
        mImageView = (NetworkImageView)view.findViewById(R.id.la_earn_feedback_dialog_image);
        mOkButton = (Button)view.findViewById(R.id.la_earn_feedback_dialog_ok_button);

        // The listener closes the dialog on Home, Back and App Switch and swallows every other
        // key.
        getDialog().setOnKeyListener(new DialogKeyListner());

        // Applies any message, extra message or image URL stored by setters that ran while these
        // views did not exist yet.
        init();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A fresh click listener is attached on each resume and replaces the previous one.
        mOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The listener is optional; with none set, only the base dismissal runs.
        if (mOnDismissListener != null)
        {
            mOnDismissListener.onDismiss();
        }
    }

    public interface OnDismissListener
    {
        void onDismiss();
    }

    public void setOnDismissListener(final OnDismissListener onDismissListener)
    {
        mOnDismissListener = onDismissListener;
    }

    public void setMessage(final String message)
    {
        mMessage = message;

        init();
    }

    public void setExtraMessage(final String extraMessage)
    {
        mExtraMessage = extraMessage;

        init();
    }

    public void setImageUrl(final String imageUrl)
    {
        mImageUrl = imageUrl;

        init();
    }

    /**
     * Each part is shown only when it has content and is set to GONE otherwise, so absent parts
     * take no space. A view that is still null is skipped, and its stored value waits for the init
     * call in onCreateView.
     */
    protected void init()
    {
        if (mMessageTextView != null)
        {
            if (!TextUtils.isEmpty(mMessage))
            {
                mMessageTextView.setText(mMessage);
                mMessageTextView.setVisibility(View.VISIBLE);

                // Allow multiple lines for the message.
                mMessageTextView.setSingleLine(false);
            }
            else
            {
                mMessageTextView.setVisibility(View.GONE);
            }
        }

        if (mExtraHtmlMessageView != null)
        {
            // The literal text "null" is treated like an empty value, so the word is hidden
            // instead of being displayed.
            if (!TextUtils.isEmpty(mExtraMessage) && (!mExtraMessage.equals("null")))
            {
                mExtraHtmlMessageView.setHtmlFromString(mExtraMessage);
                mExtraHtmlMessageView.setVisibility(View.VISIBLE);
            }
            else
            {
                mExtraHtmlMessageView.setVisibility(View.GONE);
            }
        }

        if (mImageView != null)
        {
            if (!TextUtils.isEmpty(mImageUrl))
            {
                // The image is fetched through the shared Volley image loader from RequestManager,
                // which needs a context here.
                mImageView.setImageUrl(mImageUrl, RequestManager.getImageLoader(getContext()));
                mImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                mImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // For a retained dialog, clearing the dismiss message keeps view teardown, such as on a
        // configuration change, from dismissing the dialog that outlives the view.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Set once by getInstance and never reset.
     */
    private static EarnFeedbackDialog mInstance;

    protected EarnFeedbackDialog.OnDismissListener mOnDismissListener;
    protected TextView mMessageTextView;
    protected HtmlTextView mExtraHtmlMessageView;
    protected NetworkImageView mImageView;
    protected Button mOkButton;

    /**
     * Stored content that init applies whenever the views become available.
     */
    protected String mMessage;
    protected String mExtraMessage;
    protected String mImageUrl;

    public class DialogKeyListner implements DialogInterface.OnKeyListener
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Only these three keys close the dialog; the listener returns true for every key, so
            // other keys have no effect.
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_APP_SWITCH:
                    getDialog().dismiss();
                    break;
            }

            // Consume every key event
            return true;
        }
    }
}
