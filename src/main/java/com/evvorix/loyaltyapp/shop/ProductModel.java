/*
 * Holds one shop product's catalog data and carries it between components as a Parcelable, for
 * example as an intent extra. Prices and points are integers scaled by 100. writeToParcel and the
 * Parcel constructor must write and read the same fields in the same order with matching methods.
 * textLabels uses a count-then-pairs encoding through writeMap and readMap. The stock value is not
 * parcelled, so it reads 0 after a round trip.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductModel implements Parcelable {
   public String id;
   public String name;
   public String shortName;
   public String shortDescription;
   /**
    * The product list shows only the first entry.
    */
   public List<String> images;
   /**
    * Named labels; the key "specialDealOffline" holds a UTC timestamp and makes the product a
    * special-deal row in the list.
    */
   public HashMap<String, String> textLabels;

   /* The following values are stored multiplied by 100 */
   public int msrp;
   public int minPriceEuro;
   public int maxPriceEuro;
   public int minPricePoints;
   public int maxPricePoints;
   public int externalPriceEuro;

   public boolean available;
   public int maxOrders;
   public BrandModel brand;
   public PartnerModel partner;
   public String description;
   public boolean isVoucher;
   public String artCode;
   public ArrayList<HashMap<String, String>> specs;
   public String shareUrl;
   public int maxQuantity;
   public int variantCount;
   /**
    * Not written to the parcel; an instance made through CREATOR reads 0.
    */
   private int mStock;

   public ProductModel() {
   }

   /**
    * _thumbs becomes images, and fields not taken here keep their defaults (false, 0, null). An
    * empty short name falls back to name, and a null _shortName throws NullPointerException at
    * length().
    */
   public ProductModel(String _id, String _name, String _shortName, String _shortDescription,
                       List<String> _thumbs, HashMap<String, String> _textLabels, int _msrp, int _minPriceEuro,
                       int _maxPriceEuro, int _minPricePoints, int _maxPricePoints, int _externalPriceEuro) {
      id = _id;
      name = _name;
      shortName = _shortName;
      if (shortName.length() == 0) shortName = name;
      shortDescription = _shortDescription;
      images = _thumbs;
      textLabels = _textLabels;
      msrp = _msrp;
      minPriceEuro = _minPriceEuro;
      maxPriceEuro = _maxPriceEuro;
      minPricePoints = _minPricePoints;
      maxPricePoints = _maxPricePoints;
      externalPriceEuro = _externalPriceEuro;
   }

   public ProductModel(Parcel in) {
      // readValue is paired with writeValue, so null strings survive the round trip.
      id = (String) in.readValue(String.class.getClassLoader());
      name = (String) in.readValue(String.class.getClassLoader());
      shortName = (String) in.readValue(String.class.getClassLoader());
      shortDescription = (String) in.readValue(String.class.getClassLoader());

      // readStringList fills an existing list, so one is created first.
      images = new ArrayList<>();
      in.readStringList(images);
      // A null map was written as count 0, so it comes back as an empty map, not null.
      textLabels = readMap(in);

      msrp = in.readInt();
      minPriceEuro = in.readInt();
      maxPriceEuro = in.readInt();
      minPricePoints = in.readInt();
      maxPricePoints = in.readInt();
      externalPriceEuro = in.readInt();

      // Booleans travel as ints 1 and 0.
      available = (in.readInt() != 0);
      maxOrders = in.readInt();
      brand = (BrandModel) in.readParcelable(BrandModel.class.getClassLoader());
      partner = (PartnerModel) in.readParcelable(PartnerModel.class.getClassLoader());
      description = (String) in.readValue(String.class.getClassLoader());
      isVoucher = (in.readInt() != 0);
      artCode = (String) in.readValue(String.class.getClassLoader());
      // Read through Java serialization with an unchecked cast back to the written type.
      specs = (ArrayList<HashMap<String,String>>)in.readSerializable();
      shareUrl = (String) in.readValue(String.class.getClassLoader());
      maxQuantity = in.readInt();
      variantCount = in.readInt();
   }

   public int getStock() {
      return mStock;
   }

   public void setStock(int stock) {
      mStock = stock;
   }

   public int getMaxQuantity() {
      return maxQuantity;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The order must match the Parcel constructor exactly; a new field has to be written and
      // read at the same place in both.
      dest.writeValue(id);
      dest.writeValue(name);
      dest.writeValue(shortName);
      dest.writeValue(shortDescription);

      dest.writeStringList(images);
      writeMap(dest, textLabels);

      dest.writeInt(msrp);
      dest.writeInt(minPriceEuro);
      dest.writeInt(maxPriceEuro);
      dest.writeInt(minPricePoints);
      dest.writeInt(maxPricePoints);
      dest.writeInt(externalPriceEuro);

      dest.writeInt(available ? 1 : 0);
      dest.writeInt(maxOrders);
      dest.writeParcelable(brand, 0);
      dest.writeParcelable(partner, 0);
      dest.writeValue(description);
      dest.writeInt(isVoucher ? 1 : 0);
      dest.writeValue(artCode);
      dest.writeSerializable(specs);
      dest.writeValue(shareUrl);
      dest.writeInt(maxQuantity);
      dest.writeInt(variantCount);
   }

   /**
    * Writes the entry count, then each key and value as strings; a null map is written as count 0,
    * the same as an empty map.
    */
   public void writeMap(Parcel out, HashMap<String, String> map) {
      if (map == null) {
         out.writeInt(0);
      } else {
         out.writeInt(map.size());
         for (Map.Entry<String, String> entry: map.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
         }
      }
   }

   /**
    * Reads the count and then that many key/value pairs, returning an empty map for count 0.
    */
   private HashMap<String,String> readMap(Parcel in) {
      int length = in.readInt();
      HashMap<String,String> map = new HashMap<String,String>(length);
      for (int i = 0; i < length; i++) {
         String key = in.readString();
         String value = in.readString();
         map.put(key, value);
      }
      return map;
   }

   /**
    * Rebuilds instances through the Parcel constructor, as Parcelable requires.
    */
   public static final Parcelable.Creator<ProductModel> CREATOR = new Parcelable.Creator<ProductModel>() {
      @Override
      public ProductModel createFromParcel(Parcel in) {
         return new ProductModel(in);
      }

      @Override
      public ProductModel[] newArray(int size) {
         return new ProductModel[size];
      }
   };
}
