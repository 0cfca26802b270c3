/*
 * Shows a settings screen as a RecyclerView of section headers and switch rows, built once when
 * the view is created. buildSettingsList merges the push and location sub-lists into one flat
 * list, putting a header before each section that has items. The adapter reads that shared list to
 * pick a layout and fill each row. The location row's switch saves the user's opt-out through
 * GeofenceController and starts a new PlotProjectController, which the fragment keeps so it can
 * pass on permission results and stop it in onStop.
 */
package com.evvorix.loyaltyapp.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;
import com.evvorix.loyaltyapp.geofencing.PlotProjectController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class SettingsFragment extends BaseFragment {
    /**
     * Null until the location switch is first toggled, which is why onStop and permission
     * forwarding both check it before use.
     */
    protected PlotProjectController mPlotProjectController;

    // View controls and adapter
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;
    protected SettingsListAdapter mAdapter;
    protected ProgressBar mProgressBar;

    // Settings list data elements
    protected ArrayList<SettingsItem> mLocationItemsList;
    protected ArrayList<SettingsItem> mPushItemsList;
    /**
     * Flat list the adapter indexes by position, with each header directly followed by its
     * section's items. With no push items and one location item it holds two entries: the location
     * header at 0 and the location switch at 1.
     */
    protected ArrayList<SettingsItem> mSettingsList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.la_settings_recycler_view);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.la_settings_progressbar);

        mAdapter = new SettingsListAdapter();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter is attached before this list exists. The list is filled synchronously here,
        // before the view is returned, so no change notification is sent.
        buildSettingsList();
        // Building the list finishes above, so the progress bar is hidden straight away.
        mProgressBar.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so returning to this screen records another
        // screen view under the ga_settings label.
        Utils.createGAScreenView(getActivity(), R.string.ga_settings);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A controller only exists if the switch was toggled during this fragment's life.
        if(mPlotProjectController!=null) {
            mPlotProjectController.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The location permission the switch's controller asked for, handed on by HomeActivity.
        if (mPlotProjectController != null) {
            mPlotProjectController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void buildPushSettingsList() {
        // Left empty, so buildSettingsList adds no push header or rows. Because the method is
        // protected, a subclass can override it to supply push items.
        mPushItemsList = new ArrayList<>();
    }

    protected void buildLocationSettingsList() {
        mLocationItemsList = new ArrayList<>();

        SettingsItem locationItem = new SettingsItem();
        locationItem.name = getResources().getString(R.string.la_settings_location_item);
        locationItem.type = SettingsItem.Type.ITEM;
        locationItem.itemType = SettingsItem.ItemType.LOCATION;
        // setListItemViewHolder matches this id to wire up the geofence switch. A row with any
        // other id would show its text but have no checked state and no listener.
        locationItem.id = "plot";
        mLocationItemsList.add(locationItem);
    }

    protected void buildSettingsList() {
        buildPushSettingsList();
        buildLocationSettingsList();

        mSettingsList = new ArrayList<>();

        // A section's header is added only when that section has items, so an empty section leaves
        // no orphan header.
        if(mPushItemsList!=null && mPushItemsList.size()>0) {
            SettingsItem item = new SettingsItem();
            item.name = getResources().getString(R.string.la_settings_push_header);
            item.type = SettingsItem.Type.HEADER;
            mSettingsList.add(item);

            mSettingsList.addAll(mPushItemsList);
        }

        if(mLocationItemsList!=null && mLocationItemsList.size()>0) {
            SettingsItem item = new SettingsItem();
            item.name = getResources().getString(R.string.la_settings_location_header);
            item.type = SettingsItem.Type.HEADER;
            mSettingsList.add(item);

            mSettingsList.addAll(mLocationItemsList);
        }
    }

    protected class SettingsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ITEM = 1;

        @Override
        public int getItemViewType(int position) {
            // The row's type field alone decides header versus switch layout. Any other type falls
            // through to -1.
            SettingsItem item = mSettingsList.get(position);

            if(item.type == SettingsItem.Type.HEADER) {
                return VIEW_TYPE_HEADER;
            } else if(item.type == SettingsItem.Type.ITEM) {
                return VIEW_TYPE_ITEM;
            }

            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder viewHolder=null;

            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item_header, parent, false);
                    viewHolder = new HeaderViewHolder(view);
                    break;
                }
                case VIEW_TYPE_ITEM: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_list_item, parent, false);
                    viewHolder = new ViewHolder(view);
                    break;
                }
                default: {
                    break;
                }
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is worked out again from the position, so each cast matches the holder
            // class that onCreateViewHolder made for that type.
            int viewType = getItemViewType(position);

            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    setListItemHeaderViewHolder((HeaderViewHolder) holder, position);
                    break;
                }
                case VIEW_TYPE_ITEM: {
                    setListItemViewHolder((ViewHolder)holder, position);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Guards against null because the adapter is set on the RecyclerView before
            // buildSettingsList has created the list.
            return mSettingsList==null ? 0 : mSettingsList.size();
        }
    }

    protected void setListItemHeaderViewHolder(HeaderViewHolder holder, int position) {
        SettingsItem item = mSettingsList.get(position);
        holder.title.setText(item.name);
    }

    protected void setListItemViewHolder(ViewHolder holder, int position) {
        SettingsItem item = mSettingsList.get(position);
        holder.itemSwitch.setText(item.name);

        // Only the row with id "plot" gets switch behaviour. itemType is not consulted here.
        if(item.id.equals("plot")) {
            // The switch shows the inverse of the stored user-disabled flag, so it reads as on
            // unless the user has turned geofencing off.
            if (GeofenceController.getUserDisabled(getActivity())) {
                holder.itemSwitch.setChecked(false);
            } else {
                holder.itemSwitch.setChecked(true);
            }

            // The listener is set after setChecked, so restoring the stored state on a newly
            // created holder does not count as a user toggle.
            holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch off stores disabled as true, and turning it on stores
                    // false.
                    GeofenceController.setUserDisabled(getActivity(), !isChecked);
                    // Each toggle builds and initialises a fresh controller; any earlier one is
                    // stopped first, so onStop only has the latest one left to stop.
                    if (mPlotProjectController != null) {
                        mPlotProjectController.stop();
                    }
                    mPlotProjectController = new PlotProjectController();
                    // init receives the activity and a callback whose onReady is empty, so nothing
                    // here waits on or reacts to the controller becoming ready.
                    mPlotProjectController.init(new PlotProjectController.InitialiseCallback() {
                        @Override
                        public void onReady() {
                        }
                    }, getActivity());
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public SwitchCompat itemSwitch;

        public ViewHolder(View itemView) {
            super(itemView);

            // The switch carries the row's label text as well as its on/off state, so the row
            // needs no separate TextView.
            itemSwitch = (SwitchCompat)itemView.findViewById(R.id.la_settings_list_item_switch);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.la_settings_list_item_header_title);
        }
    }

    /**
     * A plain row model. type chooses header or switch layout, itemType marks the section, and id
     * is only compared against "plot". Headers leave id and itemType unset.
     */
    public class SettingsItem {
        public String id;
        public String name;
        public int type;
        public int itemType;

        /**
         * The values are int constants compared with ==, which matches the int fields above.
         */
        public class Type {
            public static final int HEADER = 0;
            public static final int ITEM = 1;
        }

        public class ItemType {
            public static final int PUSH = 0;
            public static final int LOCATION = 1;
        }
    }
}
