/*
 * A fragment-hosted dialog with an optional title, a message and up to three buttons. Callers fill
 * it through the setters and then show it. onCreateDialog builds a bare Dialog from themed style
 * and background attributes. onCreateView inflates the layout, applies the stored text, hides the
 * cancel and neutral buttons when they have no title, and routes each click to its optional
 * listener. A click does not dismiss the dialog by itself, so listeners call dismiss when it
 * should close.
 */
package com.evvorix.loyaltyapp;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends DialogFragment {
    protected String mTitle;
    protected String mMessage;
    protected String mOkButtonTitle;
    protected String mCancelButtonTitle;
    protected String mNeutralButtonTitle;
    protected OnOkClickListener mOkClickListener;
    protected OnCancelClickListener mCancelClickListener;
    protected OnNeutralClickListener mNeutralClickListener;
    /**
     * Defaults to false, so back presses and outside touches do not close the dialog unless
     * setCancelable(true) is called.
     */
    protected boolean mCancelable = false;
    private static CustomDialog mInstance;

    /**
     * Returns one lazily created instance shared across callers; the double check lets later calls
     * skip the lock once the instance exists.
     */
    public static CustomDialog getInstance() {
        if (mInstance == null) {
            synchronized (EarnFeedbackDialog.class) {
                if (mInstance == null) {
                    mInstance = new CustomDialog();
                }
            }
        }
        return mInstance;
    }

    /**
     * Does nothing if getInstance has never been called.
     */
    public static void dismissInstance() {
        if (mInstance != null) {
            mInstance.dismiss();
        }
    }

    /**
     * Interface called when the OK button is clicked
     */
    public interface OnOkClickListener {

        public void onClick();
    }

    /**
     * Sets the listener for the OK button
     */
    public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
        mOkClickListener = onOkClickListener;
    }

    /**
     * Interface called when the Cancel button is clicked
     */
    public interface OnCancelClickListener {

        public void onClick();
    }

    /**
     * Sets the listener for the Cancel button
     */
    public void setOnCancelClickListener(OnCancelClickListener onCancelClickListener) {
        mCancelClickListener = onCancelClickListener;
    }

    /**
     * Interface called when the Neutral button is clicked
     */
    public interface OnNeutralClickListener {

        public abstract void onClick();
    }

    /**
     * Sets the listener for the Neutral button
     */
    public void setOnNeutralClickListener(OnNeutralClickListener onNeutralClickListener) {
        mNeutralClickListener = onNeutralClickListener;
    }

    static class AttrHelper {
        static final int dialog_style = 0;
        static final int dialog_background_resource = 1;
        /**
         * The two index constants above must match the positions in this array, because the
         * TypedArray returns values in the order the attributes are listed.
         */
        static final int[] ATTRS = new int[] {
                R.attr.la_dialog_style,
                R.attr.la_dialog_background_resource
        };
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TypedArray attrValues = getActivity().obtainStyledAttributes(AttrHelper.ATTRS);
        // getResourceId returns 0 when the theme leaves the attribute unset, which selects the
        // platform's default dialog theme below.
        int style = attrValues.getResourceId(AttrHelper.dialog_style, 0);
        int backgroundResourceId = attrValues.getResourceId(
                AttrHelper.dialog_background_resource, 0);
        attrValues.recycle();
        Dialog dialog;
        if (style != 0) {
            dialog = new Dialog(getActivity(), style);
        }
        else {
            dialog = new Dialog(getActivity());
        }
        if (backgroundResourceId != 0) {
            dialog.getWindow().setBackgroundDrawableResource(backgroundResourceId);
        }
        // The title bar is removed because the layout supplies its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reapplies the stored flag, which may have been set before the dialog existed.
        setCancelable(mCancelable);
        return dialog;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Keeping the field in step lets the next onCreateDialog reapply the same value.
        mCancelable = cancelable;
    }

    /**
     * The text setters only store values, which reach the screen when onCreateView runs. Changes
     * made after the view exists are not shown.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setOkButton(String okButtonTitle) {
        mOkButtonTitle = okButtonTitle;
    }

    public void setCancelButton(String cancelButtonTitle) {
        mCancelButtonTitle = cancelButtonTitle;
    }

    public void setNeutralButton(String neutralButtonTitle) {
        mNeutralButtonTitle = neutralButtonTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_dialog, container, false);
        Button okButton = (Button) view.findViewById(R.id.la_custom_dialog_positive_button);
        Button cancelButton = (Button) view.findViewById(R.id.la_custom_dialog_negative_button);
        Button neutralButton = (Button) view.findViewById(R.id.la_custom_dialog_neutral_button);
        // A null or empty cancel title hides that button; the OK button always stays visible.
        if (mCancelButtonTitle == null || mCancelButtonTitle.length() <= 0) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
        if (mNeutralButtonTitle == null || mNeutralButtonTitle.length() <= 0) {
            neutralButton.setVisibility(View.GONE);
        } else {
            neutralButton.setVisibility(View.VISIBLE);
        }
        // A null OK title keeps whatever text the layout provides.
        if (mOkButtonTitle != null) {
            okButton.setText(mOkButtonTitle);
        }
        if (mCancelButtonTitle != null) {
            cancelButton.setText(mCancelButtonTitle);
        }
        if (mNeutralButtonTitle != null) {
            neutralButton.setText(mNeutralButtonTitle);
        }
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOkClickListener != null) {
                    mOkClickListener.onClick();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick();
                }
            }
        });
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mNeutralClickListener != null) {
                    mNeutralClickListener.onClick();
                }
            }
        });
        TextView titleView = (TextView) view.findViewById(R.id.la_custom_dialog_title);
        // A null title hides the title view entirely, while an empty string leaves it visible but
        // blank.
        if (mTitle != null) {
            titleView.setText(mTitle);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        TextView messageView = (TextView) view.findViewById(R.id.la_custom_dialog_message);
        // The message is set unconditionally, so a null message shows an empty text view.
        messageView.setText(mMessage);
        return view;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog's teardown from
        // sending a dismiss when only the view is being destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
