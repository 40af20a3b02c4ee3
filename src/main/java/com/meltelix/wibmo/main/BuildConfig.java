package com.meltelix.wibmo.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meltelix.wibmo.hdfc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hdfc";
  public static final int VERSION_CODE = 3010505;
  public static final String VERSION_NAME = "3.01.05.05";
  public static final boolean PIN_SSL = true;
  public static final boolean USE_CUSTOM_TRUST = true;
  public static final String PROGRAM_ID = "6019";
}
