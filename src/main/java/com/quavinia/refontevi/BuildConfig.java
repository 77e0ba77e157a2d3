package com.quavinia.refontevi;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quavinia.android.external.volontairesinformation";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.1.5";
    public static final int VERSION_CODE = 1130105;
}
