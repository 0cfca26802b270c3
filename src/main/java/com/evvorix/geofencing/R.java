package com.evvorix.geofencing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  public static final class string {
    public static final int la_app_name=0x7f080196;
  }
}
