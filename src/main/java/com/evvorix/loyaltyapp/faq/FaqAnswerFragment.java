/*
 * Shows a single FAQ answer. The question is rendered from HTML into a plain TextView, and the
 * answer goes through HtmlTextView. The model has to be handed in through setFaqModel before the
 * view is built, because both onCreateView and onResume read it.
 */
package com.evvorix.loyaltyapp.faq;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.lastdlib.MovementCheck;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.Utils;

public class FaqAnswerFragment extends BaseFragment {

    private static final String TAG = "FaqDetailFragment";

    protected View mContentView;
    protected TextView mQuestionText;
    protected HtmlTextView mAnswerText;

    /**
     * Must be set before onCreateView runs; FaqDetailActivity does this before committing the
     * fragment.
     */
    protected FaqModel mFaqModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.faq_answer_fragment, container, false);

        mContentView = view.findViewById(R.id.faq_detail_content_view);
        mQuestionText = (TextView) view.findViewById(R.id.faq_detail_question);
        // Html.fromHtml turns the question's markup into styled text, so tags in the question are
        // not shown literally.
        mQuestionText.setText(Html.fromHtml(mFaqModel.question));
        mQuestionText.setMovementMethod(MovementCheck.getInstance());
        mAnswerText = (HtmlTextView) view.findViewById(R.id.faq_detail_answer);
        mAnswerText.setHtmlFromString(mFaqModel.answer);

        return view;
    }

    public void setFaqModel(FaqModel faqModel) {
        mFaqModel = faqModel;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including returns from the background, and labels the call with
        // the question text through Utils.makeGALabel.
        Utils.createGAScreenView(getActivity(), R.string.ga_customerservices_faq__answer,Utils.makeGALabel(mFaqModel.question));
    }
}
