/*
 * Extends the loyalty-app image recognition screen with the framework's introduction and result
 * handling. Each resume re-enables the options menu and, while SplashHelper reports the
 * introduction as not done, opens ImageRecognitionFirstRun; an info menu item opens it on demand.
 * Voucher and video claim results both open the notification detail screen for the notification id
 * carried in the claim.
 */
package com.evvorix.fcframework.imagerecognition;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.loyaltyapp.imagerecognition.ClaimModel;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Wir überschreiben die LA Lib und fügen notwendige Funktionalitäten und Ansichten des FC
 * Frameworks hinzu und rufen dann die entsprechenden Methoden der LA Lib auf
 */
public class ImageRecognitionFragment
    extends com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionFragment
{

    @Override
    public void onResume()
    {
        super.onResume();

        // The check runs on every resume, including the one after the introduction closes, so the
        // introduction must write its flag before finishing or it opens again.
        setHasOptionsMenu(true);
        if (!SplashHelper.imageFirstRunDone(getContext()))
        {
            Intent intent = new Intent(getActivity(), ImageRecognitionFirstRun.class);
            // Each activity start in this class passes its intent through LinkingFactory.getIntent
            // first.
            startActivity(LinkingFactory.getIntent(getContext(), intent));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflated before calling super, so the info item is added ahead of the base class's
        // items.
        inflater.inflate(R.menu.image_recognition, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        boolean retVal = true;

        if (id == R.id.image_recognition_info)
        {
            Intent intent = new Intent(getContext(), ImageRecognitionFirstRun.class);
            startActivity(LinkingFactory.getIntent(getContext(), intent));
        }
        else
        {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }


    @Override
    protected void onResultEarnVoucher(ClaimModel claimModel)
    {
        // The cast requires getMisc to return a NotificationMiscType for voucher results; any
        // other type throws ClassCastException.
        final ClaimModel.NotificationMiscType notificationMiscType = (ClaimModel.NotificationMiscType)claimModel.getMisc();

        Intent intent = LinkingFactory.getIntent(getContext(), new Intent(getContext(), NotificationDetailActivity.class));
        intent.putExtra("notificationId", notificationMiscType.notificationId);
        startActivity(intent);
    }

    @Override
    protected void onResultShowVideo(ClaimModel claimModel)
    {
        // Video results take the same route as voucher results: the notification detail screen is
        // opened, and nothing is played here.
        final ClaimModel.NotificationMiscType notificationMiscType = (ClaimModel.NotificationMiscType)claimModel.getMisc();

        Intent intent = LinkingFactory.getIntent(getContext(), new Intent(getContext(), NotificationDetailActivity.class));
        intent.putExtra("notificationId", notificationMiscType.notificationId);
        startActivity(intent);
    }

}
