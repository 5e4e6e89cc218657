package com.cynedor.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.cynedor.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.0.1";
    public static final int VERSION_CODE = 23;
    public static final String hubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
    public static final String hubName = "YOUR_HUB_NAME";
}
