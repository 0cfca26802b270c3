/*
 * Lets the user delete the account, with an optional reason. onCreateView wires the radio group
 * and buttons and asks SXAuth for the server's delete reasons. The server reasons go in front of a
 * local custom reason with id 0, and setDeleteReasons turns the list into radio buttons whose ids
 * are the reason ids. Pressing delete maps the checked button back to its reason, sends it to
 * deleteAccount and locks the content until DeleteResponseListener shows an error dialog or logs
 * out and returns home. onStop and onStart pause and resume the SXAuth requests through the
 * mStopped flag.
 */
package com.evvorix.loyaltyapp.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evvorix.lastdlib.DeleteAccountReason;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class AccountDeleteFragment extends BaseFragment {
    protected ProgressBar mProgressBar;
    protected LinearLayout mContentView, mDeleteReasonView;
    protected RadioGroup mDeleteReasonRadioGroup;
    protected EditText mDeleteReasonCustomEditText;
    protected Button mDeleteButton, mCancelButton;

    protected SXAuth mSXAuth;
    protected ArrayList<DeleteAccountReason> mDeleteReasonList;

    /**
     * Set only in onStop, and only when mSXAuth exists; tells onStart that requests were cut off.
     */
    private boolean mStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.account_delete_fragment, container, false);

        mProgressBar = (ProgressBar)fragmentView.findViewById(R.id.la_account_delete_progressbar);
        mContentView = (LinearLayout)fragmentView.findViewById(R.id.la_account_delete_contentview);
        mDeleteReasonView = (LinearLayout)fragmentView.findViewById(R.id.la_account_delete_reason_view);
        mDeleteReasonRadioGroup = (RadioGroup)fragmentView.findViewById(R.id.la_account_delete_reason_radiogroup);
        mDeleteReasonCustomEditText = (EditText)fragmentView.findViewById(R.id.la_account_delete_reason_custom);
        mDeleteButton = (Button)fragmentView.findViewById(R.id.la_account_delete_delete_button);
        mCancelButton = (Button)fragmentView.findViewById(R.id.la_account_delete_cancel_button);

        mDeleteReasonRadioGroup.setOnCheckedChangeListener(new OnDeleteReasonCheckChangedListener());
        mDeleteButton.setOnClickListener(new OnDeleteClickListener());
        mCancelButton.setOnClickListener(new OnCancelClickListener());

        // Hidden at start; the reasons load shows no spinner, and only a pending delete does.
        mProgressBar.setVisibility(View.GONE);

        mSXAuth = new SXAuth(getActivity());
        mSXAuth.getDeleteReasons(new DeleteReasonListener());

        // Id 0 is the custom reason entered by the user
        mDeleteReasonList = new ArrayList<DeleteAccountReason>();
        // The custom reason stays last because server reasons are later inserted at index 0; for
        // example, server ids 3 and 5 give the order 3, 5, 0.
        DeleteAccountReason reason = new DeleteAccountReason();
        reason.id = 0;
        reason.description = this.getResources().getString(R.string.la_account_delete_reason_different_reason);
        mDeleteReasonList.add(reason);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // What onStop cut off starts again: the reasons load, and input for a delete that got no
        // answer.
        if (mStopped) {
            mStopped = false;
            // Zero radio buttons means neither reasons callback ran, since both add at least the
            // custom reason.
            if (mDeleteReasonRadioGroup.getChildCount() == 0) {
                mSXAuth.getDeleteReasons(new DeleteReasonListener());
            }
            // A visible spinner here means a delete was sent; the answer is not requested again,
            // and the form is only unlocked.
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Utils.disableUserInteraction(mContentView, false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops SXAuth requests on every onStop; onStart starts them again.
        if (mSXAuth != null){
            mSXAuth.stop();
            mStopped = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.createGAScreenView(getActivity() , R.string.ga_account_delete);
    }

    /**
     * Appends one radio button per list entry and uses the reason id as the view id, so the
     * checked id maps straight back to a reason. It adds rather than replaces, so it runs once per
     * successful or failed load.
     */
    protected void setDeleteReasons() {
        for (DeleteAccountReason deleteReason : mDeleteReasonList){
            RadioButton radioButton = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.account_delete_reason_item, mDeleteReasonView, false);
            radioButton.setText(deleteReason.description);
            radioButton.setId(deleteReason.id);
            mDeleteReasonRadioGroup.addView(radioButton);
        }
    }

    protected class DeleteReasonListener implements SXAuth.SXAuthDeleteReasonsResponse{

        @Override
        public void onFailed(String failedMessage) {
            // On failure only the custom reason is offered, and the message is shown as a toast.
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);

            Toast.makeText(getContext(), failedMessage, Toast.LENGTH_SHORT).show();
            setDeleteReasons();
        }

        @Override
        public void onCompleted(ArrayList<DeleteAccountReason> deleteReasonList) {
            // Server reasons go before the custom one; their ids must differ from 0 and from each
            // other, or the checked id would match the wrong reason.
            mDeleteReasonList.addAll(0, deleteReasonList);
            setDeleteReasons();
        }
    }

    protected class DeleteResponseListener implements SXAuth.SXAuthDeleteAccountResponse{

        @Override
        public void onFailed(String failedMessage) {
            // Unlocks the form so the user can try again, and shows the server message in an
            // alert.
            mProgressBar.setVisibility(View.INVISIBLE);
            Utils.disableUserInteraction(mContentView, false);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.setMessage(failedMessage);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            Utils.disableUserInteraction(mContentView, false);
            // The account is gone on the server, so local data is cleared with Account.logout
            // before the user confirms.
            Account.logout(getActivity());

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    // On OK, the home screen opens on its start item as a fresh task stack that
                    // replaces the back stack, and this activity is finished.
                    Intent openFragmentIntent = LinkingFactory.getIntent(getActivity(), new Intent(getActivity(), HomeActivity.class));
                    openFragmentIntent.putExtra("fragmentId", "menu_item_start");

                    TaskStackBuilder.create(getActivity())
                            .addNextIntent(openFragmentIntent)
                            .startActivities();

                    getActivity().finish();
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_account_delete_confirm_title));
            dialog.setMessage(getResources().getString(R.string.la_account_delete_confirm_message));
            dialog.setOkButton(getResources().getString(R.string.la_account_delete_confirm_ok_button));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    protected class OnCancelClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Cancel only logs the press and closes the screen; nothing is sent.
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_delete_cancel_button);

            getActivity().finish();
        }
    }

    protected class OnDeleteClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // The spinner and the locked content stay until DeleteResponseListener answers.
            mProgressBar.setVisibility(View.VISIBLE);
            Utils.disableUserInteraction(mContentView, true);

            Utils.createGAEventButtonPress(getActivity(), R.string.ga_account_delete_confirm_button);

            // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no reason,
            // so deleteReason stays null.
            int deleteReasonId = mDeleteReasonRadioGroup.getCheckedRadioButtonId();
            DeleteAccountReason deleteReason = null;

            for (DeleteAccountReason dr : mDeleteReasonList){
                if (dr.id == deleteReasonId){
                    deleteReason = dr;
                    break;
                }
            }

            // The custom reason is only sent when the user entered text
            if (deleteReason != null && deleteReason.id == 0){
                if (mDeleteReasonCustomEditText.getText().toString().length() > 0){
                    // The typed text overwrites the description of the custom entry in place; its
                    // radio button label was set earlier and keeps the original text.
                    deleteReason.description = mDeleteReasonCustomEditText.getText().toString();
                }
                else{
                    deleteReason = null;
                }
            }

            // A null reason is sent when none is checked or when the custom reason has no text.
            mSXAuth.deleteAccount(new DeleteResponseListener(), deleteReason);
        }
    }

    protected class OnDeleteReasonCheckChangedListener implements RadioGroup.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Id 0 is the custom reason, so its text field is shown with the keyboard; any other
            // choice hides both.
            if (checkedId == 0){
                mDeleteReasonCustomEditText.setVisibility(View.VISIBLE);
                mDeleteReasonCustomEditText.requestFocus();
                imm.showSoftInput(mDeleteReasonCustomEditText, InputMethodManager.SHOW_IMPLICIT);
            }
            else {
                mDeleteReasonCustomEditText.setVisibility(View.GONE);
                mDeleteReasonCustomEditText.clearFocus();
                imm.hideSoftInputFromWindow(mDeleteReasonCustomEditText.getWindowToken(),0);
            }
        }
    }

}
