package com.evvorix.loyaltyapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvorix.loyaltyapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean barcodeEnabled = false;
  public static final boolean imageRecognitionEnabled = true;
  public static final boolean plotProjectEnabled = true;
}
