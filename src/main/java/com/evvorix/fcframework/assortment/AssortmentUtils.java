package com.evvorix.fcframework.assortment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;
import com.evvorix.fcframework.assortment.model.AssortmentPackageModel;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.List;

public class AssortmentUtils {


    /**
     * generates the packages in a popwindow container
     */
    public static void generatePackageSizes(LinearLayout ll, AssortmentFlavorModel model, Context mContext) {
        // get all types of packages from a flavor
        List<AssortmentPackageModel> packages = model.getPackages();

        // for every type of package create a view
        for(AssortmentPackageModel assortmentPackage : packages) {
            View vPackage;
            // The throwaway LinearLayout only lets inflation resolve the item's layout attributes;
            // attachToRoot is false, so the view is not added to it.
            LinearLayout mLinearLayout = new LinearLayout(mContext);
            vPackage = LayoutInflater.from(mContext).inflate(R.layout.assortment_flavor_package,mLinearLayout,false);
            // Zero width plus weight splits the row among packages. All share 0.33, so widths are
            // equal unless ll sets a weightSum, in which case each takes 0.33 of it.
            vPackage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.33f));

            NetworkImageView flavorImage = (NetworkImageView) vPackage.findViewById(R.id.assortment_flavor_package_big_image);
            TextView flavorText = (TextView) vPackage.findViewById(R.id.assortment_flavor_package_text);

            flavorImage.setImageUrl(assortmentPackage.getmImageUrl(), RequestManager.getImageLoader(mContext));
            flavorText.setText(assortmentPackage.getName());

            // add the view of the package to the linear layout
            ll.addView(vPackage);
        }
    }
}
