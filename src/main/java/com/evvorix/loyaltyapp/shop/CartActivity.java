/*
 * Shows the shopping cart screen: it sets up a toolbar with an up arrow and the cart title, hosts
 * a single cart fragment under a fixed tag, and closes itself when the up arrow is pressed.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class CartActivity extends BaseActivity {

    /**
     * Tags the hosted fragment so that onCreate can find it again after the activity is recreated.
     */
    private static final String FRAGMENT_TAG = "cartFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_cart_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(ab, this);
            ab.setTitle(getString(R.string.la_shop_cart_label));
        }

        // After recreation the fragment manager may already hold the tagged fragment, which is
        // reused instead of building a second one.
        Fragment cartFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (cartFragment == null) {
            cartFragment = LinkingFactory.getFragment(getApplicationContext(), CartFragment.class);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replacing under the same tag keeps the lookup above working; commit schedules the change
        // rather than running it at once.
        fragmentTransaction.replace(R.id.la_shop_cart_fragment, cartFragment, FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Home is the up arrow enabled in onCreate; finishing returns to whatever screen lies
            // below in the back stack.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
