/*
 * Stand-in for com.plotprojects.retail.android.SentNotification (Plot Projects geofencing SDK):
 * a notification that was shown, as reported to the event receiver in the Intent extra
 * "notification" (actions "<package>.plot.SentNotification" and "<package>.plot.OpenedNotification").
 */
package com.plotprojects.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class SentNotification implements Parcelable {
    private final String mId;
    private final String mMatchId;

    public SentNotification(String id, String matchId) {
        mId = id;
        mMatchId = matchId;
    }

    protected SentNotification(Parcel in) {
        mId = in.readString();
        mMatchId = in.readString();
    }

    public String getId() {
        return mId;
    }

    /**
     * Identifies the geofence match that led to this notification.
     */
    public String getMatchId() {
        return mMatchId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mMatchId);
    }

    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in);
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
}
