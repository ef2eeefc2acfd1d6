package com.ralnoto.twa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnoto.twa";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VERSION = "1.6";
  public static final int VERSION_CODE = 10006;
  public static final String VERSION_NAME = "1.6";
  public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
  public static final String VERSION_JSON = "{\"major\":1,\"minor\":6}";
}
