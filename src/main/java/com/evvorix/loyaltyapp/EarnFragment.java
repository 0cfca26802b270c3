/*
 * Lets a user type a code and redeem it for points. Input is forced to upper case and capped at 32
 * characters, and submit is enabled only once the text reaches MINIMAL_CODE_LENGTH. submitCode
 * sends a user who is not logged in to registration; otherwise it locks the form, shows progress
 * and passes the code to SavingsAccountController.useCode. The UseCodeListener callbacks hide
 * progress and open EarnFeedbackDialog on success or CustomDialog on failure, and dismissing
 * either dialog calls onCodeChecked to unlock the field. Pausing closes both shared dialogs, and
 * stopping stops the controller.
 */
package com.evvorix.loyaltyapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import org.json.JSONObject;

public class EarnFragment extends BaseFragment implements View.OnClickListener
{
    // Magic numbers
    static final protected int MINIMAL_CODE_LENGTH = 6;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.earn_fragment, container, false);

        mCodeTextInputLayout = (TextInputLayout)view.findViewById(R.id.la_earn_code_text_input_layout);
        mSubmitButton = (Button) view.findViewById(R.id.la_earn_submit_button);
        mProgressBar = (ProgressBar)view.findViewById(R.id.la_earn_progress_bar);
        mProgressBar.setVisibility(View.GONE);

        // A new controller is created with each view; onStop stops it.
        mSavingsAccountController = new SavingsAccountController(getContext());

        // Upper case code input, at most 32 characters
        final EditText codeEditText = mCodeTextInputLayout.getEditText();
        // AllCaps is listed before LengthFilter, so typed or pasted text is upper-cased and then
        // cut to 32 characters.
        codeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(32)});
        codeEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
                // Receives the whole current text, so the button follows the full length: a fifth
                // character keeps it disabled and the sixth enables it.
                checkCodeLength(s);
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
            }
        });

        // Submit on enter or the "done" action
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result;

                final boolean isEnterKey =
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                // Enter arrives as a key event, while the soft keyboard's Done arrives as an
                // action id whose event may be null; both lead to the same check.
                if (isEnterKey || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // A code shorter than the minimum is silently ignored, but the event is still
                    // reported as handled, so the default editor action does not run.
                    if (codeEditText.getText().length() >= MINIMAL_CODE_LENGTH)
                    {
                        submitCode();
                    }
                    result = true;
                }
                else
                {
                    result = false;
                }
                return result;
            }
        });

        mSubmitButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Closes any result or error dialog still open when the fragment pauses; both dialogs are
        // shared instances.
        EarnFeedbackDialog.dismissInstance();
        CustomDialog.dismissInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Guards against onStop running before onCreateView has created the controller.
        if (mSavingsAccountController != null)
        {
            mSavingsAccountController.stop();
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Reports the screen view only when the fragment becomes visible, not when it is hidden.
        if (isVisibleToUser)
        {
            Utils.createGAScreenView(getContext(), R.string.ga_earn);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A progress bar still visible on resume means a submission was pending. The spinner is
        // cleared and the form is unlocked so the screen is not left locked.
        if (mProgressBar.getVisibility() == View.VISIBLE)
        {
            mProgressBar.setVisibility(View.GONE);
            onCodeChecked();
        }

        // Recomputes the button state from the current text, because onCodeChecked always disables
        // it. For example, a retained 8-character code enables submit again.
        checkCodeLength(mCodeTextInputLayout.getEditText().getText().toString());
    }

    // region OnClickListener
    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.la_earn_submit_button:
                submitCode();
                break;
        }
    }
    // endregion

    protected void checkCodeLength(final CharSequence codeText)
    {
        // Enabled at length 6 or more; with the 32-character input cap, submittable codes are 6 to
        // 32 characters long.
        if (codeText.length() >= MINIMAL_CODE_LENGTH)
        {
            mSubmitButton.setEnabled(true);
        }

        else
        {
            mSubmitButton.setEnabled(false);
        }
    }

    /**
     * Called by both the button and the keyboard action. It logs the button press, then either
     * opens registration for a user who is not logged in, leaving the form unchanged, or locks the
     * field and button so the code cannot be sent twice while useCode runs.
     */
    protected void submitCode()
    {
        Utils.hideKeyboard(getActivity(), getView());

        Utils.createGAEventButtonPress(getContext(), R.string.ga_earn_check_code_button);

        // Not logged in: go to registration
        if (!Account.isLoggedIn(getContext()))
        {
            final Intent intent = new Intent(getActivity(), RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }

        else
        {
            mProgressBar.setVisibility(View.VISIBLE);
            mCodeTextInputLayout.setEnabled(false);
            mSubmitButton.setEnabled(false);

            // Check code
            final String code = mCodeTextInputLayout.getEditText().getText().toString();
            mSavingsAccountController.useCode(code, new UseCodeListener());
        }
    }

    private void showErrorDialog(final String error)
    {
        // Callbacks can arrive after the fragment is detached, when getActivity and getResources
        // below would fail.
        if (!isAdded())
        {
            return;
        }

        final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), CustomDialog.getInstance());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
        {
            @Override
            public void onClick()
            {
                // OK closes the dialog and unlocks the field, keeping the entered code so it can
                // be corrected.
                dialog.dismiss();

                onCodeChecked();
            }
        });

        dialog.setMessage(error);
        dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Runs only while the activity is not finishing. It stores the new points balance for the menu
     * count and fills the shared feedback dialog with the server message. From misc it adds an
     * optional extra text under "message" and an image under "imageURL", then shows the dialog.
     */
    protected void onCodeCheckedPositive(final int newBalance, final String message, final JSONObject misc)
    {
        if (!getActivity().isFinishing())
        {
            // Update menu count
            MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.POINTS, newBalance);

            final EarnFeedbackDialog dialog = (EarnFeedbackDialog)LinkingFactory.getDialog(getContext(), EarnFeedbackDialog.getInstance());
            dialog.setOnDismissListener(new EarnFeedbackDialog.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    // Clear the code field
                    if(mCodeTextInputLayout.getEditText() != null)
                    {
                        // Clearing the text fires the TextWatcher, which disables submit before
                        // onCodeChecked unlocks the field.
                        mCodeTextInputLayout.getEditText().setText("");
                    }

                    onCodeChecked();

                    dialog.dismiss();
                }
            });
            dialog.setMessage(message);

            if (misc != null)
            {
                // An absent key returns the null fallback, and empty values are skipped, so
                // nothing is set for that part.
                final String extraMessage = misc.optString("message", null);
                if (!TextUtils.isEmpty(extraMessage))
                {
                    dialog.setExtraMessage(extraMessage);
                }

                final String imageUrl = misc.optString("imageURL", null);
                if (!TextUtils.isEmpty(imageUrl))
                {
                    dialog.setImageUrl(imageUrl);
                }
            }

            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    protected void onCodeCheckedNegative(final String message)
    {
        // A null or empty server message falls back to the generic unknown-error string.
        String errorMessage = TextUtils.isEmpty(message) ?
            getResources().getString(R.string.la_error_an_unknown_error_occured) : message;

        final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), CustomDialog.getInstance());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
        {
            @Override
            public void onClick()
            {
                dialog.dismiss();

                onCodeChecked();
            }
        });

        dialog.setMessage(errorMessage);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Shared end of every outcome. The field is unlocked, but submit stays disabled until the text
     * changes again or the fragment resumes.
     */
    protected void onCodeChecked()
    {
        mCodeTextInputLayout.setEnabled(true);
        mSubmitButton.setEnabled(false);
    }

    protected ProgressBar mProgressBar;
    protected SavingsAccountController mSavingsAccountController;
    protected TextInputLayout mCodeTextInputLayout;
    protected Button mSubmitButton;

    /**
     * Every callback hides the progress bar first. onModuleNotActive also logs the error, and both
     * it and onFailed go through showErrorDialog, which checks attachment itself. onCompleted
     * checks isAdded before choosing the positive or negative path.
     */
    protected class UseCodeListener implements SavingsAccountController.UseCodeListener
    {
        @Override
        public void onModuleNotActive(final String error)
        {
            mProgressBar.setVisibility(View.GONE);

            Log.e(EarnFragment.class.getSimpleName(), error);

            showErrorDialog(error);
        }

        @Override
        public void onFailed(final String errorString)
        {
            mProgressBar.setVisibility(View.GONE);

            showErrorDialog(errorString);
        }

        @Override
        public void onCompleted(final boolean success, final int newBalance, final String message, final JSONObject misc)
        {
            mProgressBar.setVisibility(View.GONE);

            if (isAdded())
            {
                if (success)
                {
                    onCodeCheckedPositive(newBalance, message, misc);
                }

                else
                {
                    onCodeCheckedNegative(message);
                }
            }
        }
    }
}
