package com.quavinia.android.internal.sncfid.helper;

import android.util.Log;

/**
 * SDK logs: Logcat under one tag, and the optional log SDK through DevkitHelper for the levels it
 * has (all but verbose).
 */
public class LogHelper {
    private static final String TAG = "SncfID";

    private LogHelper() {
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
        DevkitHelper.Companion.d(String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
        DevkitHelper.Companion.i(String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
        DevkitHelper.Companion.w(String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
        DevkitHelper.Companion.e(String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
        DevkitHelper.Companion.e(String.valueOf(message), throwable);
    }

    /**
     * A message with its detail, such as a server's answer.
     */
    public static void e(String message, String detail) {
        e(message + " : " + detail);
    }
}
