package com.evvorix.fcframework;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvorix.stdlib.LearnPager;

/**
 * The first-run tutorial. HomeFragment opens it until LearnPager reports the "onboarding" steps as
 * shown (skipped, or completed once); About opens it again on request.
 */
public class OnboardingActivity extends LearnPager
{
    /**
     * The name the shown state is stored under. HomeFragment checks the same name.
     */
    protected static final String ONBOARDING_NAME = "onboarding";

    /**
     * One entry per step, in page order. Each step is the same layout with its own texts.
     */
    protected static final int[] STEP_TITLES = {
            R.string.fc_onboarding_step_1_title,
            R.string.fc_onboarding_step_2_title,
            R.string.fc_onboarding_step_3_title
    };
    protected static final int[] STEP_TEXTS = {
            R.string.fc_onboarding_step_1_text,
            R.string.fc_onboarding_step_2_text,
            R.string.fc_onboarding_step_3_text
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setup needs the pager and adapter that LearnPager.onCreate creates, so it must come
        // after super.onCreate. Every call to setup inflates a new view, so the same layout gives
        // separate pages.
        int[] steps = new int[STEP_TITLES.length];
        for (int i = 0; i < steps.length; i++)
        {
            steps[i] = R.layout.fc_onboarding_step;
        }
        setup(ONBOARDING_NAME, steps);

        for (int i = 0; i < mViewList.size(); i++)
        {
            View step = mViewList.get(i);
            ((TextView) step.findViewById(R.id.fc_onboarding_step_title)).setText(STEP_TITLES[i]);
            ((TextView) step.findViewById(R.id.fc_onboarding_step_text)).setText(STEP_TEXTS[i]);
        }
    }
}
