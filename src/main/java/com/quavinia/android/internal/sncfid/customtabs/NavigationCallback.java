/*
 * Receives navigation and tab-visibility events from a Custom Tabs browser session and writes one
 * verbose log line for each recognised event. It keeps no state and reports nothing back to the
 * caller.
 */
package com.quavinia.android.internal.sncfid.customtabs;

import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

import com.quavinia.android.internal.sncfid.helper.LogHelper;

public class NavigationCallback extends CustomTabsCallback {

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        switch (navigationEvent) {
            case NAVIGATION_STARTED:
                LogHelper.v("Navigation started");
                break;
            case NAVIGATION_FINISHED:
                LogHelper.v("Navigation finished");
                break;
            case NAVIGATION_FAILED:
                LogHelper.v("Navigation failed");
                break;
            case NAVIGATION_ABORTED:
                LogHelper.v("Navigation aborted");
                break;
            case TAB_SHOWN:
                LogHelper.v("Tab shown");
                break;
            case TAB_HIDDEN:
                LogHelper.v("Tab hidden");
                break;
            // Event codes outside the six handled constants are ignored without logging.
            default:
                break;
        }
    }
}
