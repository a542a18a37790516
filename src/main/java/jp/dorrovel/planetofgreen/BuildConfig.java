package jp.dorrovel.planetofgreen;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.dorrovel.planetofgreen";
  public static final String BUILD_TYPE = "distribution";
  public static final String VERSION_NAME = "2.2.0";
  public static final int VERSION_CODE = 136;

  public static final boolean DEBUG_AD_STATUS_ENABLE = false;
  public static final boolean GOOGLE_ANALYTICS_ENABLE = true;
  public static final boolean GOOGLE_IAB_ENABLE = true;
  public static final boolean GOOGLE_AD_ENABLE = true;
}
