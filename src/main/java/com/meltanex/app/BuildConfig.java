package com.meltanex.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.meltanex.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String WEBSOCKET_URL = "wss://messenger-host.example/ws/";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.5.0";
}
