/*
 * Adds a general push-notification toggle to the inherited push settings list and wires switches
 * for rows with itemType 0 to GcmHelper push filters. A filter stored under an item's id means
 * that kind of push is suppressed, so the switch shows the inverse of filter membership. Each
 * toggle first changes the local filter set and then sends the whole set with updateFilters,
 * ignoring the result.
 */
package com.evvorix.fcframework.settings;

import android.widget.CompoundButton;

import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.gms.GcmHelper;
import com.evvorix.loyaltyapp.person.PersonController;

public class SettingsFragment extends com.evvorix.loyaltyapp.settings.SettingsFragment {

    protected static final String PUSH_ACTION_NOTIFICATIONS = "notifications";

    @Override
    protected void buildPushSettingsList() {
        // The base list is built first, so this entry is appended after the inherited push items.
        super.buildPushSettingsList();
        SettingsItem pushEarn = new SettingsItem();
        pushEarn.name = getResources().getString(R.string.settings_push_notifications);
        pushEarn.type = 1;
        // itemType 0 is the value setListItemViewHolder checks before binding the row's switch to
        // a push filter.
        pushEarn.itemType = 0;
        // The id doubles as the filter key passed to GcmHelper when the switch is toggled.
        pushEarn.id = PUSH_ACTION_NOTIFICATIONS;
        mPushItemsList.add(pushEarn);
    }

    @Override
    protected void setListItemViewHolder(ViewHolder holder, int position) {
        super.setListItemViewHolder(holder, position);
        final SettingsItem item = mSettingsList.get(position);
        if (item.itemType == 0) {
            // Filter present means notifications of this kind are blocked, so the switch is shown
            // off; an empty filter set shows every such switch on.
            if (GcmHelper.getPushFilters(getActivity()).contains(item.id)) {
                holder.itemSwitch.setChecked(false);
            } else {
                holder.itemSwitch.setChecked(true);
            }
            // Replaces any listener left on the holder's switch by an earlier bind, so toggles act
            // on this position's item.
            holder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        GcmHelper.removePushFilter(getActivity(), item.id);
                    } else {
                        GcmHelper.addPushFilter(getActivity(), item.id);
                    }
                    // Called after the local add or remove so the uploaded filter set already
                    // contains the change; both callbacks are empty.
                    GcmHelper.getInstance(getActivity()).updateFilters(new PersonController.PutPushMessageControllerListener() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onFailed(String errorString) {

                        }
                    });
                }
            });
        }
    }
}
