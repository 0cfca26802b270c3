/*
 * Shows the user's favorite coupons as one page inside a parent coupon screen. The list is not
 * fetched here: reloadData copies it from mParentCouponFragment.getFavoriteCoupons() on every
 * resume and every favorite-change notification. It then shows the list, an empty-favorites
 * message or a login prompt, depending on Account.isLoggedIn. The nested adapter reads the same
 * mFavoriteCouponList that onClickCoupon and onCouponDeleted index into, so positions line up
 * across all of them. Deleting a coupon removes it from this list, from stored favorites and from
 * the parent's map.
 */
package com.evvorix.loyaltyapp.coupons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class CouponFavoriteListFragment extends CouponListBaseFragment {
    private static final String TAG = CouponFavoriteListFragment.class.getSimpleName();

    /**
     * The adapter and the click and delete handlers all index this list. It is created once in
     * onCreateView and then cleared and refilled in place, so the adapter keeps reading the same
     * instance.
     */
    protected ArrayList<CouponModel> mFavoriteCouponList;

    protected CouponListAdapter mAdapter;

    /**
     * getItemViewType picks between these by coupon state, but onCreateViewHolder ignores the type
     * and builds the same kind of holder for both.
     */
    protected static final int VIEW_TYPE_COUPON = 0;
    protected static final int VIEW_TYPE_COUPON_EXPIRED = 1;

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;

    protected ProgressBar mProgressBar;

    protected RelativeLayout mFeedbackView;
    protected TextView mFeedbackTextView;
    protected ImageView mFeedbackImageView;
    protected Button mFeedbackLoginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.coupon_list_fragment, container, false);

        mFeedbackView = (RelativeLayout) view.findViewById(R.id.la_coupon_list_feedback_view);
        mFeedbackTextView = (TextView) view.findViewById(R.id.la_coupon_list_feedback);
        mFeedbackImageView = (ImageView) view.findViewById(R.id.la_coupon_list_feedback_image);
        mFeedbackLoginButton = (Button) view.findViewById(R.id.la_coupon_list_feedback_login_button);

        mProgressBar = (ProgressBar) view.findViewById(R.id.la_coupon_list_progress_bar);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.la_coupon_list_recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());

        // The list must exist before onResume calls reloadData. It starts empty, so the adapter
        // reports zero items until then.
        mFavoriteCouponList = new ArrayList<CouponModel>();

        mAdapter = new CouponListAdapter();
        // Stable ids come from getCouponItemId, which is the hash of each coupon's id string.
        mAdapter.setHasStableIds(true);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mProgressBar.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onClickCoupon(int position) {
        // The position indexes mFavoriteCouponList directly. Only a state of exactly "available"
        // opens the detail screen, so clicks on expired coupons or any other state do nothing.
        CouponModel coupon = mFavoriteCouponList.get(position);
        if (coupon.state.equals("available")) {
            Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
            intent.putExtra("coupon", coupon);
            startActivity(LinkingFactory.getIntent(getContext(), intent));
        }
    }

    @Override
    public void notifyFavoriteListChanged(CouponModel coupon) {
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public void onCouponDeleted(CouponModel coupon) {
        // i tracks the matching coupon's position so only that row is animated out. Breaking right
        // after the removal stops the for-each from advancing over the changed list.
        int i = 0;
        for (CouponModel favoriteCoupon : mFavoriteCouponList) {
            if (favoriteCoupon.id.equals(coupon.id)) {
                mFavoriteCouponList.remove(favoriteCoupon);
                mAdapter.notifyItemRemoved(i);
                break;
            }
            i++;
        }
        // Stored favorites and the parent's map are updated even if the coupon was not in this
        // list. If the parent held the coupon, it notifies every child page, which makes this
        // fragment run reloadData as well.
        CouponController.removeFromFavorites(getContext(), coupon.id);
        mParentCouponFragment.removeCoupon(coupon);
    }

    public void reloadData() {
        // Clearing and refilling in place keeps the adapter's list reference valid. The parent
        // returns only favorites it has loaded, sorted by id.
        mFavoriteCouponList.clear();
        mFavoriteCouponList.addAll(mParentCouponFragment.getFavoriteCoupons());

        mProgressBar.setVisibility(View.INVISIBLE);

        // A logged-in user with zero favorites sees the empty-favorites text. A logged-out user
        // always gets the login prompt, whatever the list holds.
        if (Account.isLoggedIn(getContext())) {
            if (mFavoriteCouponList.size() == 0) {
                mFeedbackView.setVisibility(View.VISIBLE);
                mFeedbackTextView.setText(R.string.la_coupon_list_feedback_fav_text);
                mRecyclerView.setVisibility(View.INVISIBLE);
            } else {
                mFeedbackView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            mFeedbackLoginButton.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mFeedbackView.setVisibility(View.VISIBLE);
            mFeedbackTextView.setText(R.string.la_coupon_list_feedback_fav_login_text);

            mFeedbackLoginButton.setVisibility(View.VISIBLE);
            mFeedbackLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    startActivity(LinkingFactory.getIntent(getContext(), intent));
                }
            });
        }

        // The full refresh runs in every branch, because the list contents were replaced
        // wholesale.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected long getCouponItemId(int position) {
        CouponModel coupon = mFavoriteCouponList.get(position);
        // For example, id "abc" gives "abc".hashCode() widened to long. -1 is returned only for a
        // null entry in the list.
        return coupon == null ? -1 : coupon.id.hashCode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // A screen view is recorded each time the tab becomes visible to the user, not when
            // the fragment is created.
            Utils.createGAScreenView(getActivity(), R.string.ga_coupon_favorites);
        }
    }

    protected class CouponListAdapter extends RecyclerView.Adapter<CouponListBaseFragment.ViewHolder> {
        @Override
        public CouponListBaseFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateCouponViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(final CouponListBaseFragment.ViewHolder holder, final int position) {
            final CouponModel coupon = mFavoriteCouponList.get(position);
            Log.d(TAG, "onBindViewHolder position: " + position + ", name: " + coupon.name + " id: " + coupon.id);

            // Binding is delegated to the base fragment, using the coupon at the same position.
            onBindCouponViewHolder((CouponListBaseFragment.ViewHolderCoupon) holder, mFavoriteCouponList.get(position));
        }

        @Override
        public int getItemCount() {
            return mFavoriteCouponList.size();
        }

        @Override
        public long getItemId(int position) {
            return getCouponItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // The default is the regular type. Only the state "expired", compared
            // case-sensitively, switches it.
            int viewType = VIEW_TYPE_COUPON;

            CouponModel coupon = mFavoriteCouponList.get(position);

            if (coupon.state.equals("expired")) {
                viewType = VIEW_TYPE_COUPON_EXPIRED;
            }

            return viewType;
        }
    }
}
