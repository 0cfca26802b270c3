/*
 * Contact screen with three buttons. Two of them open web pages from Config with an ACTION_VIEW
 * intent. The third opens a dialog that can dial the service desk, open the home screen's FAQ, or
 * cancel. The fragment is itself the click listener for all three views, and onClick dispatches on
 * view id. A button-press event goes to Utils.createGAEventButtonPress before each web link opens;
 * for the call path it is sent only when the dialog's call button is pressed.
 */
package com.evvorix.fcframework;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.Utils;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.contact_fragment, container, false);

        View questionEurosparen = view.findViewById(R.id.fc_contact_question_eurosparen);
        questionEurosparen.setOnClickListener(this);
        View questionAssortment = view.findViewById(R.id.fc_contact_question_assortment);
        questionAssortment.setOnClickListener(this);
        View call = view.findViewById(R.id.fc_contact_call);
        call.setOnClickListener(this);

        return view;
    }

    public void callServiceDesk() {
        Utils.createGAEventButtonPress(getActivity(), R.string.ga_contact_button_call);
        String phone = Config.getInstance(getActivity()).CONTACT_PHONE();
        // Uri.fromParts puts the phone string in the tel scheme. ACTION_DIAL opens the dialer with
        // the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        startActivity(intent);
    }


    private void buildCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Fc_Contact_Dialog);

        builder.setMessage(R.string.fc_contact_call_dialog_message)
                .setTitle(R.string.fc_contact_call_dialog_title)
                .setPositiveButton(R.string.fc_contact_call_dialog_call, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callServiceDesk();
                    }
                })
                .setNeutralButton(R.string.fc_contact_call_dialog_cancel, new DialogInterface.OnClickListener() {
                    // Empty on purpose: AlertDialog dismisses itself after any button press, so
                    // cancel needs no code.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.fc_contact_call_dialog_faq, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // menu_item_faq is not one of HomeActivity's own cases in
                        // getFragmentClassById, so resolving it falls to the loyaltyapp base
                        // class.
                        Intent i = new Intent(getActivity(), HomeActivity.class);
                        i.putExtra("fragmentId", "menu_item_faq");
                        startActivity(i);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // A view whose id matches none of the three branches is ignored.
        int id = v.getId();
        if (id == R.id.fc_contact_question_eurosparen) {
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_contact_button_eurosparen);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getInstance(getActivity()).CONTACT_URL_EUROSPAREN()));
            startActivity(intent);
        } else if (id == R.id.fc_contact_question_assortment) {
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_contact_button_assortment);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getInstance(getActivity()).CONTACT_URL_ASSORTMENT()));
            startActivity(intent);
        } else if (id == R.id.fc_contact_call) {
            // The call button does not dial at once; the dialog first offers call, FAQ or cancel.
            buildCallDialog();
        }
    }
}
