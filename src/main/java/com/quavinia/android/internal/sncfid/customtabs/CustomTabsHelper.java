package com.quavinia.android.internal.sncfid.customtabs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.browser.customtabs.CustomTabsService;

import com.quavinia.android.internal.sncfid.Core;
import com.quavinia.android.internal.sncfid.SncfID;
import com.quavinia.android.internal.sncfid.helper.LogHelper;

import java.util.List;

/**
 * Finds the browser that opens the login page.
 */
public class CustomTabsHelper {
    private static final String EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    private CustomTabsHelper() {
    }

    /**
     * @return the package of an installed browser that offers the Custom Tabs service (when
     * useCustomTabs) or views https URLs, or null after NO_WEB_BROWSER or NO_USABLE_WEB_BROWSER.
     */
    public static String getPackageNameToUse(Context context, boolean useCustomTabs) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> browsers = pm.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), 0);
        if (browsers.isEmpty()) {
            LogHelper.e("Aucun navigateur installé");
            Core.sendMessage(context, SncfID.NOTIF_NO_WEB_BROWSER);
            return null;
        }
        for (ResolveInfo browser : browsers) {
            String packageName = browser.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
            if (!useCustomTabs || pm.resolveService(service, 0) != null) {
                return packageName;
            }
        }
        LogHelper.e("Aucun navigateur compatible avec les custom tabs");
        Core.sendMessage(context, SncfID.NOTIF_NO_USABLE_WEB_BROWSER);
        return null;
    }

    /**
     * Asks the browser to keep the application's process alive while the tab is shown.
     */
    public static void addKeepAliveExtra(Context context, Intent intent) {
        intent.putExtra(EXTRA_KEEP_ALIVE, new Intent().setClassName(context.getPackageName(),
                KeepAliveService.class.getName()));
    }

    /**
     * The service the browser binds to keep the process alive.
     */
    public static class KeepAliveService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return new Binder();
        }
    }
}
