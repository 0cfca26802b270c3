/*
 * Opens when a push notification is tapped and has no screen of its own. It reads the "ilt" and
 * "il" extras, passes them to NavigationHelper.parseInternalLink to route the user, then finishes
 * at once.
 */
package com.evvorix.lastdlib.gms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evvorix.loyaltyapp.NavigationHelper;

public class GcmActivity extends Activity
{
    private static final String TAG = GcmActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String ilt = getIntent().getStringExtra("ilt");
        String il = getIntent().getStringExtra("il");
        Log.d(TAG, "Received GCM for internalLinkType: " + ilt + " internalLink: " + il);

        NavigationHelper.parseInternalLink(GcmActivity.this, ilt, il);

        finish();
    }
}
