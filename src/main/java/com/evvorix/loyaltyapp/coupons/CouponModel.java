/*
 * A coupon's data, held in public mutable fields and passed between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and the private Parcel constructor
 * reads them back in exactly that order. CREATOR is what the platform calls to rebuild an instance
 * from a parcel. Adding, removing or reordering a field on one side without the other shifts every
 * later read. The nested classes hold the string values the code names for state, codeType and
 * type.
 */
package com.evvorix.loyaltyapp.coupons;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class CouponModel implements Parcelable {

	/**
	 * Restricts codeVisibilityType to DIRECT or SWIPE for lint only; with SOURCE retention nothing
	 * is checked at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = {
			DIRECT,
			SWIPE}
	)
	public @interface CodeVisibilityType {}

	public final static int DIRECT = 0;
	public final static int SWIPE = 1;

	public String id;
	public String accountId;
	public String name;
	public String description;
	public int actualPrice;
	public int fromPrice;
	public String priceDescription;

	public class CouponState {
		public final static String AVAILABLE = "available";
		public final static String DELETED = "deleted";
		public final static String USED = "used";
		public final static String EXPIRED = "expired";
	}
	public String state;
	public class CouponCodeType {
		public final static String BARCODE128 = "barcode128";
		public final static String BARCODE39 = "barcode39";
		public final static String BARCODE13 = "barcode13";
		public final static String CODE = "code";
	}

	public String codeType;
	public @CodeVisibilityType int codeVisibilityType;
	public String code;
	public String image;
	public String thumb;
	public String codeImage;
	static final int REMAINING_TIME_INVALID = -1;
	/**
	 * -1 marks "no remaining time known" and is the value of every newly constructed model.
	 */
	public int codeRemainingTime = REMAINING_TIME_INVALID;
	public String batchId;
	public Date expirationDate;
	public String category;
	public class CouponType {
		public final static String UNIQUE = "unique";
		public final static String GENERIC = "generic";
	}
	public String type;
	public boolean multiUsage;

	// Parcelable implementation methods
	public static final Parcelable.Creator<CouponModel> CREATOR = new Parcelable.Creator<CouponModel>() {
		public CouponModel createFromParcel(Parcel in) {
			return new CouponModel(in);
		}

		public CouponModel[] newArray(int size) {
			return new CouponModel[size];
		}
	};

	public CouponModel() {
		super();
	}

	private CouponModel(Parcel in) {
		this.id = in.readString();
		this.accountId = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.state = in.readString();
		this.codeType = in.readString();
		this.code = in.readString();
		this.image = in.readString();
		this.thumb = in.readString();
		this.codeImage = in.readString();
		this.codeRemainingTime = in.readInt();
		this.batchId = in.readString();
		// The date travels as epoch milliseconds, so after unparceling expirationDate is never
		// null.
		this.expirationDate = new Date(in.readLong());
		this.category = in.readString();
		this.type = in.readString();
		// Written as 1 or 0; any nonzero int reads back as true.
		this.multiUsage = in.readInt() != 0;

		// The suppression is needed because lint can't tell that a raw int from the parcel is a
		// CodeVisibilityType value.
		@SuppressLint("WrongConstant")
		int codeVisibilityTypeTemp = in.readInt();
		switch (codeVisibilityTypeTemp) {
			case DIRECT:
				this.codeVisibilityType = DIRECT;
				break;
			case SWIPE:
				this.codeVisibilityType = SWIPE;
				break;
			// Unknown values fall back to SWIPE, so a parcel holding 7 yields SWIPE rather than an
			// out-of-range constant.
			default:
				this.codeVisibilityType = SWIPE;
				break;
		}

		// fromPrice is read before actualPrice to mirror writeToParcel, even though the fields are
		// declared the other way round.
		this.fromPrice = in.readInt();
		this.actualPrice = in.readInt();
		// Read with readValue because writeToParcel writes this field with writeValue, which adds
		// a type tag that readString would not consume.
		this.priceDescription = (String)in.readValue(String.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeString(this.accountId);
		out.writeString(this.name);
		out.writeString(this.description);
		out.writeString(this.state);
		out.writeString(this.codeType);
		out.writeString(this.code);
		out.writeString(this.image);
		out.writeString(this.thumb);
		out.writeString(this.codeImage);
		out.writeInt(this.codeRemainingTime);
		out.writeString(this.batchId);
		// expirationDate is dereferenced here, so it must be set before the model is parceled or
		// this throws NullPointerException.
		out.writeLong(this.expirationDate.getTime());
		out.writeString(this.category);
		out.writeString(this.type);
		out.writeInt(this.multiUsage ? 1 : 0);

		@SuppressLint("WrongConstant")
		int codeVisibilityTypeTemp = this.codeVisibilityType;
		out.writeInt(codeVisibilityTypeTemp);

		out.writeInt(this.fromPrice);
		out.writeInt(this.actualPrice);
		out.writeValue(this.priceDescription);
	}
}
