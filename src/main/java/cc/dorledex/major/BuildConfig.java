package cc.dorledex.major;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.dorledex.major";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "metro_googleplay";
  public static final int VERSION_CODE = 2000020;
  public static final String VERSION_NAME = "2.0.0.20";
  public static final boolean ENABLE_DEBUG_TOOLS = false;
}
