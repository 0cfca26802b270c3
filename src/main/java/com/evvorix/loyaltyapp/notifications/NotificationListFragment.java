/*
 * Shows notifications as a paged RecyclerView list in which a trailing progress row fetches the
 * next page when it is bound. onStart clears the notification menu count and calls reloadData,
 * which resets the list to a single progress row and the cursor mLast to null, then calls
 * loadMoreData. Each page from NotificationController becomes seen or unseen rows inserted ahead
 * of the progress row, and mLast is set to the cursor the page returns. The fragment, the adapter
 * and the holders all read the shared mViewItems list, and mLoading keeps a second fetch from
 * starting while one is running.
 */
package com.evvorix.loyaltyapp.notifications;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.DividerItemDecoration;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

public class NotificationListFragment extends BaseFragment {
    private final static String TAG = NotificationListFragment.class.getSimpleName();

    /**
     * These tags are stored in each ViewItem and are also the RecyclerView view types:
     * getItemViewType returns them unchanged and onCreateViewHolder switches on them.
     */
    protected static final int VIEW_TYPE_SEEN_NOTIFICATION = 0;
    protected static final int VIEW_TYPE_UNSEEN_NOTIFICATION = 1;
    protected static final int VIEW_TYPE_PROGRESS = 2;

    /**
     * Drawable resource read from the theme in onCreate; 0 means the attribute is unset, and then
     * no divider decoration is added.
     */
    @DrawableRes
    protected int mListSeparator;

    protected RecyclerView mRecyclerView;
    protected NotificationController mNotificationController;
    protected NotificationAdapter mAdapter;
    protected ArrayList<ViewItem> mViewItems;
    /**
     * Paging cursor from the last completed page: null asks for the first page, and an empty value
     * stops bindProgress from fetching again.
     */
    protected String mLast;
    protected ImageView mBackground;
    protected View mFeedbackView;
    /**
     * True from the start of loadMoreData until either callback runs, so rebinding the progress
     * row meanwhile starts no second request.
     */
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved against the activity's theme; the TypedArray must be recycled once the id is
        // read.
        TypedArray attributes = getActivity().obtainStyledAttributes(R.styleable.la_notification_list);
        mListSeparator = attributes.getResourceId(R.styleable.la_notification_list_la_notification_list_separator, 0);
        attributes.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_list_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.la_notification_list_recycler_view);
        mBackground = (ImageView) view.findViewById(R.id.la_notification_list_feedback_background);
        mFeedbackView = view.findViewById(R.id.la_notification_list_feedback_view);
        mFeedbackView.setVisibility(View.GONE);
        mNotificationController = new NotificationController(getContext());
        mViewItems = new ArrayList<>();
        mAdapter = getAdapter();
        // Ids come from getItemId: the hash of the notification id, or a fixed hash for the
        // progress row.
        mAdapter.setHasStableIds(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(layoutManager);
        if (mListSeparator != 0) {
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), mListSeparator));
        }
        return view;
    }

    public NotificationAdapter getAdapter() {
        return new NotificationAdapter();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Utils.createGAScreenView(getActivity(), R.string.ga_notification_overview);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Zeroes the notification badge count each time the screen starts, then broadcasts so menu
        // and home content can refresh.
        MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.NOTIFICATION, 0);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
        reloadData();
    }

    /**
     * The progress row must be the only item before loading, because onCompleted inserts new rows
     * ahead of a trailing progress row.
     */
    protected void reloadData() {
        mViewItems.clear();
        mViewItems.add(new ViewItemProgress());
        mAdapter.notifyDataSetChanged();
        mLast = null;
        loadMoreData();
    }

    /**
     * Notifications with a detail page count as seen only once read; the others count as seen once
     * shown, and the first time one of those appears unseen it is recorded as seen, so the next
     * load shows it as seen. Rows go in before a trailing progress row: starting from [progress],
     * two notifications are inserted at index 0 and then 1, giving [n1, n2, progress] in page
     * order.
     */
    private void checkForReadedNotifications(ArrayList<NotificationModel> notifications, boolean isLastItemProgress,
                                             ArrayList<ViewItem> viewItems) {
        ViewItem viewItem;

        for (NotificationModel notification : notifications) {
            if (notification.hasDetailPage()) {
                if (MenuCountItemHelper.isItemRead(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId())) {
                    viewItem = new ViewItemSeenNotification(notification);
                } else {
                    viewItem = new ViewItemUnseenNotification(notification);
                }
            } else {
                if (MenuCountItemHelper.isItemSeen(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId())) {
                    viewItem = new ViewItemSeenNotification(notification);
                } else {
                    viewItem = new ViewItemUnseenNotification(notification);
                    MenuCountItemHelper.addSeenItem(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId());
                }
            }

            if (isLastItemProgress) {
                viewItems.add(viewItems.size() - 1, viewItem);
            } else {
                viewItems.add(viewItem);
            }
        }

        // The count is zeroed again after each page because listing the notifications counts as
        // viewing them.
        MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.NOTIFICATION, 0);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
    }

    protected void loadMoreData() {
        mFeedbackView.setVisibility(View.GONE);
        mLoading = true;

        mNotificationController.getNotifications(mLast, new NotificationController.GetNotificationsListener() {
            @Override
            public void onCompleted(@NonNull ArrayList<NotificationModel> notifications, @NonNull String last) {
                mLoading = false;
                boolean isLastItemProgress = false;
                // Checks whether the list ends in a progress row, which is the case after
                // reloadData or after a page that had more to come.
                if (mViewItems.size() != 0) {
                    ViewItem viewItem = mViewItems.get(mViewItems.size() - 1);
                    if (viewItem.mViewType == VIEW_TYPE_PROGRESS) {
                        isLastItemProgress = true;
                    }
                }
                checkForReadedNotifications(notifications, isLastItemProgress, mViewItems);
                // More pages exist only when the cursor is non-empty and this page held at least
                // one notification; then a trailing progress row is kept or added. Otherwise the
                // progress row is removed, and if nothing is left (for example a first page of
                // zero items leaves [progress], which becomes []), the empty-state feedback view
                // and background are shown.
                if (!TextUtils.isEmpty(last) && notifications.size() != 0) {
                    if (!isLastItemProgress) {
                        mViewItems.add(new ViewItemProgress());
                    }
                } else {
                    if (isLastItemProgress) {
                        mViewItems.remove(mViewItems.size() - 1);
                    }
                    if (mViewItems.size() == 0) {
                        mFeedbackView.setVisibility(View.VISIBLE);
                        mBackground.setVisibility(View.VISIBLE);
                    }
                }
                // Saved even when empty, which is what stops bindProgress from requesting more.
                mLast = last;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String errorString) {
                // The progress row stays in the list; another fetch starts only when the adapter
                // binds that row again.
                mLoading = false;
                Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
            }

            // This listener takes its results only through the two-argument onCompleted above.
            @Override
            public void onCompleted(ArrayList<NotificationModel> result) {
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is created in onCreateView, so it can still be null here.
        if (mNotificationController != null) {
            mNotificationController.stop();
        }
    }

    /**
     * Binding also records the id as seen, so every row that reaches the screen is marked; for
     * rows with a detail page, only the read state decides seen versus unseen.
     */
    protected void bindNotification(ViewHolderNotification holder, NotificationModel notification) {
        holder.bindNotification(notification);
        MenuCountItemHelper.addSeenItem(getContext(), MenuCountItemHelper.NOTIFICATION, notification.getId());
    }

    /**
     * Runs whenever the progress row is bound, usually as it scrolls into view, and starts the
     * next page only if no fetch is running and a cursor exists.
     */
    protected void bindProgress() {
        if (!mLoading && !TextUtils.isEmpty(mLast)) {
            loadMoreData();
        }
    }

    /**
     * mViewType decides which subclass the adapter and click handler cast an item to.
     */
    public abstract static class ViewItem {
        int mViewType;
    }

    protected static class ViewItemSeenNotification extends ViewItem {
        final NotificationModel mNotification;

        ViewItemSeenNotification(NotificationModel notification) {
            mViewType = VIEW_TYPE_SEEN_NOTIFICATION;
            mNotification = notification;
        }
    }

    protected static class ViewItemUnseenNotification extends ViewItem {
        final NotificationModel mNotification;

        ViewItemUnseenNotification(NotificationModel notification) {
            mViewType = VIEW_TYPE_UNSEEN_NOTIFICATION;
            mNotification = notification;
        }
    }

    static class ViewItemProgress extends ViewItem {
        ViewItemProgress() {
            mViewType = VIEW_TYPE_PROGRESS;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner class, so it can reach the fragment's mViewItems and context; one click listener is
     * set per row view.
     */
    public class ViewHolderNotification extends ViewHolder implements View.OnClickListener {
        private final NetworkImageView mThumb;
        private final TextView mTitle;
        private final TextView mDescription;
        private final TextView mDateTime;

        ViewHolderNotification(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mThumb = (NetworkImageView) itemView.findViewById(R.id.la_notification_list_item_thumb);
            mTitle = (TextView) itemView.findViewById(R.id.la_notification_list_item_title);
            mDescription = (TextView) itemView.findViewById(R.id.la_notification_list_item_description);
            mDateTime = (TextView) itemView.findViewById(R.id.la_notification_list_item_date);
        }

        void bindNotification(NotificationModel notification) {
            // Set on every bind because rows are recycled; a null image URL likewise clears
            // whatever a recycled row showed before.
            mThumb.setBackground(PlaceholderUtils.getPlaceholderDrawable(getContext()));
            mTitle.setText(notification.getTitle());
            mDescription.setText(notification.getMessage());
            bindDate(notification);

            // Rows without an internal link type are not clickable, and onNotificationClicked
            // checks the same field again.
            if (TextUtils.isEmpty(notification.getInternalLinkType())) {
                itemView.setClickable(false);
            } else {
                itemView.setClickable(true);
            }

            String imageUrl = notification.getThumbUrl();
            if (imageUrl != null && !imageUrl.equals("")) {
                mThumb.setImageUrl(notification.getThumbUrl(), RequestManager.getImageLoader(getContext()));
            } else {
                mThumb.setImageUrl(null, RequestManager.getImageLoader(getContext()));
            }
        }

        private TextView getDateField() {
            return mDateTime;
        }

        private void bindDate(NotificationModel notification) {
            // Shows the date as a span relative to now, such as a number of minutes or days ago.
            CharSequence displayTime = DateUtils.getRelativeTimeSpanString(notification.getDateTime().getTime());
            getDateField().setText(displayTime);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the adapter is being updated and the holder has no
            // valid position; the click is ignored then.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ViewItem viewItem = mViewItems.get(position);
            if (viewItem.mViewType == VIEW_TYPE_SEEN_NOTIFICATION) {
                ViewItemSeenNotification viewItemNotification = (ViewItemSeenNotification) viewItem;
                onNotificationClicked(viewItemNotification.mNotification);
            } else if (viewItem.mViewType == VIEW_TYPE_UNSEEN_NOTIFICATION) {
                ViewItemUnseenNotification viewItemNotification = (ViewItemUnseenNotification) viewItem;
                onNotificationClicked(viewItemNotification.mNotification);
            }
        }

        /**
         * Logs an analytics button event labelled with the title, then navigates only if a link
         * type is present.
         */
        void onNotificationClicked(NotificationModel notification) {
            Utils.createGAEventButtonPress(getContext(), R.string.ga_notification_overview__button, Utils.makeGALabel(notification.getTitle()));

            String internalLinkType = notification.getInternalLinkType();
            if (!TextUtils.isEmpty(internalLinkType)) {
                NavigationHelper.parseInternalLink(getContext(), internalLinkType, notification.getInternalLink());
            }
        }
    }

    protected class NotificationAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;

            // Seen and unseen rows share a holder type and differ only in the layout they inflate.
            switch (viewType) {
                case VIEW_TYPE_SEEN_NOTIFICATION:
                    View seenViewNotification = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item_seen, parent, false);
                    holder = createNotification(seenViewNotification);
                    break;
                case VIEW_TYPE_UNSEEN_NOTIFICATION:
                    View unseenViewNotification = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item_unseen, parent, false);
                    holder = createNotification(unseenViewNotification);
                    break;
                case VIEW_TYPE_PROGRESS:
                    View viewProgress = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item_progress, parent, false);
                    holder = new ViewHolderProgress(viewProgress);
                    break;
                default:
                    holder = new ViewHolder(null);
            }

            return holder;
        }

        /**
         * Single place where notification holders are built, for both seen and unseen layouts.
         */
        ViewHolderNotification createNotification(View ViewNotification) {
            return new ViewHolderNotification(ViewNotification);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The cast for each case matches the tag set by that ViewItem's constructor.
            ViewItem viewItem = mViewItems.get(position);

            switch (viewItem.mViewType) {
                case VIEW_TYPE_SEEN_NOTIFICATION:
                    ViewItemSeenNotification viewItemNotification = (ViewItemSeenNotification) viewItem;
                    bindNotification((ViewHolderNotification) holder, viewItemNotification.mNotification);
                    break;
                case VIEW_TYPE_UNSEEN_NOTIFICATION:
                    ViewItemUnseenNotification viewItemUnseenNotification = (ViewItemUnseenNotification) viewItem;
                    bindNotification((ViewHolderNotification) holder, viewItemUnseenNotification.mNotification);
                    break;
                case VIEW_TYPE_PROGRESS:
                    // Binding the progress row is the paging trigger; it binds no view data.
                    bindProgress();
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mViewItems.size();
        }

        /**
         * Seen and unseen rows for the same notification get the same id, so a row keeps its id
         * when its state changes between reloads.
         */
        @Override
        public long getItemId(int position) {
            ViewItem viewItem = mViewItems.get(position);
            long itemId;
            switch (viewItem.mViewType) {
                case VIEW_TYPE_SEEN_NOTIFICATION:
                    ViewItemSeenNotification viewItemSeenNotification = (ViewItemSeenNotification) viewItem;
                    itemId = viewItemSeenNotification.mNotification.getId().hashCode();
                    break;
                case VIEW_TYPE_UNSEEN_NOTIFICATION:
                    ViewItemUnseenNotification viewItemUnseenNotification = (ViewItemUnseenNotification) viewItem;
                    itemId = viewItemUnseenNotification.mNotification.getId().hashCode();
                    break;
                case VIEW_TYPE_PROGRESS:
                    // The progress row always gets this one fixed id; reloadData and loadMoreData
                    // keep at most one progress row in the list.
                    itemId = "progress".hashCode();
                    break;
                default:
                    itemId = 0;
                    break;
            }
            return itemId;
        }

        @Override
        public int getItemViewType(int position) {
            ViewItem viewItem = mViewItems.get(position);
            return viewItem.mViewType;
        }
    }

    protected class ViewHolderProgress extends ViewHolder {
        ViewHolderProgress(View itemView) {
            super(itemView);
        }
    }
}
