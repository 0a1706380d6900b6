package com.alrovio.android.wavveon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alrovio.leanback.wavveon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 210819;
  public static final String VERSION_NAME = "1.1";
}
