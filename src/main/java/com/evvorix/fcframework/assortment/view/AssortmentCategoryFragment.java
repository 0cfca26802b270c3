/*
 * Screen fragment that lists the assortment categories. onCreateView starts a one-time load
 * through AssortmentController and attaches an empty adapter; when the controller reports back,
 * AsyncAssortmentWorker hands the list to the adapter. onStop stops the controller and marks the
 * load as stopped, and onStart requests the list again only if nothing has been shown yet. A tap
 * on an entry opens AssortmentFlavorActivity with the tapped model as a parcel extra.
 */
package com.evvorix.fcframework.assortment.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.AssortmentController;
import com.evvorix.fcframework.assortment.model.AssortmentList;
import com.evvorix.fcframework.assortment.model.AssortmentModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;

public class AssortmentCategoryFragment extends BaseFragment implements AssortmentCategoryAdapter.AssortmentClickListener {

    private static final String TAG = AssortmentCategoryFragment.class.getSimpleName();
    private RecyclerView mRecycler;
    /**
     * A non-null value means a load has been started; onStop and onStart dereference it, which
     * works once onCreateView has run.
     */
    protected AssortmentController mController;
    private AssortmentCategoryAdapter mAdapter;
    /**
     * Set by onStop so the next onStart knows the load may have been cut off.
     */
    private boolean mLoadStopped;


    public AssortmentCategoryFragment()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Start loading assortment if previously has not been loaded.
        loadAssortment();

        // Create layout and attach the adapter.
        View v = inflater.inflate(R.layout.assortment_category_fragment, container, false);
        mRecycler = (RecyclerView)v.findViewById(R.id.fc_assortment_recycler_categories);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(v.getContext());

        mRecycler.setLayoutManager(manager);

        mAdapter = new AssortmentCategoryAdapter(this);
        mRecycler.setAdapter(mAdapter);

        return v;
    }

    /**
     * The null check means only the first view creation starts a load; later calls reuse the
     * existing controller.
     */
    protected void loadAssortment()
    {
        if ( mController == null )
        {
            mController = new AssortmentController();
            mController.getAssortment(new AsyncAssortmentWorker(), getContext());
        }
    }

    @Override
    public void onClick(AssortmentModel parcelable) {

        // The tapped model travels as a Parcelable extra under ASSORTMENT_TAG, which
        // AssortmentFlavorActivity reads back.
        Intent intent = new Intent(getActivity(), AssortmentFlavorActivity.class);
        intent.putExtra(AssortmentFlavorActivity.ASSORTMENT_TAG, parcelable);
        getActivity().startActivity(LinkingFactory.getIntent(getContext(), intent));
    }

    @Override
    public void onStop() {
        super.onStop();

        mController.stop(getContext());
        mLoadStopped = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cut off by onStop starts again.
        if (mLoadStopped && mAdapter.getItemCount() == 0) {
            // Runs only while the list is still empty, so a list that arrived before onStop is
            // kept and not fetched again.
            mController.getAssortment(new AsyncAssortmentWorker(), getContext());
        }
        // Cleared in every case so that a later onStart without an onStop does not reload.
        mLoadStopped = false;
    }

    /**
     * AsyncAssortmentWorker - listener for the AssortmentController. When the
     * controller completes loading the assortment it notifies this class.
     */
    public class AsyncAssortmentWorker implements AssortmentController.IAssortmentListener
    {
        @Override
        public void onFailed(String errorString) {

            // Failures are only logged; the list stays as it was, which is empty on a first load.
            Log.e(TAG, "Failed to load assortment : " + errorString);
        }

        @Override
        public void onCompleted(AssortmentList assortment) {

            // Replaces the adapter's whole list and redraws it.
            mAdapter.loadNewdata(assortment);
        }
    }
}
