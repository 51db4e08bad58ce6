package com.garlalin.ocssmartlibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.garlalin.ocssmartlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.1.14";
  public static final String LIBRARY_PACKAGE_NAME = "com.garlalin.ocssmartlibrary";
  public static final String SDK_TYPE = "full";
}
