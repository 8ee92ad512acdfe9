package com.welnorio.datacollectionapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.welnorio.datacollectionapp";
  public static final String BUILD_TYPE = "validation";
  public static final int VERSION_CODE = 1785847322;
  public static final String VERSION_NAME = "1.22.0";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
