/*
 * Stand-in for com.plotprojects.retail.android.FilterableNotification (Plot Projects geofencing
 * SDK): a notification about to be shown, which a NotificationFilterReceiver may keep or drop.
 * A Parcelable, so it travels in Intents (extra "notifications" to the filter, "notification" to
 * the open receiver).
 */
package com.plotprojects.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterableNotification implements Parcelable {
    private final String mId;
    private final String mData;
    private int mSmallIcon;

    public FilterableNotification(String id, String data) {
        mId = id;
        mData = data;
    }

    protected FilterableNotification(Parcel in) {
        mId = in.readString();
        mData = in.readString();
        mSmallIcon = in.readInt();
    }

    /**
     * The campaign's data payload; may be null.
     */
    public String getData() {
        return mData;
    }

    public void setNotificationSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mData);
        dest.writeInt(mSmallIcon);
    }

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
