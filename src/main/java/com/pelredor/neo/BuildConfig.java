package com.pelredor.neo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelredor.neo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pelredor";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "v5.0.26";
}
