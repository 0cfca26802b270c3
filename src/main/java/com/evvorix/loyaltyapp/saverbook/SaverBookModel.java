/*
 * Holds one saver book's data and implements Parcelable so it can be passed in Intent extras. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them. A new field must
 * go in at the same position in both, or every later field would be read from the wrong bytes.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SaverBookModel implements Parcelable {

    public String id;
    public String title;
    public String description;
    public Date expiration;
    public Date claimExpiration;
    public Date completedDate;
    /**
     * The fragment treats a book as completed only when rewardedStamps equals stampsNeeded.
     */
    public int stampsNeeded;
    public int rewardedStamps;
    public String thumbImageUrl;
    public String imageUrl;
    public String stampImageUrl;
    public String finalStampImageUrl;

    public SaverBookModel() {

    }

    public SaverBookModel(Parcel in) {
        // writeValue and readValue are used here, rather than plain string writes, so that null
        // strings round-trip.
        id = (String) in.readValue(String.class.getClassLoader());
        title = (String) in.readValue(String.class.getClassLoader());
        description = (String) in.readValue(String.class.getClassLoader());
        expiration = readDate(in);
        claimExpiration = readDate(in);
        completedDate = readDate(in);
        stampsNeeded = in.readInt();
        rewardedStamps = in.readInt();
        thumbImageUrl = (String) in.readValue(String.class.getClassLoader());
        imageUrl = (String) in.readValue(String.class.getClassLoader());
        stampImageUrl = (String) in.readValue(String.class.getClassLoader());
        finalStampImageUrl = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null date is written as 0, which readDate turns back into null. A date whose time value is
     * exactly 0 therefore also reads back as null.
     */
    public void writeDate(Parcel dest, Date date) {
        if (date == null)
            dest.writeLong(0);
        else
            dest.writeLong(date.getTime());
    }

    private Date readDate(Parcel in) {
        long date = in.readLong();
        return date == 0 ? null : new Date(date);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(title);
        dest.writeValue(description);
        writeDate(dest, expiration);
        writeDate(dest, claimExpiration);
        writeDate(dest, completedDate);
        dest.writeInt(stampsNeeded);
        dest.writeInt(rewardedStamps);
        dest.writeValue(thumbImageUrl);
        dest.writeValue(imageUrl);
        dest.writeValue(stampImageUrl);
        dest.writeValue(finalStampImageUrl);
    }

    /**
     * Android uses CREATOR to rebuild models from a Parcel, such as the detail screen's
     * "SaverBookTag" extra.
     */
    public static final Parcelable.Creator<SaverBookModel> CREATOR = new Parcelable.Creator<SaverBookModel>() {

        @Override
        public SaverBookModel createFromParcel(Parcel in) {
            return new SaverBookModel(in);
        }

        @Override
        public SaverBookModel[] newArray(int size) {
            return new SaverBookModel[size];
        }

    };

}
