/*
 * Pager adapter that turns a category's flavors into one AssortmentFlavorFragment each, all
 * created up front in flavor order. Page count, fragments and tab titles all come from that list,
 * so a null category gives an empty pager.
 */
package com.evvorix.fcframework.assortment.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evvorix.fcframework.assortment.model.AssortmentCategoryModel;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;

import java.util.ArrayList;
import java.util.List;

public class AssortmentFlavorPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<AssortmentFlavorFragment> mFlavors;
    
    public AssortmentFlavorPagerAdapter(FragmentManager fm, AssortmentCategoryModel model) {
        super(fm);

        mFlavors = new ArrayList<>();

        // A null model is allowed and leaves zero pages.
        if ( model != null ) {
            initFragmentPages(model);
        }
    }

    private void initFragmentPages(AssortmentCategoryModel model) {
        List<AssortmentFlavorModel> flavors = model.getFlavors();

        for (AssortmentFlavorModel flavor : flavors) {
            
            AssortmentFlavorFragment frag = new AssortmentFlavorFragment();
            frag.setDataModel(flavor);
            mFlavors.add(frag);
        }
    }

    @Override
    public Fragment getItem(int position) {
    
        // Returns the prebuilt fragment; FragmentPagerAdapter calls this only when it has no
        // fragment for that position yet.
        return mFlavors.get(position);
    }

    @Override
    public int getCount() {
        return mFlavors.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        
        // The tab title is the flavor name, read from the fragment's model.
        return mFlavors.get(position).getTitle();
    }
}
