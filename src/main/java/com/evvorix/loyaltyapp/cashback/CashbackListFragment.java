package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

/**
 * Lists the user's cashbacks and marks every listed one as seen for the menu counter.
 */
public class CashbackListFragment extends BaseFragment implements CashbackAdapter.CashBackResponseListener {

    protected ProgressBar mLoadingIndicator;
    protected TextView mNoCashbackTextView;
    protected RecyclerView mRecycler;
    protected CashbackAdapter mAdapter;

    protected CashbackController mCashbackController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cashback_list_fragment, container, false);

        mLoadingIndicator = (ProgressBar) view.findViewById(R.id.la_cashback_list_fragment_loading_indicator);
        mNoCashbackTextView = (TextView) view.findViewById(R.id.la_cashback_list_fragment_text);

        mRecycler = (RecyclerView) view.findViewById(R.id.la_cashback_list_fragment_list);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        mRecycler.setLayoutManager(manager);

        // Starts with an empty list so the RecyclerView has an adapter before data arrives.
        // setRenewData replaces the contents.
        mAdapter = new CashbackAdapter(new ArrayList<CashbackModel>(), this);
        mRecycler.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), R.string.ga_cashback_overview);

        // Reloads on every resume with a fresh controller. The field always holds the latest one,
        // and that is the one onStop stops.
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mCashbackController != null) {
            mCashbackController.stop();
        }
    }

    @Override
    public void onClick(Parcelable parcelable, String id) {

        Intent intent = new Intent(getContext(), CashbackDetailActivity.class);

        intent.putExtra("cashbackId", id);

        startActivity(LinkingFactory.getIntent(getContext(), intent));
    }

    protected void loadData() {

        mCashbackController = new CashbackController(getActivity());

        mCashbackController.getCashbacks(new CashbacksListener());
    }

    /**
     * Resets the menu count to 0 and records every listed id as seen, then notifies listeners.
     */
    public void setCountResult( ArrayList<CashbackModel> result ) {

        ArrayList<String> idList = new ArrayList<>();

        for (int i = 0; i < result.size(); i++) {
            idList.add(result.get(i).getId());
        }

        // 4 is the cashback menu item
        MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.CASHBACK, 0);

        MenuCountItemHelper.addSeenItems(getContext(), MenuCountItemHelper.CASHBACK, idList);

        // Sent after the counts are stored, so receivers read the updated values.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
    }

    protected class CashbacksListener implements CashbackController.CashbacksListener {

        @Override
        public void onFailed(String errorString) {
            mLoadingIndicator.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(ArrayList<CashbackModel> cashbackList) {

            mLoadingIndicator.setVisibility(View.INVISIBLE);
            // With an empty list the recycler stays hidden and setCountResult is not called, so
            // the menu count is left as it was.
            if (cashbackList.size() == 0) {
                mNoCashbackTextView.setVisibility(View.VISIBLE);
                mNoCashbackTextView.setText(getResources().getString(R.string.la_cashback_list_fragment_no_cashbacks_available));

            } else {

                mRecycler.setVisibility(View.VISIBLE);
                setCountResult(cashbackList);
                mAdapter.setRenewData(cashbackList);
            }
        }
    }
}
