package com.evvorix.loyaltyapp.notifications;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;

/**
 * A message with title, text, thumbnail, date, media and an internal link. Subclasses that are
 * Parcelable write the first seven fields in the order the Parcel constructor reads them.
 */
public class MessageModel {
    /**
     * The link type that opens a message's own detail page.
     */
    private static final String DETAIL_LINK_TYPE = "notification.detail";

    protected String mId;
    protected String mTitle;
    protected String mThumbUrl;
    protected String mMessage;
    protected String mInternalLink;
    protected String mInternalLinkType;
    protected ArrayList<String> mMediaUrlList;
    protected int mClaimsLeft;
    private Date mDateTime;

    public MessageModel(String id, String title, String thumbUrl, String message,
                        String internalLinkType, String internalLink, Date dateTime,
                        ArrayList<String> mediaUrlList, int claimsLeft) {
        mId = id;
        mTitle = title;
        mThumbUrl = thumbUrl;
        mMessage = message;
        mInternalLinkType = internalLinkType;
        mInternalLink = internalLink;
        mDateTime = dateTime;
        mMediaUrlList = mediaUrlList;
        mClaimsLeft = claimsLeft;
    }

    /**
     * Reads id, title, thumbnail, date (epoch milliseconds), internal link, internal link type and
     * message, in that order. Each string was written with writeValue, so null comes back as null.
     * The media list and claim count are left to the subclass.
     */
    protected MessageModel(Parcel in) {
        mId = (String) in.readValue(String.class.getClassLoader());
        mTitle = (String) in.readValue(String.class.getClassLoader());
        mThumbUrl = (String) in.readValue(String.class.getClassLoader());
        mDateTime = new Date(in.readLong());
        mInternalLink = (String) in.readValue(String.class.getClassLoader());
        mInternalLinkType = (String) in.readValue(String.class.getClassLoader());
        mMessage = (String) in.readValue(String.class.getClassLoader());
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getInternalLinkType() {
        return mInternalLinkType;
    }

    public String getInternalLink() {
        return mInternalLink;
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public ArrayList<String> getMediaUrlList() {
        return mMediaUrlList;
    }

    public int getClaimsLeft() {
        return mClaimsLeft;
    }

    /**
     * True when the internal link opens the detail page of a message, which is where it gets
     * marked as read.
     */
    public boolean hasDetailPage() {
        return DETAIL_LINK_TYPE.equals(mInternalLinkType);
    }
}
