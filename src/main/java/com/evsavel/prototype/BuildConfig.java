package com.evsavel.prototype;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.evsavel.prototype.free";
    public static final String BUILD_TYPE = "staging";
    public static final String VERSION_NAME = "0.57.0-preview";
    public static final int VERSION_CODE = 57;
    public static final String EXPECTED_PROVIDER = "osm-test";
    public static final String SITE_URL = "https://app.example";
    public static final String API_URL = "https://api.example/api";
    public static final String ACCESS_AUTH_ORIGIN = "";
}
