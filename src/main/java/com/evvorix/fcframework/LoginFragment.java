/*
 * Shows login failures in a CustomDialog obtained through LinkingFactory. An error equal to the
 * invalid-credentials string gets a fixed title and message, with a new-account OK button and a
 * cancel button. Any other error text is shown as is, with only an OK button. Each button
 * dismisses the dialog and calls onDialogCompleted, and updateUserInteraction(true) runs once the
 * dialog is shown.
 */
package com.evvorix.fcframework;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.stdlib.LinkingFactory;

public class LoginFragment extends com.evvorix.loyaltyapp.LoginFragment {
    @Override
    protected void userLoggedInFailed(String errorMessage) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        // Invalid credentials get a different alert than other errors
        if (errorMessage.equals(getString(R.string.la_error_invalid_credentials))) {

            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });

            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });

            dialog.setTitle(getString(R.string.la_general_alert_title));
            dialog.setMessage(getResources().
                    getString(R.string.la_error_invalid_credentials_login));
            dialog.setOkButton(getString(R.string.la_login_new_account_button));
            dialog.setCancelButton(getString(R.string.la_general_cancel));

        } else {

            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    onDialogCompleted();
                }
            });

            dialog.setMessage(errorMessage);
            dialog.setTitle(getResources().
                    getString(R.string.la_general_alert_title));
        }

        // The dialog is shown with tag "dialog" on the activity's support fragment manager, so the
        // fragment must still be attached.
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");

        updateUserInteraction(true);
    }
}
