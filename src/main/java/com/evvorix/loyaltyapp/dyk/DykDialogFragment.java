/*
 * Shows one Dyk item in a dialog anchored to the bottom of the screen, with an optional feedback
 * title and message above it. The dialog's style comes from a theme attribute. Its height is the
 * screen height less the action bar and a 40dp tab strip; onCreateDialog works it out and onStart
 * applies it again. Callers pass data through the setters before the dialog is shown, onCreateView
 * fills the views from those fields, and the fields survive recreation through the saved state
 * bundle.
 */
package com.evvorix.loyaltyapp.dyk;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

public class DykDialogFragment extends DialogFragment {

    protected View mFeedbackView;
    protected TextView mFeedbackTitleTextView;
    protected TextView mFeedbackMessageTextView;
    protected NetworkImageView mImageView;
    protected TextView mTitleTextView;
    protected TextView mDescriptionTextView;

    protected DykModel mDyk;
    private String mFeedbackTitle;
    private String mFeedbackMessage;
    /**
     * Computed in onCreateDialog and not saved, because onCreateDialog runs again for a rebuilt
     * dialog and recomputes it.
     */
    private int mDialogHeight;

    /**
     * Both setters must run before the view is created, because loadData reads the fields only
     * once, in onCreateView. The values are kept in the saved state for a rebuilt dialog.
     */
    public void setDyk(DykModel dyk) {
        mDyk = dyk;
    }

    public void setFeedback(String title, String message) {
        mFeedbackTitle = title;
        mFeedbackMessage = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog rebuilt after a rotation or a process restore gets back what the setters gave.
        if (savedInstanceState != null) {
            mFeedbackTitle = savedInstanceState.getString("feedbackTitle");
            mFeedbackMessage = savedInstanceState.getString("feedbackMessage");
            if (savedInstanceState.getBoolean("hasDyk")) {
                mDyk = new DykModel();
                mDyk.id = savedInstanceState.getString("dykId");
                mDyk.title = savedInstanceState.getString("dykTitle");
                mDyk.description = savedInstanceState.getString("dykDescription");
                mDyk.imageUrl = savedInstanceState.getString("dykImageUrl");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("feedbackTitle", mFeedbackTitle);
        outState.putString("feedbackMessage", mFeedbackMessage);
        // The flag lets onCreate tell a missing model apart from a model whose fields are all
        // null. The key names here must match the ones read back in onCreate.
        outState.putBoolean("hasDyk", mDyk != null);
        if (mDyk != null) {
            outState.putString("dykId", mDyk.id);
            outState.putString("dykTitle", mDyk.title);
            outState.putString("dykDescription", mDyk.description);
            outState.putString("dykImageUrl", mDyk.imageUrl);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Index 0 of the result is la_dyk_dialog_style, per AttrHelper; the array is recycled
        // before the dialog is made.
        TypedArray attributes  = getActivity().obtainStyledAttributes(AttrHelper.ATTRS);
        int styleId = attributes.getResourceId(AttrHelper.la_dyk_dialog_style, 0);
        attributes.recycle();

        Dialog dialog;
        // A resource id of 0 means the theme sets no style, so the default dialog theme is used.
        if(styleId != 0) {
            dialog = new Dialog(getActivity(), styleId);
        } else {
            dialog = new Dialog(getActivity());
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int toolbarHeight = (int) getResources().getDimension(R.dimen.action_bar_height);
        int tabHeight = Utils.dpToPixels(getActivity(), 40.0f);
        // Example: a 1920 px screen with a 168 px action bar, and 40dp at 3 px per dp (120 px),
        // gives 1920 - 168 - 120 = 1632 px.
        int calculateHeight = screenHeight - toolbarHeight - tabHeight;

        dialog.setCancelable(true);
        mDialogHeight = calculateHeight;
        // Full width at the computed height, pinned to the bottom edge, which leaves a band the
        // height of the action bar plus 40dp uncovered above it.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, calculateHeight);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The height from onCreateDialog is set again on every start, using the stored value
            // instead of measuring the screen anew.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, mDialogHeight);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dyk_fragment, container, false);
        mFeedbackView = view.findViewById(R.id.la_dyk_feedback_view);
        mFeedbackTitleTextView = (TextView) view.findViewById(R.id.la_dyk_feedback_title);
        mFeedbackMessageTextView = (TextView) view.findViewById(R.id.la_dyk_feedback_message);
        mImageView = (NetworkImageView) view.findViewById(R.id.la_dyk_image);
        mTitleTextView = (TextView) view.findViewById(R.id.la_dyk_title);
        mDescriptionTextView = (TextView) view.findViewById(R.id.la_dyk_description);
        // Runs on every view creation, so a rebuilt dialog shows the fields restored in onCreate.
        loadData();
        return view;
    }

    protected void loadData() {
        setFeedback();
        if (mDyk != null) {
            // The image is fetched through the shared image loader from RequestManager.
            mImageView.setImageUrl(mDyk.imageUrl, RequestManager.getImageLoader(getActivity()));
            mTitleTextView.setText(mDyk.title);
            mDescriptionTextView.setText(mDyk.description);
        }
    }

    protected void setFeedback() {
        // Hidden first and shown only when both title and message are set, so one without the
        // other shows no feedback.
        mFeedbackView.setVisibility(View.GONE);
        if (mFeedbackTitle != null && mFeedbackMessage != null) {
            mFeedbackView.setVisibility(View.VISIBLE);
            mFeedbackTitleTextView.setText(mFeedbackTitle);
            mFeedbackMessageTextView.setText(mFeedbackMessage);
        }
    }

    /**
     * Pairs the attribute array with each attribute's index in it, since obtainStyledAttributes
     * returns the values in array order.
     */
    static class AttrHelper {
        static final int[] ATTRS = new int[]{
                R.attr.la_dyk_dialog_style
        };
        static final int la_dyk_dialog_style = 0;
    }
}
