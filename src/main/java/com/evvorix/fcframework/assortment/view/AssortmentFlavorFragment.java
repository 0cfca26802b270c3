/*
 * Page fragment for one flavor: a large image and a row of package sizes built by AssortmentUtils.
 * The pager adapter gives it its flavor through setDataModel before it is shown. The flavor is
 * also saved into the instance state and read back in onCreate, so a recreated fragment still has
 * it. An options item opens a fixed info page in any app that can view it.
 */
package com.evvorix.fcframework.assortment.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.AssortmentUtils;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.volley.RequestManager;

public class AssortmentFlavorFragment extends BaseFragment {

    private static final String TAG = AssortmentCategoryFragment.class.getSimpleName();
    private static final String INSTANCE_STATE = "assortment";

    /**
     * Must be set, by setDataModel or by restored state, before getTitle or onCreateView, since
     * both dereference it.
     */
    private AssortmentFlavorModel mDataModel;

    public String getTitle() {
        return mDataModel.getName();
    }

    public AssortmentFlavorFragment() {
        // Required empty public constructor
    }

    /**
     * The pager adapter calls this right after construction, passing the model directly rather
     * than through an arguments Bundle.
     */
    public void setDataModel(AssortmentFlavorModel model) {
        mDataModel = model;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( savedInstanceState != null ) {

            // Restored state takes precedence over any model already set through setDataModel.
            mDataModel = (AssortmentFlavorModel)savedInstanceState.getParcelable(INSTANCE_STATE);
        }

        // Needed so onOptionsItemSelected receives the info item.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.assortment_flavor_fragment, container, false);

        NetworkImageView mImageView = (NetworkImageView) v.findViewById(R.id.assortment_flavor_fragment_big_image);
        mImageView.setImageUrl(mDataModel.getmImageUrl(), RequestManager.getImageLoader(getContext()));


        LinearLayout mPackageContainer = (LinearLayout) v.findViewById(R.id.assortment_flavor_fragment_package_container);
        // Fills the container with entries for the flavor's packages.
        AssortmentUtils.generatePackageSizes(mPackageContainer, mDataModel, getActivity());

        return v;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled;
        int i = item.getItemId();
        if (i == R.id.action_assortment_info) {
            showInfoAssortment(mDataModel.getName());
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        // Any item other than the info action goes to the base class.
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a fragment recreated by the system keeps its flavor.
        outState.putParcelable(INSTANCE_STATE, mDataModel);
    }
    private void showInfoAssortment(String type) {

        // Open the assortment info page with any app that can view it.
        String url = getString(R.string.ASSORTMENT_INFO_URL);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException if no installed app handles the URL.
        startActivity(intent);
    }
}
