package com.evvorix.loyaltyapp.news;

import com.evvorix.loyaltyapp.notifications.MessageModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * A news item: a message with a subject and a media type. The date holds the server's timestamp
 * in seconds, so the UI multiplies getDateTime().getTime() by 1000.
 */
public class NewsModel extends MessageModel {

    private String mSubject;
    /**
     * "image" or "video"; any other value shows no media.
     */
    private String mType;

    public NewsModel(String id, String title, String thumbUrl, String message,
                     String internalLinkType, String internalLink, Date dateTime,
                     ArrayList<String> mediaUrlList, int claimsLeft, String subject, String type) {
        super(id, title, thumbUrl, message, internalLinkType, internalLink, dateTime, mediaUrlList, claimsLeft);
        mSubject = subject;
        mType = type;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getType() {
        return mType;
    }
}
