/*
 * Lists FAQ questions and opens the chosen one in FaqDetailActivity. The list is either handed in
 * through setFaqList before the view exists, or, when none was given, fetched as the root nodes by
 * the fragment's own FaqController. mLoadStopped records that onPause cancelled an unfinished root
 * fetch, so onResume can restart it. The adapter reads mFaqList directly, so every change to the
 * list is followed by notifyDataSetChanged.
 */
package com.evvorix.loyaltyapp.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class FaqListFragment extends BaseFragment {

    /**
     * Caches a row's question TextView so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView question;
    }

    protected FaqAdapter mFaqAdapter;
    protected ListView mListView;
    /**
     * Created only when this fragment fetches its own data; null when the list came from outside,
     * which makes onPause and onResume do nothing.
     */
    protected FaqController mFaqController;

    /**
     * Null until set or loaded; while null, the adapter reports zero rows.
     */
    protected ArrayList<FaqModel> mFaqList;

    protected ProgressBar mProgressBar;

    protected boolean mLoadStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.faq_list_fragment, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.faq_loading_bar);

        mFaqAdapter = new FaqAdapter();

        // setup listview
        mListView = (ListView) view.findViewById(R.id.faq_listview);
        mListView.setAdapter(mFaqAdapter);
        mListView.setOnItemClickListener(new FaqClickHandler());

        if(mFaqList == null) {
            // No list was supplied, so this instance is a root listing: it fetches faq/root and
            // starts with the progress bar shown.
            mFaqController = new FaqController(new FaqControllerListener());
            mLoadStopped = false;
            mFaqController.loadFaqRootChilds(getActivity());
            Utils.createGAScreenView(getActivity(),R.string.ga_customerservices_faq_overview);
        } else {
            // data is already set from outside
            mFaqAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mFaqController != null) {
            mFaqController.stop(getActivity());
            // True only when the fetch had not delivered a list yet, i.e. there is something to
            // restart.
            mLoadStopped = mFaqList == null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A completed list is never refetched; only an interrupted fetch resumes.
        if(mFaqController != null && mLoadStopped && mFaqList == null) {
            mLoadStopped = false;
            mFaqController.loadFaqRootChilds(getActivity());
        }
    }

    /**
     * Has effect only if called before onCreateView; a later call replaces the list without
     * refreshing the adapter.
     */
    public void setFaqList(ArrayList<FaqModel> faqList) {
        mFaqList = faqList;
    }

    protected class FaqClickHandler implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Positions index straight into mFaqList, since the adapter shows it in the same
            // order.
            FaqModel faq = mFaqList.get(position);
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_customerservices_faq_,faq.id);
            Intent detailIntent = new Intent(getActivity(), FaqDetailActivity.class);
            // "faqId" is the extra key FaqDetailActivity reads when it has no saved state.
            detailIntent.putExtra("faqId", faq.id);
            startActivity(LinkingFactory.getIntent(getActivity(), detailIntent) );
        }
    }

    protected class FaqControllerListener implements FaqController.FaqControllerListener {
        @Override
        public void onNoConnection() {
            // The list stays hidden after a failure; only the bar is removed and a long toast is
            // shown.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<FaqModel> faqList) {
            // The list is stored first so the adapter counts the new rows when notified.
            mFaqList = faqList;
            mFaqAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    protected class FaqAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Zero rows while nothing is loaded, so the ListView can be bound before data arrives.
            return mFaqList == null ? 0 : mFaqList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFaqList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // FaqModel does not override hashCode, so this is Object's identity hash widened to
            // long.
            return mFaqList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaqModel faqModel = mFaqList.get(position);
            View view;
            ViewHolder holder;

            // A null convertView means a fresh row that needs inflating and a holder; otherwise
            // the holder stored in the tag is reused.
            if(convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.faq_list_item, parent, false);
                holder = new ViewHolder();

                holder.question = (TextView) view
                        .findViewById(R.id.faq_list_item_question);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.question.setText(faqModel.question);
            return view;
        }
    }
}
