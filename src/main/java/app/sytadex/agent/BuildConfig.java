package app.sytadex.agent;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.sytadex.agent";
    public static final String BUILD_TYPE = "release";
    public static final String DISTRIBUTION_PROFILE_ID = "";
    public static final String API_BASE_URL = "https://agent-api.example";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.0";
}
