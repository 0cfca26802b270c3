/*
 * Shows a paged coupon list in a RecyclerView: first a notice about unclaimed saver books, then a
 * unique-coupon section, then a generic-coupon section. Each onResume calls loadData, which clears
 * the list and steps mLoadingState through saver books, unique coupons and generic coupons. Each
 * listener's success callback appends rows and calls loadMore again to start the next fetch. Rows
 * are held in mViewItems as small ViewItem objects, and their mViewType picks the holder the
 * adapter creates and binds. While loading, a progress row stays last, new rows go just before it,
 * and it is removed when the final generic page arrives.
 */
package com.evvorix.loyaltyapp.coupons;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.saverbook.SaverBookActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.SaverBookDetailActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookModel;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * mCouponController and mParentCouponFragment are not declared here and come from
 * CouponListBaseFragment. The parent fragment is kept in step through addCoupons and removeCoupon.
 */
public class CouponListFragment extends CouponListBaseFragment {
    private static final String TAG = CouponListFragment.class.getSimpleName();

    /**
     * Kept only in source; it marks mLoadingState as holding one of the LOADING_ constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadingState{}
    /**
     * Steps in the order loadMore moves through them: saver books, then unique pages, then generic
     * pages, then completed. NONE is the value before the first loadData.
     */
    protected static final int LOADING_NONE = 0;
    protected static final int LOADING_SAVER_BOOK = 1;
    protected static final int LOADING_UNIQUE = 2;
    protected static final int LOADING_GENERIC = 3;
    protected static final int LOADING_COMPLETED = 4;

    /**
     * Stored in ViewItem.mViewType and returned by getItemViewType. Both onCreateViewHolder and
     * onBindViewHolder switch on these values, so they must stay distinct and match the ViewItem
     * subclass that sets each one.
     */
    protected static final int VIEW_TYPE_HEADER = 0;
    protected static final int VIEW_TYPE_COUPON = 1;
    protected static final int VIEW_TYPE_COUPON_EXPIRED = 2;
    protected static final int VIEW_TYPE_HAS_UNCLAIMED = 3;
    protected static final int VIEW_TYPE_PROGRESS = 4;
    protected static final int VIEW_TYPE_LOGIN = 5;
    protected static final int VIEW_TYPE_FEEDBACK = 6;

    protected ProgressBar mProgressBar;
    protected RelativeLayout mFeedbackView;
    protected TextView mFeedbackTextView;
    protected ImageView mFeedbackImageView;
    protected RecyclerView mRecyclerView;
    protected SaverBookController mSaverBookController;
    /**
     * Backing list for the adapter. Positions given to click and bind callbacks index into it, so
     * every change must be followed by the matching adapter notify call.
     */
    protected ArrayList<ViewItem> mViewItems;
    /**
     * Saver books whose stamps are complete. GetSaverBookListener fills it, and
     * onBindUnclaimedViewHolder reads it.
     */
    protected ArrayList<SaverBookModel> mUnclaimSaverBooks;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected CouponListAdapter mAdapter;

    /**
     * Decides which fetch loadMore starts next.
     */
    protected @LoadingState int mLoadingState = LOADING_NONE;
    /**
     * Paging cursor. Null asks for a first page, and the id returned by the controller asks for
     * the following page. A null returned by the controller means the current section has no more
     * pages.
     */
    protected String mLastCouponId = null;


    /**
     * method is responsible to create the fragment view. 
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.coupon_list_fragment, container, false);
        
        mFeedbackView = (RelativeLayout) view.findViewById(R.id.la_coupon_list_feedback_view);
        mFeedbackImageView = (ImageView) view.findViewById(R.id.la_coupon_list_feedback_image);
        mFeedbackTextView = (TextView) view.findViewById(R.id.la_coupon_list_feedback);
        mProgressBar = (ProgressBar) view.findViewById(R.id.la_coupon_list_progress_bar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.la_coupon_list_recycler_view);
        // Created for each new view; onStop stops it.
        mSaverBookController = new SaverBookController(getActivity());
        mViewItems = new ArrayList<>();
        mUnclaimSaverBooks = new ArrayList<>();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mAdapter = new CouponListAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        return view;
    }

    /**
     * method tracks the screen view when the fragment becomes visible to the user. 
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Records the screen only when the hint is true, since the same callback also reports the
        // fragment becoming hidden.
        if(isVisibleToUser) {
            Utils.createGAScreenView(getActivity(), R.string.ga_coupon_overview);
        }
    }

    /**
     * method is called when the fragment becomes visible to the user. 
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the whole list on every resume, so sections that depend on login reflect the
        // current account after returning from another screen.
        loadData();
    }

    /**
     * method is called when the fragment is not visible to the user anymore.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The controller is null until onCreateView has run.
        if(mSaverBookController != null) {
            mSaverBookController.stop();
        }
    }

    /**
     * method is responsible to handle that the user clicks the coupon
     */
    @Override
    public void onClickCoupon(int position) {
        // The position indexes mViewItems, the same list the adapter reads.
        ViewItem viewItem = mViewItems.get(position);

        if (viewItem instanceof CouponViewItem) {
            CouponViewItem couponViewItem = (CouponViewItem)viewItem;

            // Only coupons in state "available" open the detail screen. Expired coupons are
            // CouponExpiredViewItem rows and fail the instanceof test, and any other state does
            // nothing.
            if (couponViewItem.mCoupon.state.equals("available")) {
                Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
                intent.putExtra("coupon", couponViewItem.mCoupon);
                startActivity(LinkingFactory.getIntent(getContext(), intent));
            }
        }
    }

    /**
     * method is responsible to notify the fragment that the favorite state of the coupon has changed
     */
    @Override
    public void notifyFavoriteListChanged(CouponModel coupon) {
        if (coupon != null) {
            // Linear search for the first row whose coupon id matches. Headers and other rows
            // still count toward the index but never match. Example: with [header, c1, c2,
            // progress] and c2, the loop stops at index 2.
            int index = 0;

            for (ViewItem viewItem : mViewItems) {
                CouponModel viewItemCoupon = null;

                if (viewItem.mViewType == VIEW_TYPE_COUPON) {
                    CouponViewItem couponViewItem = (CouponViewItem) viewItem;
                    viewItemCoupon = couponViewItem.mCoupon;
                } else if (viewItem.mViewType == VIEW_TYPE_COUPON_EXPIRED) {
                    CouponExpiredViewItem couponViewItem = (CouponExpiredViewItem) viewItem;
                    viewItemCoupon = couponViewItem.mCoupon;
                }

                if(viewItemCoupon != null && viewItemCoupon.id.equals(coupon.id)) {
                    break;
                }

                index++;
            }

            // With no match the loop runs out, leaving index equal to the size, so nothing is
            // notified.
            if (index < mViewItems.size()) {
                mAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * method is responsible to notify the fragment that the coupon has been deleted
     */
    @Override
    public void onCouponDeleted(CouponModel coupon) {
        // Uses the same search as notifyFavoriteListChanged, but removes the matching row.
        // Breaking right after remove keeps the for-each loop from continuing over a changed list.
        int index = 0;
        int oldSize = mViewItems.size();

        for (ViewItem viewItem : mViewItems) {
            CouponModel viewItemCoupon = null;

            if (viewItem.mViewType == VIEW_TYPE_COUPON) {
                CouponViewItem couponViewItem = (CouponViewItem) viewItem;
                viewItemCoupon = couponViewItem.mCoupon;
            } else if (viewItem.mViewType == VIEW_TYPE_COUPON_EXPIRED) {
                CouponExpiredViewItem couponViewItem = (CouponExpiredViewItem) viewItem;
                viewItemCoupon = couponViewItem.mCoupon;
            }

            if(viewItemCoupon != null && viewItemCoupon.id.equals(coupon.id)) {
                mViewItems.remove(viewItem);
                break;
            }

            index++;
        }

        // The id is removed from favorites whether or not a row matched.
        CouponController.removeFromFavorites(getContext(), coupon.id);
        // A smaller size shows that a row was removed, and index then holds its former position.
        if (mViewItems.size() < oldSize) {
            mAdapter.notifyItemRemoved(index);
        }
        // The parent's own coupon collection is updated as well.
        mParentCouponFragment.removeCoupon(coupon);
    }


    protected void loadData() {
        // Shows the spinner, hides the list and the feedback view, and clears the rows with the
        // adapter told. It then restarts the sequence from saver books with no cursor.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        mFeedbackView.setVisibility(View.INVISIBLE);
        mViewItems.clear();
        mAdapter.notifyDataSetChanged();
        mLoadingState = LOADING_SAVER_BOOK;
        mLastCouponId = null;
        loadMore();
    }

    protected void loadMore() {
        // Each case either starts an async fetch whose listener calls loadMore again, or, when
        // logged out, advances the state and recurses at once. COMPLETED and NONE do nothing.
        switch (mLoadingState) {
            case LOADING_SAVER_BOOK: {
                mProgressBar.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                // Seeds the list as [unique header, progress]. From here every insert goes at size
                // - 1, so the progress row stays last.
                mViewItems.add(new HeaderViewItem(R.string.la_coupon_list_header_unique));
                mViewItems.add(new ProgressViewItem());
                mAdapter.notifyItemRangeChanged(0, 2);

                if (Account.isLoggedIn(getContext())) {
                    mSaverBookController.getSaverBooks(new GetSaverBookListener(), null);
                } else {
                    mLastCouponId = null;
                    mLoadingState = LOADING_UNIQUE;
                    loadMore();
                }

                break;
            }
            case LOADING_UNIQUE: {
                if(Account.isLoggedIn(getContext())) {
                    mCouponController.getCoupons(new GetUniqueCouponsListener(), "unique", null, mLastCouponId);
                } else {
                    // Logged-out trace: [unique header, progress] becomes [unique header, login,
                    // progress]. onUniqueCouponsLoaded then gives [unique header, login, generic
                    // header, progress], and loadMore fetches generic coupons.
                    int insertIndex = mViewItems.size() - 1;
                    mViewItems.add(insertIndex, new LoginViewItem());
                    mAdapter.notifyItemInserted(insertIndex);
                    onUniqueCouponsLoaded();
                    loadMore();
                }

                break;
            }
            case LOADING_GENERIC:
                // Generic coupons are fetched whether or not the user is logged in.
                mCouponController.getCoupons(new GetGenericCouponsListener(), "generic", null, mLastCouponId);
                break;
            default:
                break;
        }
    }

    protected void onUniqueCouponsLoaded() {
        // Closes the unique section by inserting the generic header before the progress row. It
        // resets the cursor so generic paging starts from its first page and moves the state to
        // GENERIC. The caller must call loadMore afterwards.
        int insertIndex = mViewItems.size() - 1;
        mLastCouponId = null;
        mViewItems.add(insertIndex, new HeaderViewItem(R.string.la_coupon_list_header_generic));
        mAdapter.notifyItemInserted(insertIndex);
        mLoadingState = LOADING_GENERIC;
    }

    protected void onGenericCouponsLoader() {
        // the progress item is always the last item
        int progressIndex = mViewItems.size() - 1;
        mViewItems.remove(progressIndex);
        mAdapter.notifyItemRemoved(progressIndex);
        mLoadingState = LOADING_COMPLETED;
        boolean hasCoupons = false;

        // Scans for any coupon row, active or expired. If none is found, the whole list is hidden
        // behind the feedback view, even when header or login rows exist.
        for (ViewItem viewItem : mViewItems) {
            if (viewItem.mViewType == VIEW_TYPE_COUPON || viewItem.mViewType == VIEW_TYPE_COUPON_EXPIRED) {
                hasCoupons = true;
                break;
            }
        }

        if (!hasCoupons) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mFeedbackView.setVisibility(View.VISIBLE);
            mFeedbackTextView.setText(R.string.la_coupon_list_feedback_text);
        }
    }


    /**
     * Each subclass sets mViewType in its constructor. The adapter casts rows by this value, so a
     * subclass must set the type that matches its class.
     */
    abstract static class ViewItem {
        public int mViewType;
    }

    static class HeaderViewItem extends ViewItem {
        @StringRes
        public int mTitleResId;

        public HeaderViewItem(@StringRes int titleResId) {
            mViewType = VIEW_TYPE_HEADER;
            mTitleResId = titleResId;
        }
    }

    static class CouponViewItem extends ViewItem {
        public CouponModel mCoupon;

        public CouponViewItem(CouponModel coupon) {
            mViewType = VIEW_TYPE_COUPON;
            mCoupon = coupon;
        }
    }

    static class CouponExpiredViewItem extends ViewItem {
        public CouponModel mCoupon;

        public CouponExpiredViewItem(CouponModel coupon) {
            mViewType = VIEW_TYPE_COUPON_EXPIRED;
            mCoupon = coupon;
        }
    }

    /**
     * Carries no data; its text and button target come from mUnclaimSaverBooks at bind time.
     */
    static class HasUnclaimedViewItem extends ViewItem {
        public HasUnclaimedViewItem() {
            mViewType = VIEW_TYPE_HAS_UNCLAIMED;
        }
    }

    static class ProgressViewItem extends ViewItem {
        public ProgressViewItem() {
            mViewType = VIEW_TYPE_PROGRESS;
        }
    }

    static class LoginViewItem extends ViewItem {
        public LoginViewItem() {
            mViewType = VIEW_TYPE_LOGIN;
        }
    }

    static class FeedbackViewItem extends ViewItem {
        @StringRes
        public int mFeedbackResId;

        public FeedbackViewItem(@StringRes int feedbackResId) {
            mViewType = VIEW_TYPE_FEEDBACK;
            mFeedbackResId = feedbackResId;
        }
    }

    protected class ViewHolderUnclaimed extends ViewHolder {
        public TextView mText;
        public Button mButton;

        public ViewHolderUnclaimed(View itemView) {
            super(itemView);

            mText = (TextView) itemView.findViewById(R.id.la_coupon_list_item_unclaimed_text);
            mButton = (Button) itemView.findViewById(R.id.la_coupon_list_item_unclaimed_button);
        }
    }

    protected class ViewHolderHeader extends ViewHolder {
        public TextView mTitle;

        public ViewHolderHeader(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.la_coupon_list_item_header_title);
        }
    }

    protected class ViewHolderLogin extends ViewHolder {
        public Button mButton;

        public ViewHolderLogin(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.la_coupon_list_item_login_button);
        }
    }

    /**
     * Has no views to bind, and onBindViewHolder has no case for progress rows.
     */
    protected class ViewHolderProgress extends ViewHolder {
        public ViewHolderProgress(View itemView) {
            super(itemView);
        }
    }

    protected class ViewHolderFeedback extends ViewHolder {
        public TextView mFeedback;

        public ViewHolderFeedback(View itemView) {
            super(itemView);
            mFeedback = (TextView) itemView.findViewById(R.id.la_coupon_list_item_feedback_title);
        }
    }

    /**
     * All four methods read mViewItems directly, so the list and the notify calls define what is
     * shown.
     */
    protected class CouponListAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;

            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    View listHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_header, parent, false);
                    holder = new ViewHolderHeader(listHeaderView);
                    break;
                }
                case VIEW_TYPE_HAS_UNCLAIMED: {
                    View hasUnclaimedItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_unclaimed, parent, false);
                    holder = new ViewHolderUnclaimed(hasUnclaimedItemView);
                    break;
                }
                // Both coupon types share one holder from onCreateCouponViewHolder. They are told
                // apart only by which ViewItem class carries the coupon.
                case VIEW_TYPE_COUPON:
                case VIEW_TYPE_COUPON_EXPIRED: {
                    holder = onCreateCouponViewHolder(parent);
                    break;
                }
                case VIEW_TYPE_PROGRESS: {
                    View progressItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_progress, parent, false);
                    holder = new ViewHolderProgress(progressItemView);
                    break;
                }
                case VIEW_TYPE_LOGIN: {
                    View loginItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_login, parent, false);
                    holder = new ViewHolderLogin(loginItemView);
                    break;
                }
                case VIEW_TYPE_FEEDBACK: {
                    View feedbackItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_feedback, parent, false);
                    holder = new ViewHolderFeedback(feedbackItemView);
                    break;
                }
                default:
                    holder = new ViewHolder(null);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ViewItem viewItem = mViewItems.get(position);

            // The casts rely on the holder having been created for the same view type, which
            // getItemViewType reports from the same row.
            switch (viewItem.mViewType) {
                case VIEW_TYPE_HEADER:
                    onBindHeaderViewHolder((ViewHolderHeader)holder, (HeaderViewItem)viewItem);
                    break;
                case VIEW_TYPE_HAS_UNCLAIMED:
                    onBindUnclaimedViewHolder((ViewHolderUnclaimed) holder);
                    break;
                case VIEW_TYPE_COUPON:
                case VIEW_TYPE_COUPON_EXPIRED: {
                    if (viewItem.mViewType == VIEW_TYPE_COUPON) {
                        CouponViewItem couponViewItem = (CouponViewItem)viewItem;
                        onBindCouponViewHolder((ViewHolderCoupon) holder, couponViewItem.mCoupon);
                    } else {
                        CouponExpiredViewItem couponExpiredViewItem = (CouponExpiredViewItem)viewItem;
                        onBindCouponViewHolder((ViewHolderCoupon)holder, couponExpiredViewItem.mCoupon);
                    }
                    break;
                }
                case VIEW_TYPE_LOGIN:
                    onBindLoginViewHolder((ViewHolderLogin) holder);
                    break;
                case VIEW_TYPE_FEEDBACK:
                    onBindFeedbackViewHolder((ViewHolderFeedback)holder, (FeedbackViewItem)viewItem);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mViewItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            ViewItem viewItem = mViewItems.get(position);
            return viewItem.mViewType;
        }
    }
    
    protected void onBindHeaderViewHolder(ViewHolderHeader headerHolder, HeaderViewItem headerViewItem) {
        headerHolder.mTitle.setText(headerViewItem.mTitleResId);
    }

    protected void onBindUnclaimedViewHolder(ViewHolderUnclaimed viewHolderUnclaimed) {
        // With exactly one unclaimed book, the row names it and opens its detail screen. With any
        // other count, a generic text opens the saver book list.
        if (mUnclaimSaverBooks.size() == 1) {
            // Declared final so the click listener can capture it.
            final SaverBookModel saverBook = mUnclaimSaverBooks.get(0);
            viewHolderUnclaimed.mText.setText(getString(R.string.la_coupon_list_item_unclaimed_single, saverBook.title));
            viewHolderUnclaimed.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SaverBookDetailActivity.class);
                    intent.putExtra("SaverBookTag", saverBook);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            });
        } else {
            viewHolderUnclaimed.mText.setText(R.string.la_coupon_list_item_unclaimed_multiple);
            viewHolderUnclaimed.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SaverBookActivity.class);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            });
        }
    }

    protected void onBindLoginViewHolder(ViewHolderLogin viewHolderLogin) {
        // Opens registration. The list reloads through onResume when the user returns.
        viewHolderLogin.mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RegisterActivity.class);
                startActivity(LinkingFactory.getIntent(getContext(), intent));
            }
        });
    }

    protected void onBindFeedbackViewHolder(ViewHolderFeedback feedbackHolder, FeedbackViewItem feedbackViewItem) {
        feedbackHolder.mFeedback.setText(feedbackViewItem.mFeedbackResId);
    }

    protected class GetGenericCouponsListener implements CouponController.CouponControllerListener {

        /**
         * Hides the fragment spinner and shows a toast. mLoadingState is left unchanged and
         * loadMore is not called, so the progress row stays until the next loadData.
         */
        @Override
        public void onFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(ArrayList<CouponModel> couponList, String lastCouponId) {
            // The parent receives every page's coupons, including expired ones.
            mParentCouponFragment.addCoupons(couponList);

            int oldSize = mViewItems.size();
            ArrayList<String> idList = new ArrayList<>();

            // new items go before the trailing progress item
            for (CouponModel coupon : couponList) {
                if (coupon.state.equals("expired")) {
                    mViewItems.add(mViewItems.size() - 1, new CouponExpiredViewItem(coupon));
                } else {
                    mViewItems.add(mViewItems.size() - 1, new CouponViewItem(coupon));
                }
                idList.add(coupon.id);
            }

            // The new rows begin where the progress row used to be. Example: [.., generic header,
            // progress] has size 6, three coupons land at positions 5 to 7, and the call is
            // notifyItemRangeInserted(5, 3). An empty page notifies a zero-length range.
            mAdapter.notifyItemRangeInserted(oldSize - 1, couponList.size());
            mLastCouponId = lastCouponId;

            // Null means the last page was received. Otherwise the state stays GENERIC, and
            // loadMore fetches the next page using the new cursor.
            if(lastCouponId == null) {
                onGenericCouponsLoader();
            } else {
                loadMore();
            }
        }
    }

    protected class GetUniqueCouponsListener implements CouponController.CouponControllerListener {

        @Override
        public void onFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(ArrayList<CouponModel> couponList, String lastCouponId) {
            // Rows are inserted the same way as in GetGenericCouponsListener, ahead of the
            // trailing progress row.
            mParentCouponFragment.addCoupons(couponList);

            int oldSize = mViewItems.size();
            ArrayList<String> idList = new ArrayList<>();

            for (CouponModel coupon : couponList) {
                if (coupon.state.equals("expired")) {
                    mViewItems.add(mViewItems.size() - 1, new CouponExpiredViewItem(coupon));
                } else {
                    mViewItems.add(mViewItems.size() - 1, new CouponViewItem(coupon));
                }
                idList.add(coupon.id);
            }

            // mLastCouponId still holds the cursor this request used, so null with an empty list
            // means the first page was empty. In that case a feedback row is inserted in place of
            // coupons. An empty later page inserts nothing.
            if (mLastCouponId == null && couponList.size() == 0) {
                mViewItems.add(mViewItems.size() - 1, new FeedbackViewItem(R.string.la_coupon_list_feedback_no_unique_coupons));
                mAdapter.notifyItemRangeInserted(oldSize - 1, 1);
            } else if (couponList.size() != 0) {
                mAdapter.notifyItemRangeInserted(oldSize - 1, couponList.size());
            }

            mLastCouponId = lastCouponId;

            // The last unique page closes the section and switches the state to GENERIC. The
            // loadMore call that follows then fetches either the next unique page or the first
            // generic page.
            if(lastCouponId == null) {
                onUniqueCouponsLoaded();
            }

            loadMore();
        }
    }

    protected class GetSaverBookListener implements SaverBookController.SaverBookControllerListener {
        @Override
        public void onLoadingFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<SaverBookModel> saverBookList) {
            // Cleared first so that repeated loads do not accumulate books.
            mUnclaimSaverBooks.clear();

            for(SaverBookModel saverBook : saverBookList) {
                // A book counts as unclaimed only when rewardedStamps exactly equals stampsNeeded.
                if (saverBook.rewardedStamps == saverBook.stampsNeeded) {
                    mUnclaimSaverBooks.add(saverBook);
                }
            }

            // The notice row is added only if at least one book qualifies. It sits between the
            // unique header and the progress row.
            if (mUnclaimSaverBooks.size() != 0) {
                int insertIndex = mViewItems.size() - 1;
                mViewItems.add(insertIndex, new HasUnclaimedViewItem());
                mAdapter.notifyItemInserted(insertIndex);
            }

            // The flow always advances to unique coupons, whether or not a notice was added.
            mLoadingState = LOADING_UNIQUE;
            loadMore();
        }
    }
}
