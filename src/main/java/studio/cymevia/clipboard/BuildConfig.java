package studio.cymevia.clipboard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "studio.cymevia.clipboard";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.8";
  public static final int VERSION_CODE = 36;
}
