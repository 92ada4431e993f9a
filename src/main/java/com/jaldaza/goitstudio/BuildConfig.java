package com.jaldaza.goitstudio;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.jaldaza.goitstudio";
  public static final String BUILD_TYPE = "debug";
  public static final long VERSION_CODE = 5L;
  public static final String VERSION_NAME = "1.4";
}
