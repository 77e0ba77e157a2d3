package fr.sncf.cem.dev_kit_mobile.logs;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the optional log SDK that DevkitHelper looks up by this class name: it keeps what
 * it is given, one "LEVEL message" line each.
 */
public class SNCFLog {
    public static final List<String> LINES = new CopyOnWriteArrayList<>();
    public static String name;
    public static LogConfig config;

    public static class LogConfig {
        public boolean displayInLogcat = true;
        public boolean useDefaultFile = true;
    }

    public void init(Context context, String name, LogConfig config) {
        SNCFLog.name = name;
        SNCFLog.config = config;
    }

    public void d(String message) { LINES.add("D " + message); }
    public void i(String message) { LINES.add("I " + message); }
    public void w(String message) { LINES.add("W " + message); }
    public void e(String message) { LINES.add("E " + message); }
    public void e(String message, Throwable throwable) { LINES.add("E " + message + " " + throwable); }
}
