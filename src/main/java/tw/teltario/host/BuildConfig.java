package tw.teltario.host;

public final class BuildConfig {
    public static final boolean ALLOW_BACK_NAVIGATION = false;
    public static final String APPLICATION_ID = "tw.teltario.host";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "standard";
    public static final String HOST_URL = "https://chat.example/";
    public static final boolean LITE = false;
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.9.0";
}
