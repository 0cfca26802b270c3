/*
 * Shows a product's reviews and their replies in a list that has a write-a-review header. The
 * product id and name come from saved state or from the starting intent. Each resume starts a
 * fetch through a ReviewController, which onPause stops. ReviewListener receives the result,
 * replaces mReviewList and notifies ReviewAdapter, which flattens each review and its direct
 * replies into rows of two view types. Protected setters store optional colors, typefaces, font
 * sizes and backgrounds, which take effect only when the root view or a row is created.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

public class ReviewFragment extends BaseFragment {

    private static final String TAG = "ReviewFragment";

    /**
     * Product whose reviews are fetched and which is passed on to CreateReviewActivity; it can be
     * null when neither saved state nor the intent supplies it, and that case is only logged.
     */
    protected String mProductId;

    protected String mProductName;
    protected ProgressBar mProgressBar;
    protected ListView mListView;
    protected ArrayList<ReviewModel> mReviewList;
    protected ReviewAdapter mAdapter;
    ReviewController mReviewController;

    /**
     * The style overrides below stay null until a setter runs, and null keeps the layout's own
     * look; the color fields hold resolved color values rather than resource ids.
     */
    protected Integer mBackgroundResource;
    protected Integer mReviewTitleColor;
    protected Typeface mReviewTitleTypeface;
    protected Integer mReviewTitleFontSize;
    protected Integer mReviewMetaColor;
    protected Typeface mReviewMetaTypeface;
    protected Integer mReviewMetaFontSize;
    protected Integer mReviewContentColor;
    protected Typeface mReviewContentTypeface;
    protected Integer mReviewContentFontSize;
    protected Integer mReviewBackgroundResource;
    protected Integer mReplyTitleColor;
    protected Typeface mReplyTitleTypeface;
    protected Integer mReplyTitleFontSize;
    protected Integer mReplyMetaColor;
    protected Typeface mReplyMetaTypeface;
    protected Integer mReplyMetaFontSize;
    protected Integer mReplyContentColor;
    protected Typeface mReplyContentTypeface;
    protected Integer mReplyContentFontSize;
    protected Integer mReplyBackgroundResource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.review_fragment, null);

        // Saved state is used only when it carries a productId key; otherwise both values are read
        // from the activity's intent extras.
        if(savedInstanceState != null && savedInstanceState.containsKey("productId")) {
            // Restore value of members from saved state
            mProductId = savedInstanceState.getString("productId");
            mProductName = savedInstanceState.getString("productName");
        } else {
            // Read values from the starting intent
            mProductId = getActivity().getIntent().getStringExtra("productId");
            mProductName = getActivity().getIntent().getStringExtra("productName");
        }

        if(mProductId == null) Log.e(TAG, "no productId set");

        mListView = (ListView)rootView.findViewById(R.id.la_review_listview);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.la_review_progress_bar);

        // The header is added before setAdapter, so adapter positions start after it and adapter
        // position 0 is the first review row.
        ViewGroup listHeader = (ViewGroup) inflater.inflate(R.layout.review_list_item_write, null);
        mListView.addHeaderView(listHeader);
        Button writeButton = (Button)listHeader.findViewById(R.id.la_review_item_write_button);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logged-in users open CreateReviewActivity with the current product id; everyone
                // else is sent to RegisterActivity, which gets no product id.
                if(Account.isLoggedIn(getActivity())) {
                    Intent cartIntent = new Intent(getActivity(), CreateReviewActivity.class);
                    cartIntent.putExtra("productId", mProductId);
                    startActivity(LinkingFactory.getIntent(getActivity(), cartIntent));
                } else {
                    Intent loginIntent = new Intent(getActivity(), RegisterActivity.class);
                    startActivity(LinkingFactory.getIntent(getActivity(), loginIntent));
                }
            }
        });

        // The list starts empty, and the adapter shows no rows until onCompleted replaces this
        // list and notifies.
        mReviewList = new ArrayList<ReviewModel>();
        mAdapter = new ReviewAdapter();
        mListView.setAdapter(mAdapter);

        // The fragment background is applied only here, so setBackgroundResource has to be called
        // before the view is created.
        if(mBackgroundResource != null)
            rootView.setBackgroundResource(mBackgroundResource);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new controller is created on every resume and paired with stop() in onPause, so the
        // reviews are fetched again each time the screen returns to the foreground.
        mReviewController = new ReviewController(getActivity());

        mReviewController.getReviews("product", mProductId, new ReviewListener());
        // Records an analytics screen view on each resume, labelled with the product name.
        Utils.createGAScreenView(getActivity(), R.string.ga_shop_review_, Utils.makeGALabel(mProductName));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the controller created by the matching onResume, so no fetch keeps running while
        // the fragment is paused.
        mReviewController.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the member variable
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the ones read back in onCreateView when the fragment is recreated.
        savedInstanceState.putString("productId", mProductId);
        savedInstanceState.putString("productName", mProductName);
    }

    protected class ReviewAdapter extends BaseAdapter {

        private static final int TYPE_REVIEW = 0;
        private static final int TYPE_CHILD = 1;

        // flat arraylist to feed to notifyDataSetChanged etc
        private ArrayList<ReviewModel> flatReviewList = new ArrayList<ReviewModel>();
        /**
         * Holds the ids of top-level reviews recorded by makeFlatArrayList; getItemViewType checks
         * membership here to tell reviews apart from replies.
         */
        private ArrayList<String> reviewIdList = new ArrayList<String>();

        /**
         * Every notify rebuilds the flat row list from the current mReviewList, before the list
         * view is told and reads the new count.
         */
        @Override
        public void notifyDataSetChanged() {
            flatReviewList = makeFlatArrayList(mReviewList);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Stays at zero rows until the first notify fills flatReviewList.
            return flatReviewList.size() > 0 ? flatReviewList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not a model; getView reads the review from
            // flatReviewList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so rows neither react to taps nor show a selection.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // With two types, ListView recycles review rows and reply rows in separate pools, so a
            // convertView passed to getView always matches the type of its row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ReviewModel review = flatReviewList.get(position);
            // A row counts as a top-level review when makeFlatArrayList recorded its id; any other
            // row is a reply.
            return  (reviewIdList.contains(review.id)) ? TYPE_REVIEW : TYPE_CHILD;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ReviewModel review = flatReviewList.get(position);
            View rowView = convertView;

            int type = getItemViewType(position);

            ViewHolder viewHolder;

            // Style overrides are applied only when a row is inflated, and a recycled row keeps
            // whatever it got at that time.
            if(rowView == null) {
                viewHolder = new ViewHolder();

                if(type == TYPE_REVIEW) {
                    rowView = LayoutInflater.from(getActivity()).inflate(R.layout.review_list_item, parent, false);

                    viewHolder.title = (TextView)rowView.findViewById(R.id.la_review_list_item_title);
                    viewHolder.metadata = (TextView)rowView.findViewById(R.id.la_review_list_item_name_date);
                    viewHolder.content = (TextView)rowView.findViewById(R.id.la_review_list_item_content);
                    viewHolder.avatar = (RoundedImageView)rowView.findViewById(R.id.la_review_list_item_avatar);

                    if(mReviewTitleColor != null) viewHolder.title.setTextColor(mReviewTitleColor);
                    if(mReviewTitleTypeface != null) viewHolder.title.setTypeface(mReviewTitleTypeface);
                    if(mReviewTitleFontSize != null) viewHolder.title.setTextSize(mReviewTitleFontSize);

                    if(mReviewMetaColor != null) viewHolder.metadata.setTextColor(mReviewMetaColor);
                    if(mReviewMetaTypeface != null) viewHolder.metadata.setTypeface(mReviewMetaTypeface);
                    if(mReviewMetaFontSize != null) viewHolder.metadata.setTextSize(mReviewMetaFontSize);

                    if(mReviewContentColor != null) viewHolder.content.setTextColor(mReviewContentColor);
                    if(mReviewContentTypeface != null) viewHolder.content.setTypeface(mReviewContentTypeface);
                    if(mReviewContentFontSize != null) viewHolder.content.setTextSize(mReviewContentFontSize);

                    if(mReviewBackgroundResource != null)
                        rowView.setBackgroundResource(mReviewBackgroundResource);

                } else if(type == TYPE_CHILD) {
                    rowView = LayoutInflater.from(getActivity()).inflate(R.layout.review_list_item_child, parent, false);

                    viewHolder.title = (TextView)rowView.findViewById(R.id.la_review_list_item_child_title);
                    viewHolder.metadata = (TextView)rowView.findViewById(R.id.la_review_list_item_name_child_date);
                    viewHolder.content = (TextView)rowView.findViewById(R.id.la_review_list_item_child_content);
                    viewHolder.avatar = (RoundedImageView)rowView.findViewById(R.id.la_review_list_item_child_avatar);

                    if(mReplyTitleColor != null) viewHolder.title.setTextColor(mReplyTitleColor);
                    if(mReplyTitleTypeface != null) viewHolder.title.setTypeface(mReplyTitleTypeface);
                    if(mReplyTitleFontSize != null) viewHolder.title.setTextSize(mReplyTitleFontSize);

                    if(mReplyMetaColor != null) viewHolder.metadata.setTextColor(mReplyMetaColor);
                    if(mReplyMetaTypeface != null) viewHolder.metadata.setTypeface(mReplyMetaTypeface);
                    if(mReplyMetaFontSize != null) viewHolder.metadata.setTextSize(mReplyMetaFontSize);

                    if(mReplyContentColor != null) viewHolder.content.setTextColor(mReplyContentColor);
                    if(mReplyContentTypeface != null) viewHolder.content.setTypeface(mReplyContentTypeface);
                    if(mReplyContentFontSize != null) viewHolder.content.setTextSize(mReplyContentFontSize);

                    if(mReplyBackgroundResource != null)
                        rowView.setBackgroundResource(mReplyBackgroundResource);
                }
                rowView.setTag(viewHolder);

            } else {
                // The row is recycled: its holder was attached when it was inflated, and the
                // separate view types make sure the layout matches.
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // The date is shown relative to now, so a date two hours in the past gives a span such
            // as "2 hours ago".
            CharSequence dateRelative = DateUtils.getRelativeTimeSpanString(review.date.getTime());

            // fill data
            if(type == TYPE_REVIEW) {
                viewHolder.title.setText(review.title);
                // The metadata line shows a fixed prefix, the author's name, a bar and the
                // relative date.
                viewHolder.metadata.setText("door: "+review.person.name + " | "+ dateRelative);
                viewHolder.content.setText(review.content);
                viewHolder.avatar.setImageUrl(review.person.avatar, RequestManager.getImageLoader(getActivity()));

            } else if(type == TYPE_CHILD) {
                viewHolder.title.setText(review.title);
                viewHolder.metadata.setText("door: "+review.person.name + " | "+ dateRelative);
                viewHolder.content.setText(review.content);
                viewHolder.avatar.setImageUrl(review.person.avatar, RequestManager.getImageLoader(getActivity()));
            }

            return rowView;
        }

        /**
         * Flattens one level only: each review is followed by its direct replies. For example, [A
         * with replies a1 and a2, B with none] becomes [A, a1, a2, B], and A.id and B.id go into
         * reviewIdList. Replies to replies are not added.
         */
        protected ArrayList<ReviewModel> makeFlatArrayList(ArrayList<ReviewModel> inputArray) {

            ArrayList<ReviewModel> outputArray = new ArrayList<ReviewModel>();

            for(ReviewModel review : inputArray) {
                outputArray.add(review);
                reviewIdList.add(review.id);
                if(review.childs.size() > 0) {
                    for(ReviewModel child : review.childs) outputArray.add(child);
                }
            }

            return outputArray;
        }
    }

    static class ViewHolder {
        public TextView title;
        public TextView metadata;
        public TextView content;
        public RoundedImageView avatar;
    }

    /**
     * Receives the result of getReviews and updates the progress bar, the list or an error dialog.
     */
    protected class ReviewListener implements ReviewController.GetReviewListener {

        @Override
        public void onFailed(String errorString) {
            // The progress bar is hidden on failure as well as on success.
            mProgressBar.setVisibility(View.INVISIBLE);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            // OK only dismisses the dialog; there is no retry, and the next resume fetches again.
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorString);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(ArrayList<ReviewModel> result) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // The field must be replaced before notifying, because the adapter's
            // notifyDataSetChanged rebuilds its rows from mReviewList.
            mReviewList = result;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores a resource id that onCreateView applies to the root view.
     */
    protected void setBackgroundResource(int resourceId) {
        mBackgroundResource = resourceId;
    }

    protected void setReviewTitleStyle(int color, Typeface typeface, int fontSize) {
        // getResources requires the fragment to be attached, so the style setters only work after
        // attachment; the resolved color is stored, not the color resource id.
        mReviewTitleColor = getResources().getColor(color);
        mReviewTitleTypeface = typeface;
        mReviewTitleFontSize = fontSize;
    }

    protected void setReviewMetaStyle(int color, Typeface typeface, int fontSize) {
        mReviewMetaColor = getResources().getColor(color);
        mReviewMetaTypeface = typeface;
        mReviewMetaFontSize = fontSize;
    }

    protected void setReviewContentStyle(int color, Typeface typeface, int fontSize) {
        mReviewContentColor = getResources().getColor(color);
        mReviewContentTypeface = typeface;
        mReviewContentFontSize = fontSize;
    }

    /**
     * Applied to review rows as they are inflated.
     */
    protected void setReviewBackgroundResource(int resourceId) {
        mReviewBackgroundResource = resourceId;
    }

    /**
     * Works like the review setters but styles reply rows.
     */
    protected void setReplyTitleStyle(int color, Typeface typeface, int fontSize) {
        mReplyTitleColor = getResources().getColor(color);
        mReplyTitleTypeface = typeface;
        mReplyTitleFontSize = fontSize;
    }

    protected void setReplyMetaStyle(int color, Typeface typeface, int fontSize) {
        mReplyMetaColor = getResources().getColor(color);
        mReplyMetaTypeface = typeface;
        mReplyMetaFontSize = fontSize;
    }

    protected void setReplyContentStyle(int color, Typeface typeface, int fontSize) {
        mReplyContentColor = getResources().getColor(color);
        mReplyContentTypeface = typeface;
        mReplyContentFontSize = fontSize;
    }

    protected void setReplyBackgroundResource(int resourceId) {
        mReplyBackgroundResource = resourceId;
    }
}
