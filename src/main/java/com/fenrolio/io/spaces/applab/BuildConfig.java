package com.fenrolio.io.spaces.applab;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenrolio.io.spaces.applab";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 639;
  public static final String VERSION_NAME = "1.16";
}
