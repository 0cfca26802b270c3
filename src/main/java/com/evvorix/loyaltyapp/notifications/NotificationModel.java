/*
 * Holds a notification as a MessageModel plus a media type and title, message and link fields for
 * a detail page, and moves it between components as a Parcelable. writeToParcel writes the base
 * fields, then the type, the four detail strings, the media URL list and the claims-left count.
 * The Parcel constructor gives the stream to the MessageModel constructor and then reads from the
 * type onward in the same order, so the two methods must change together.
 */
package com.evvorix.loyaltyapp.notifications;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;

public class NotificationModel extends MessageModel implements Parcelable {
    private final static String TAG = NotificationModel.class.getSimpleName();
    /**
     * Media type values checked by lint through the MediaType annotation below.
     */
    public static final int NONE = 0;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int REWARD = 3;

    /**
     * String values grouped by the ImageRecognitionType and GeofenceType annotations.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String IMAGERECOGNITION_CLAIMED = "imageRecognitionClaimed";
    @SuppressWarnings("WeakerAccess")
    public static final String IMAGERECOGNITION_UNCLAIMED = "imageRecognitionUnclaimed";
    @SuppressWarnings("WeakerAccess")
    public static final String GEOFENCE_CLAIMED = "geofenceClaimed";
    @SuppressWarnings("WeakerAccess")
    public static final String GEOFENCE_UNCLAIMED = "geofenceUnclaimed";

    private String mDetailMessage;
    private String mDetailTitle;
    private String mDetailInternalLinkType;
    private String mDetailInternalLink;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, IMAGE , VIDEO, REWARD})
    public @interface MediaType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({IMAGERECOGNITION_CLAIMED, IMAGERECOGNITION_UNCLAIMED})
    public @interface ImageRecognitionType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GEOFENCE_CLAIMED, GEOFENCE_UNCLAIMED})
    public @interface GeofenceType {
    }

    private int mType;

    /**
     * Unlike the Parcel constructor, the type is stored as passed, without normalizing; a type of
     * 7 is kept here but reads back as NONE after a parcel round trip.
     */
    public NotificationModel(@NonNull String id, @NonNull String title, String thumbUrl, @NonNull Date dateTime,
                             String internalLink, String internalLinkType, @NonNull String message, int type,
                             String detailMessage, String detailTitle,
                             String detailInternalLinkType, String detailInternalLink,
                             ArrayList<String> medialUrlList, int claimsLeft) {
        // MessageModel takes link type before link, the reverse of this constructor's parameter
        // order.
        super(id, title, thumbUrl, message, internalLinkType, internalLink, dateTime, medialUrlList, claimsLeft);
        mType = type;
        mDetailMessage = detailMessage;
        mDetailTitle = detailTitle;
        mDetailInternalLinkType = detailInternalLinkType;
        mDetailInternalLink = detailInternalLink;
    }

    public NotificationModel(Parcel in) {
        super(in);
        // Goes through setType, so any value other than IMAGE, VIDEO or REWARD is read back as NONE.
        setType(in.readInt());

        mDetailMessage = (String) in.readValue(String.class.getClassLoader());
        mDetailTitle = (String) in.readValue(String.class.getClassLoader());
        mDetailInternalLinkType = (String) in.readValue(String.class.getClassLoader());
        mDetailInternalLink = (String) in.readValue(String.class.getClassLoader());

        // -1 marks a null list, so a null list and an empty list (count 0) survive the round trip
        // as different values.
        int mediaUrlCount = in.readInt();
        if (mediaUrlCount != -1) {
            mMediaUrlList = new ArrayList<>(mediaUrlCount);
            for (int i = 0; i < mediaUrlCount; i++) {
                mMediaUrlList.add((String) in.readValue(String.class.getClassLoader()));
            }
        }

        mClaimsLeft = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for strings so that null fields round-trip.
        dest.writeValue(mId);
        dest.writeValue(mTitle);
        dest.writeValue(mThumbUrl);
        // The date is written as epoch milliseconds, so getDateTime must not return null here.
        long time = getDateTime().getTime();
        dest.writeLong(time);
        dest.writeValue(mInternalLink);
        dest.writeValue(mInternalLinkType);
        dest.writeValue(mMessage);
        dest.writeInt(mType);

        dest.writeValue(mDetailMessage);
        dest.writeValue(mDetailTitle);
        dest.writeValue(mDetailInternalLinkType);
        dest.writeValue(mDetailInternalLink);

        if (mMediaUrlList == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(mMediaUrlList.size());
            for (String mediaUrl : mMediaUrlList) {
                dest.writeValue(mediaUrl);
            }
        }

        dest.writeInt(mClaimsLeft);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            return new NotificationModel(in);
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return (new NotificationModel[size]);
        }
    };

    @MediaType
    public int getType() {
        return mType;
    }

    /**
     * Any value other than IMAGE, VIDEO or REWARD becomes NONE.
     */
    private void setType(@MediaType int type) {
        switch (type) {
            case IMAGE:
                mType = IMAGE;
                break;
            case VIDEO:
                mType = VIDEO;
                break;
            case REWARD:
                mType = REWARD;
                break;
            default:
                mType = NONE;
                break;
        }
    }

    public String getDetailMessage() {
        return mDetailMessage;
    }

    public String getDetailTitle() {
        return mDetailTitle;
    }

    public String getDetailInternalLinkType() {
        return mDetailInternalLinkType;
    }

    public String getDetailInternalLink() {
        return mDetailInternalLink;
    }
}
