package com.evvorix.barcode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvorix.barcode";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noop";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
