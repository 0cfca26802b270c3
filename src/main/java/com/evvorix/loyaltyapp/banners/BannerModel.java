package com.evvorix.loyaltyapp.banners;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner as BannerController parses it. misc holds the banner's extra values as strings, nested
 * objects as their JSON text. Parcelable, so a banner list survives in saved instance state; the
 * write order in writeToParcel is the read order of the Parcel constructor.
 */
public class BannerModel implements Parcelable {
    public String id;
    public String imageUrl;
    public String internalLinkType;
    public String internalLink;
    public String type;
    public Map<String, String> misc;

    public static final Parcelable.Creator<BannerModel> CREATOR = new Parcelable.Creator<BannerModel>() {
        @Override
        public BannerModel createFromParcel(Parcel in) {
            return new BannerModel(in);
        }

        @Override
        public BannerModel[] newArray(int size) {
            return new BannerModel[size];
        }
    };

    public BannerModel() {
    }

    private BannerModel(Parcel in) {
        id = (String) in.readValue(String.class.getClassLoader());
        imageUrl = (String) in.readValue(String.class.getClassLoader());
        internalLinkType = (String) in.readValue(String.class.getClassLoader());
        internalLink = (String) in.readValue(String.class.getClassLoader());
        type = (String) in.readValue(String.class.getClassLoader());
        // A null map was written as size 0, so misc is never null after unparcelling.
        int size = in.readInt();
        misc = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            misc.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(imageUrl);
        dest.writeValue(internalLinkType);
        dest.writeValue(internalLink);
        dest.writeValue(type);
        if (misc == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(misc.size());
            for (Map.Entry<String, String> entry : misc.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }
}
