package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Cordova's web view and JavaScript side. It creates a plugin as Cordova's plugin
 * manager does (by class name, then the real CordovaPlugin initialisation with a real
 * CordovaInterfaceImpl over the activity), calls execute with the JSON arguments of a
 * cordova.exec, and keeps each PluginResult that the real CallbackContext sends through the web
 * view to the JavaScript side.
 */
public final class CordovaStandIn {
    /** One cordova.exec: its action, whether the plugin took it, and the results sent back. */
    public static final class Call {
        public final String action;
        public boolean handled;
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Call(String action) {
            this.action = action;
        }

        /** Waits for the count of results, idling the main looper meanwhile; at most 10 s. */
        public Call await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (results.size() < count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }

        /** The first result, once there. */
        public PluginResult result() throws InterruptedException {
            return await(1).results.isEmpty() ? null : results.get(0);
        }
    }

    public final CordovaPlugin plugin;
    private final CordovaWebView webView;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private int callbackIds;

    /**
     * The host app: its manifest's application meta-data (what plugin.xml adds there) and the
     * activity that Cordova runs in.
     */
    public CordovaStandIn(String pluginClass, Application app, Bundle metaData) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
        activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity host = activity.setup().get();
        webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        Call call = calls.get((String) args[1]);
                        call.results.add((PluginResult) args[0]);
                        System.out.println(call.action + " -> " + text((PluginResult) args[0]));
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        plugin = (CordovaPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.privateInitialize(pluginClass, new CordovaInterfaceImpl(host), webView, new CordovaPreferences());
    }

    /** cordova.exec(success, error, service, action, args) */
    public Call exec(String action, String jsonArgs) throws JSONException {
        Call call = new Call(action);
        String callbackId = plugin.getServiceName() + (++callbackIds);
        calls.put(callbackId, call);
        call.handled = plugin.execute(action, jsonArgs, new CallbackContext(callbackId, webView));
        return call;
    }

    /** A result as the JavaScript side sees it: its status and message. */
    public static String text(PluginResult result) {
        return PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
    }
}
