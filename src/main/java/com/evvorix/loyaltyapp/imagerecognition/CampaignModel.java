/*
 * Immutable holder of a campaign: the constructor sets all six fields once and there is no setter,
 * so a model stays as it was built. Callers read the id and the two dataset file URLs through
 * getters.
 */
package com.evvorix.loyaltyapp.imagerecognition;

/**
 * The active image recognition campaign with the URLs of its two dataset files.
 */
public class CampaignModel {
    private String mId;
    private String mDataSetName;
    private String mDataSetXmlUrl;
    private String mDataSetDatUrl;
    private String mSubject;
    private String mMessage;

    /**
     * Arguments are stored as given, nulls included.
     */
    public CampaignModel(String id, String dataSetName, String dataSetXmlUrl, String dataSetDatUrl,
                         String subject, String message) {
        mId = id;
        mDataSetName = dataSetName;
        mDataSetXmlUrl = dataSetXmlUrl;
        mDataSetDatUrl = dataSetDatUrl;
        mSubject = subject;
        mMessage = message;
    }

    public String getId() {
        return mId;
    }

    public String getDataSetXmlUrl() {
        return mDataSetXmlUrl;
    }

    public String getDataSetDatUrl() {
        return mDataSetDatUrl;
    }
}
