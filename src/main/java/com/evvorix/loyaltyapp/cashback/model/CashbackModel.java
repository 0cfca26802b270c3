/*
 * Holds the data of one cashback offer and lets it travel between Android components through a
 * Parcel. Values arrive either through the field constructor or through the Parcel constructor.
 * The Parcel constructor reads them back in exactly the order that writeToParcel writes them.
 * Strings travel behind a presence byte so that nulls survive. The string constants give the
 * values that state, amount option and result-state strings are compared against.
 */
package com.evvorix.loyaltyapp.cashback.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CashbackModel implements Parcelable {

    // ID OF THE CASHBACK
    private String mId;

    // CASHBACK ID
    private String mCashbackId;

    // TITLE OF THE CASHBACK
    private String mTitle;

    // DESCRIPTION OF THE CASHBACK
    private String mDescription;

    // PERSONALISED STATE OF THE CASHBACK
    private Boolean mIsPersonal;

    // PLATFORM FOR THE CASHBACK
    private String mPlatform;

    // THUMB IMAGE OF THE CASHBACK
    private String mThumbImage;

    // STATE
    private String mState;
    /**
     * Values expected in mState; getState returns the raw string, so callers compare with equals
     * against these.
     */
    public static final String STATE_AVAILABLE = "available";
    public static final String STATE_PARTICIPATED = "participated";
    public static final String STATE_OUT_OF_STOCK = "outOfStock";
    public static final String STATE_EXPIRED = "expired";


    // OFFLINE DATE FOR THE CASHBACK
    public Date mOffline;

    // AMOUNT OPTION
    private String mAmountOption;
    /**
     * Values expected in mAmountOption; they tell how mAmount is meant to be read.
     */
    public static final String AMOUNT_STATE_MAX = "maximumAmount";
    public static final String AMOUNT_STATE_MAX_SKU = "maximumAmountSku";
    public static final String AMOUNT_STATE_INPUT = "inputAmount";
    public static final String AMOUNT_STATE_ANSWER = "answerAmount";

    // AMOUNT VALUE
    private int mAmount;

    // CASHBACK ACTION IMAGE
    private String mActionImage;

    // CASHBACK TERMS
    private String mTerms;

    // CASHBACK TERMS URL
    private String mTermsUrl;

    // UPPC STATES
    public static final String UPPC_STATE_OK = "Ok";
    public static final String UPPC_STATE_CODE_INVALID = "CodeInvalid";
    public static final String UPPC_STATE_PERMANENTLY_BLOCKED = "PermanentlyBlocked";
    public static final String UPPC_STATE_TEMPORARILY_BLOCKED = "TemporarilyBlocked";
    public static final String UPPC_STATE_FATAL_ERROR = "FatalError";
    public static final String UPPC_STATE_DAILY_LIMIT_REACHED = "DailyLimitReached";
    public static final String UPPC_STATE_CODE_EXPIRED = "CodeExpired";
    public static final String UPPC_STATE_CODE_USED_BY_OTHERS = "CodeUsedByOthers";
    public static final String UPPC_STATE_CODE_USED_BY_SELF = "CodeUsedBySelf";
    public static final String UPPC_STATE_CODE_RESERVED = "CodeReserved";
    public static final String UPPC_STATE_PORTAL_MISMATCH = "PortalMismatch";

    // CASHBACK STATES
    public static final String CASHBACK_STATE_OK = "Ok";
    public static final String CASHBACK_STATE_NO_CASHBACK_CODE = "NoCashbackCode";
    public static final String CASHBACK_STATE_ACCOUNT_BLOCKED = "AccountBlocked";
    public static final String CASHBACK_STATE_CASHBACK_LIMIT_REACHED = "CashbackLimitReached";
    public static final String CASHBACK_STATE_CASHBACK_EXPIRED = "CashbackExpired";
    public static final String CASHBACK_STATE_CASHBACK_MISMATCH = "CashbackMismatch";
    public static final String CASHBACK_STATE_CODE_USED = "CodeUsed";
    public static final String CASHBACK_STATE_CODE_ERROR = "CodeError";
    public static final String CASHBACK_STATE_PARTICIPATED = "Participated";

    /**
     * The amountType argument is stored as the amount option. All setters are private, so after
     * construction only mOffline can still change, through its public field.
     */
    public CashbackModel(String id, String cashbackId, String title, String description, Boolean isPersonal, String platform, String thumbImage, String state, Date offline, String amountType, int amount, String actionImage, String terms, String termsUrl) {
        setId(id);
        setCashbackId(cashbackId);
        setTitle(title);
        setDescription(description);
        setIsPersonal(isPersonal);
        setPlatform(platform);
        setThumbImage(thumbImage);
        setState(state);
        setOffline(offline);
        setAmountOption(amountType);
        setAmount(amount);
        setActionImage(actionImage);
        setTerms(terms);
        setTermsUrl(termsUrl);
    }

    public String getId() {
        return mId;
    }

    private void setId(String id) {
        mId = id;
    }

    public String getCashbackId() {
        return mCashbackId;
    }

    private void setCashbackId(String mCashbackId) {
        this.mCashbackId = mCashbackId;
    }

    public String getTitle() {
        // A null or zero-length title comes back as "", so callers never see null; writeToParcel
        // uses this getter, so a null title returns as "" after a round trip.
        return mTitle != null && mTitle.length() != 0 ? mTitle : "";
    }

    private void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    private void setDescription(String description) {
        this.mDescription = description;
    }

    public Boolean isPersonal() {
        return mIsPersonal;
    }

    private void setIsPersonal(Boolean isPersonal) {
        this.mIsPersonal = isPersonal;
    }

    public String getPlatform() {
        return mPlatform;
    }

    private void setPlatform(String platform) {
        this.mPlatform = platform;
    }

    public String getThumbImage() {
        return mThumbImage;
    }

    private void setThumbImage(String thumbImage) {
        this.mThumbImage = thumbImage;
    }

    public String getState() {
        return mState;
    }

    private void setState(String state) {
        this.mState = state;
    }

    public Date getOffline() {
        return mOffline;
    }

    private void setOffline(Date offline) {
        this.mOffline = offline;
    }

    public String getAmountOption() {
        return mAmountOption;
    }

    private void setAmountOption(String amountOption) {
        this.mAmountOption = amountOption;
    }

    public int getAmount() {
        return mAmount;
    }

    private void setAmount(int amount) {
        this.mAmount = amount;
    }

    public String getActionImage() {
        return mActionImage;
    }

    private void setActionImage(String actionImage) {
        this.mActionImage = actionImage;
    }

    public String getTerms() {
        return mTerms;
    }

    private void setTerms(String terms) {
        this.mTerms = terms;
    }

    public String getTermsUrl() {
        return mTermsUrl;
    }

    private void setTermsUrl(String termsUrl) {
        this.mTermsUrl = termsUrl;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the wire format, and the Parcel constructor must read in the
        // same order; adding or moving a field means changing both places together.
        writeStringToParcel(parcel, getId());
        writeStringToParcel(parcel, getCashbackId());
        writeStringToParcel(parcel, getTitle());
        writeStringToParcel(parcel, getDescription());
        // The Boolean is sent as int 1 or 0, and reading it back gives true or false.
        parcel.writeInt(isPersonal() ? 1 : 0);
        writeStringToParcel(parcel, getPlatform());
        writeStringToParcel(parcel, getThumbImage());
        writeStringToParcel(parcel, getState());
        // The date is sent as epoch milliseconds, for example a Date of 1500 ms is written as long
        // 1500 and rebuilt as new Date(1500).
        parcel.writeLong(getOffline().getTime());
        writeStringToParcel(parcel, getAmountOption());
        parcel.writeInt(getAmount());
        writeStringToParcel(parcel, getActionImage());
        writeStringToParcel(parcel, getTerms());
        writeStringToParcel(parcel, getTermsUrl());
    }

    // Writes a presence byte first so null strings survive the round trip
    private void writeStringToParcel(Parcel parcel, String param) {
        // For "abc" this writes byte 1 then the string; for null it writes only byte 0 and no
        // string.
        parcel.writeByte((byte) (param != null ? 1 : 0));
        if (param != null) {
            parcel.writeString(param);
        }
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray only allocates an
     * empty typed array of the given size.
     */
    public static final Parcelable.Creator<CashbackModel> CREATOR
            = new Parcelable.Creator<CashbackModel>() {
        public CashbackModel createFromParcel(Parcel in) {
            return new CashbackModel(in);
        }

        public CashbackModel[] newArray(int size) {
            return new CashbackModel[size];
        }
    };


    /**
     * Each read consumes the next value from the Parcel, so this sequence must mirror
     * writeToParcel step by step or every later field is read from the wrong position.
     */
    public CashbackModel(Parcel in) {
        setId(readStringFromParcel(in));
        setCashbackId(readStringFromParcel(in));
        setTitle(readStringFromParcel(in));
        setDescription(readStringFromParcel(in));
        setIsPersonal(in.readInt() != 0);
        setPlatform(readStringFromParcel(in));
        setThumbImage(readStringFromParcel(in));
        setState(readStringFromParcel(in));
        setOffline(new Date(in.readLong()));
        setAmountOption(readStringFromParcel(in));
        setAmount(in.readInt());
        setActionImage(readStringFromParcel(in));
        setTerms(readStringFromParcel(in));
        setTermsUrl(readStringFromParcel(in));

    }

    // Reads the presence byte written by writeStringToParcel
    private String readStringFromParcel(Parcel parcel) {
        // Only the exact byte 1 leads to a string read; any other byte yields null without
        // consuming a string, matching the 0 written for null.
        return (parcel.readByte() == 1) ? parcel.readString() : null;
    }
}
