/*
 * Sets app-wide hooks for the shared base library: optional Facebook SDK start-up, the package
 * names whose resources may be overridden, the debug flag, the analytics user id, logout through
 * Account, and a confirm step before links tapped in HTML text views open.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.style.URLSpan;

import com.facebook.FacebookSdk;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.BaseApplication;
import com.evvorix.stdlib.LinkingFactory;

public class LoyaltyAppApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Uses the same module check as LoginFragment, which shows its Facebook button only under
        // this check.
        if(Modules.getInstance(this).FACEBOOK()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }

    public NavigationHelper.NavigationHelperInterface getNavigationHelper() {
        // This class supplies no navigation helper.
        return null;
    }

    @Override
    public String[] getOverridablePackageNames() {
        return new String[]{"com.evvorix.stdlib", "com.evvorix.loyaltyapp"};
    }

    @Override
    protected boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    /**
     * Sets the analytics user id sent with every later hit; null (on logout) removes it.
     */
    @Override
    public void setUserIdentifier(String identifier) {
        getTracker().set("&uid", identifier);
    }

    @Override
    public void logout() {
        Account.logout(this);
    }

    @Override
    public void HtmlTextViewLinkClicked(Context context, final URLSpan url) {
        // The confirm dialog needs a FragmentActivity's support fragment manager, so any other
        // context opens the link at once without asking.
        if (!(context instanceof FragmentActivity)) {
            openUrlIntent(url);
        } else {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    openUrlIntent(url);
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_html_textview_openurl_dialog_title));
            dialog.setMessage(getResources().getString(R.string.la_html_textview_openurl_dialog_message));
            dialog.setOkButton(getResources().getString(R.string.la_html_textview_openurl_dialog_open));
            dialog.setCancelButton(getResources().getString(R.string.la_html_textview_openurl_dialog_cancel));
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "dialog");
        }
    }

    protected void openUrlIntent(URLSpan url) {
        Intent myIntentView = new Intent(Intent.ACTION_VIEW, Uri.parse(url.getURL()));
        // The activity is started from the Application, not from an Activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        myIntentView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntentView);
    }
}
