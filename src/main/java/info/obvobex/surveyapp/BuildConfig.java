package info.obvobex.surveyapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "info.obvobex.surveyapp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3006006;
    public static final String VERSION_NAME = "3.6.6";
}
