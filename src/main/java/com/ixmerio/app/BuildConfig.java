package com.ixmerio.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ixmerio.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 80;
    public static final String VERSION_NAME = "0.21.33";
    public static final String LANVIRA_APP_ID = "YOUR_LANVIRA_APP_ID";
    public static final String LANVIRA_CLIENT_ID = "YOUR_LANVIRA_CLIENT_ID";
    public static final String LANVIRA_URL_SCHEME = "com.ixmerio.app.lanvira";
    public static final boolean LIVE_MARKET_DATA = true;
    public static final String MARKET_DATA_URL = "http://127.0.0.1:8787";
    public static final boolean PURCHASE_EXECUTION_ENABLED = true;
}
