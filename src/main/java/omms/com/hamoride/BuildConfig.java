package omms.com.hamoride;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.omms.th";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appTh";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "1.1.1";
}
