package com.evvorix.lastdlib;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above its items, like the headers of a ListView. Each header takes a
 * full row: the grid shows it in the row's first cell, stretched over the whole width, and fills
 * the rest of the row with empty cells.
 * <p/>
 * The item click listener gets grid cell positions: each header takes a whole row of cells, so with
 * one header and two columns the first item is at position 2.
 * <p/>
 * Headers must be added before {@link #setAdapter}.
 */
public class HeaderGridView extends GridView {

    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<>();

    /**
     * A header view, the full-width container it is shown in, and its item data.
     */
    private static class FixedViewInfo {
        public View view;
        public ViewGroup viewContainer;
        public Object data;
        public boolean isSelectable;
    }

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the number of columns is only known after measuring.
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    /**
     * Adds a header above the items.
     *
     * @param v            the header view
     * @param data         the item data of the header
     * @param isSelectable whether the header can be clicked
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        ListAdapter adapter = getAdapter();
        if (adapter != null && !(adapter instanceof HeaderViewGridAdapter)) {
            throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
        }

        FixedViewInfo info = new FixedViewInfo();
        FrameLayout container = new FullWidthFixedViewLayout(getContext());
        container.addView(v);
        info.view = v;
        info.viewContainer = container;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);

        if (adapter != null) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeaderViewInfos.size() > 0) {
            HeaderViewGridAdapter headerAdapter = new HeaderViewGridAdapter(mHeaderViewInfos, adapter);
            headerAdapter.setNumColumns(getNumColumns());
            super.setAdapter(headerAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * Container of a header: it measures itself as wide as the grid's content area, not as wide
     * as the cell it sits in.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {

        public FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int targetWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.getMode(widthMeasureSpec));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell after a header. GridView places the next row below the last cell of a row, so
     * the filler takes the height of its header, which the grid measured just before it.
     */
    private static class FillerView extends View {

        private final View mHeaderContainer;

        public FillerView(Context context, View headerContainer) {
            super(context);
            mHeaderContainer = headerContainer;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), mHeaderContainer.getMeasuredHeight());
        }
    }

    /**
     * Adapter that puts a row per header before the items of the wrapped adapter: the header in
     * the first cell and empty, disabled cells of the header's height after it.
     */
    private static class HeaderViewGridAdapter implements ListAdapter {

        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final ListAdapter mAdapter;
        private final ArrayList<FixedViewInfo> mHeaderViewInfos;
        private int mNumColumns = 1;

        public HeaderViewGridAdapter(ArrayList<FixedViewInfo> headerViewInfos, ListAdapter adapter) {
            mAdapter = adapter;
            mHeaderViewInfos = headerViewInfos;
        }

        /**
         * Values below 1, such as AUTO_FIT before the first measure, count as 1.
         */
        public void setNumColumns(int numColumns) {
            int columns = Math.max(numColumns, 1);
            if (mNumColumns != columns) {
                mNumColumns = columns;
                notifyDataSetChanged();
            }
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        private int getHeaderCells() {
            return mHeaderViewInfos.size() * mNumColumns;
        }

        @Override
        public int getCount() {
            int count = getHeaderCells();
            if (mAdapter != null) {
                count += mAdapter.getCount();
            }
            return count;
        }

        @Override
        public boolean isEmpty() {
            return mAdapter == null || mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // The filler cells of a header row are never enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCells();
            if (position < headerCells) {
                return position % mNumColumns == 0
                        && mHeaderViewInfos.get(position / mNumColumns).isSelectable;
            }
            return mAdapter != null && mAdapter.isEnabled(position - headerCells);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCells();
            if (position < headerCells) {
                if (position % mNumColumns == 0) {
                    return mHeaderViewInfos.get(position / mNumColumns).data;
                }
                return null;
            }
            return mAdapter == null ? null : mAdapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCells();
            if (position >= headerCells && mAdapter != null) {
                return mAdapter.getItemId(position - headerCells);
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCells();
            if (position < headerCells) {
                ViewGroup headerContainer = mHeaderViewInfos.get(position / mNumColumns).viewContainer;
                if (position % mNumColumns == 0) {
                    return headerContainer;
                }

                View filler = new FillerView(parent.getContext(), headerContainer);
                filler.setVisibility(View.INVISIBLE);
                return filler;
            }
            return mAdapter.getView(position - headerCells, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCells();
            if (position < headerCells) {
                // Header rows are not recycled.
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return mAdapter == null ? AdapterView.ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter == null ? 1 : mAdapter.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }
    }
}
