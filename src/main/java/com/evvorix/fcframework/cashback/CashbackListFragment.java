/*
 * Extends the loyalty-app cashback list so that the cashback introduction, CashbackFirstRun, opens
 * on top whenever the view is created while SplashHelper reports it as not yet done. It also adds
 * an info icon to the options menu that reopens the same introduction on demand.
 */
package com.evvorix.fcframework.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;

/**
 * Wir überschreiben das LA Fragment, um zusätzlich im FC Framework den
 * ersten Zugriff auf das Fragment mit einer FirstRun Ansicht zu füllen
 */
public class CashbackListFragment
        extends com.evvorix.loyaltyapp.cashback.CashbackListFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The done-check needs a context taken from the created view, so when the base class
        // returns no view the introduction is not opened.
        if (view != null)
        {
            if (!SplashHelper.CashbackFirstRunDone(view.getContext()))
            {
                showFirstRun();
            }
        }
        // Enabled whether or not a view was created, so the info icon is offered in either case.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The base class adds its items first and the info icon is inflated after them.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_info_icon, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_assortment_info)
        {
            showFirstRun();
        }
        else
        {
            // Items other than the info icon keep the base-class behaviour and its return value.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    private void showFirstRun()
    {
        Intent intent = new Intent(getActivity(), CashbackFirstRun.class);
        startActivity(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
}
