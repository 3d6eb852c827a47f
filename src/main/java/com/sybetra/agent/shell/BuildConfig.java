package com.sybetra.agent.shell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sybetra.agent.shell";
    public static final String BUILD_TYPE = "release";
    public static final String QDP_URL = "https://app.sybetra.com";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.1.0";
}
