package com.bramerel.positioning;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.bramerel.positioning";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "landsd";
  public static final String VERSION_NAME = "2.1.1";
}
