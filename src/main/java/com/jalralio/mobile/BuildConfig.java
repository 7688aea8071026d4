package com.jalralio.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalralio.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.16.0";
  public static final int VERSION_CODE = 897;
}
