/*
 * Loads the news list into a RecyclerView and keeps the news badge in step with it. onCreateView
 * builds the views, a NewsController and an empty item list. onStart then calls loadData, which
 * asks the controller for the list with a new NewsListListener. On success the listener replaces
 * the items, shows a feedback text when there are none, and marks them seen; on failure it only
 * shows a toast. NewsAdapter, ViewHolderNews and the listener all work on the one mNewsItems list,
 * and a row click maps its adapter position back into that list.
 */
package com.evvorix.loyaltyapp.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

/**
 * Shows all news items. The list is loaded on every start; tapping an item opens its detail
 * screen. Loaded items count as seen, so the news badge is reset.
 */
public class NewsListFragment extends BaseFragment {
    private final static String TAG = NewsListFragment.class.getSimpleName();

    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;
    protected TextView mFeedbackView;
    protected NewsController mNewsController;
    protected NewsAdapter mAdapter;
    /**
     * Shared by the adapter, the view holders and the listener; it is only changed in place, so
     * the adapter never needs a new reference.
     */
    protected ArrayList<NewsModel> mNewsItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_list_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.la_news_list_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_news_list_progress_bar);
        mFeedbackView = (TextView) view.findViewById(R.id.la_news_list_feedback_view);
        // Stays hidden until a load returns no items.
        mFeedbackView.setVisibility(View.GONE);
        mNewsController = new NewsController(getContext());
        // Starts empty, so the adapter shows no rows before the first load completes.
        mNewsItems = new ArrayList<>();
        mAdapter = new NewsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    /**
     * Logs the screen view when the fragment is reported visible, apart from onStart, so a reload
     * alone does not log it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Utils.createGAScreenView(getActivity(), R.string.ga_news_overview);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so the views and the controller exist; each return to the
        // screen reloads the list.
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Still null if onCreateView never ran.
        if (mNewsController != null) {
            mNewsController.stop();
        }
    }

    /**
     * Shows the progress bar and fetches the whole list again. The old items stay visible until
     * the new list arrives.
     */
    protected void loadData() {
        mFeedbackView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Each load gets its own listener, which writes into this fragment's current views and
        // list.
        mNewsController.loadNewsItemsList(new NewsListListener());
    }

    /**
     * Marks the loaded items as seen under key 0 and resets the news count, then tells the menu
     * and home screen to refresh.
     */
    protected void markNewsSeen(ArrayList<NewsModel> newsItems) {
        // The ids come from the full new list; an empty list adds no ids, but the count is still
        // set to 0.
        ArrayList<String> ids = new ArrayList<>();
        for (NewsModel newsItem : newsItems) {
            ids.add(newsItem.getId());
        }
        MenuCountItemHelper.addSeenItems(getContext(), MenuCountItemHelper.NEWS, ids);
        MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.NEWS, 0);
        // Receivers must listen for these exact action strings.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
    }

    /**
     * Opens the detail screen, which loads the item again by its id.
     */
    protected void onNewsItemClicked(NewsModel newsItem) {
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        intent.putExtra(NewsDetailActivity.NEWS_ITEM_ID_TAG, newsItem.getId());
        startActivity(LinkingFactory.getIntent(getContext(), intent));
    }

    protected class NewsListListener implements NewsController.NewsItemListListener {

        @Override
        public void onCompleted(ArrayList<NewsModel> newsItemList) {
            mProgressBar.setVisibility(View.GONE);
            // The list is cleared and refilled before notifyDataSetChanged, so getItemCount and
            // the bound rows agree with the new contents.
            mNewsItems.clear();
            mNewsItems.addAll(newsItemList);
            mAdapter.notifyDataSetChanged();
            // An empty list shows the feedback text instead.
            if (mNewsItems.size() == 0) {
                mFeedbackView.setText(R.string.la_news_list_feedback);
                mFeedbackView.setVisibility(View.VISIBLE);
            }
            // Runs for an empty result too. loadData already hid the feedback, so a non-empty
            // result leaves it hidden.
            markNewsSeen(newsItemList);
        }

        @Override
        public void onFailed(String errorString) {
            // The list is left as it was and only a toast is shown.
            mProgressBar.setVisibility(View.GONE);
            // The text is shown exactly as the controller passed it.
            Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
        }
    }

    public class ViewHolderNews extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final NetworkImageView mThumb;
        private final TextView mTitle;
        private final TextView mDescription;
        private final TextView mDateTime;

        ViewHolderNews(View itemView) {
            super(itemView);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
            mThumb = (NetworkImageView) itemView.findViewById(R.id.la_news_list_item_thumb);
            mTitle = (TextView) itemView.findViewById(R.id.la_news_list_item_title);
            mDescription = (TextView) itemView.findViewById(R.id.la_news_list_item_description);
            mDateTime = (TextView) itemView.findViewById(R.id.la_news_list_item_date);
        }

        /**
         * Fills a row that may be recycled. With a stored date of 1500000000 seconds, the time
         * passed on is 1500000000000 ms, shown relative to now.
         */
        void bindNewsItem(NewsModel newsItem) {
            // The placeholder stays as the background, visible whenever no image is drawn over it.
            mThumb.setBackground(PlaceholderUtils.getPlaceholderDrawable(getContext()));
            mTitle.setText(newsItem.getTitle());
            mDescription.setText(newsItem.getSubject());
            // The date holds seconds, so it is multiplied by 1000 as on the detail screen.
            mDateTime.setText(DateUtils.getRelativeTimeSpanString(newsItem.getDateTime().getTime() * 1000));

            String imageUrl = newsItem.getThumbUrl();
            // A null or empty URL takes the else branch.
            if (imageUrl != null && !imageUrl.equals("")) {
                mThumb.setImageUrl(imageUrl, RequestManager.getImageLoader(getContext()));
            } else {
                // A recycled row must not keep the previous item's thumbnail.
                mThumb.setImageUrl(null, RequestManager.getImageLoader(getContext()));
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes back when the row has no adapter position, for instance while it
            // is being removed; the check keeps that value out of mNewsItems.get.
            if (position != RecyclerView.NO_POSITION) {
                onNewsItemClicked(mNewsItems.get(position));
            }
        }
    }

    protected class NewsAdapter extends RecyclerView.Adapter<ViewHolderNews> {
        @Override
        public ViewHolderNews onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item, parent, false);
            return new ViewHolderNews(view);
        }

        @Override
        public void onBindViewHolder(ViewHolderNews holder, int position) {
            // Positions map one to one onto mNewsItems.
            holder.bindNewsItem(mNewsItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mNewsItems.size();
        }
    }
}
