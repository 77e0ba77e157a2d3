package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the user's browser: a browser package in Robolectric's package manager (with, for
 * Custom Tabs, a CustomTabsService bound through Robolectric), which takes the intent a screen
 * started, requests its URL from the IdP stand-in as the signed-in user, follows the redirects up
 * to the application's redirect URI and hands that back to the screen as a new intent, driving
 * the screen's lifecycle as Android would.
 */
public final class BrowserStandIn {
    public static final String PACKAGE = "com.android.chrome";
    private static final long TIMEOUT_MS = 10_000;

    private final Application app;
    /** The intents that opened the browser. */
    public final List<Intent> opened = new CopyOnWriteArrayList<>();

    private BrowserStandIn(Application app) {
        this.app = app;
    }

    /** Installs a browser of this version, with or without the Custom Tabs service. */
    public static BrowserStandIn install(Application app, String version, boolean customTabs) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        view.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, view);
        if (customTabs) {
            ComponentName service = new ComponentName(PACKAGE, TabsService.class.getName());
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
            shadowOf(app).setComponentNameAndServiceForBindService(service,
                    Robolectric.setupService(TabsService.class).onBind(new Intent()));
        }
        return new BrowserStandIn(app);
    }

    /** Removes the browser: nothing on the device views web pages any more. */
    public void uninstall() {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(PACKAGE, PACKAGE + ".Main"));
        shadowOf(app.getPackageManager()).removeService(new ComponentName(PACKAGE, TabsService.class.getName()));
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
    }

    /**
     * Opens the URL as the signed-in user and follows the redirects.
     *
     * @return the application URL the IdP sent the browser to, or null when it stays on a page
     */
    public String fetch(String url) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
        for (int hops = 0; hops < 10 && url.startsWith("http"); hops++) {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isRedirect()) {
                    return null;
                }
                url = response.header("Location");
            }
        }
        return url.startsWith("http") ? null : url;
    }

    /** What the browser hands back to the app for the URL it opened. */
    public interface Answer {
        String to(String url) throws IOException;
    }

    /**
     * Plays the user's part for the screen that the SDK starts: the screen opens the browser,
     * the browser goes through the IdP and comes back to the screen with the redirect, or, when
     * no redirect comes, the user goes back to the screen. Ends once the screen is destroyed.
     *
     * @return the URL handed back to the screen, or null
     */
    public String complete(Class<? extends Activity> screen) throws Exception {
        return complete(screen, this::fetch);
    }

    public String complete(Class<? extends Activity> screen, Answer answer) throws Exception {
        Intent start = awaitStarted(app, i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
        awaitSdkWaiting();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, start).setup();
        Intent browser = controller.get().isFinishing() ? null : awaitStarted(app, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        String back = null;
        if (browser != null) {
            opened.add(browser);
            controller.pause().stop();
            back = answer.to(browser.getDataString());
            awaitSdkWaiting();
            if (back != null) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
            }
            controller.restart().resume();
        }
        finish(controller);
        return back;
    }

    /** Waits until the screen finishes, then takes it through its last steps. */
    public static void finish(ActivityController<? extends Activity> controller) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started intent that matches, idling the main looper while it waits; or null. */
    public static Intent awaitStarted(Application app, Predicate<Intent> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(10);
            } else if (wanted.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The SDK waits on a lock for the screen (a blocking call) or, in the legacy screen's task, for
     * the redirect: the user is slower than it.
     */
    static void awaitSdkWaiting() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getState() != Thread.State.WAITING && Arrays.stream(t.getStackTrace())
                        .anyMatch(f -> f.getClassName().matches(".*\\.Log(in|out)Task")
                                || f.getMethodName().equals("startAuthenticationActivity")))) {
            Thread.sleep(10);
        }
    }

    /** The browser's Custom Tabs service. */
    public static class TabsService extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken sessionToken) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) { return true; }
        @Override protected Bundle extraCommand(String commandName, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) { return false; }
    }
}
