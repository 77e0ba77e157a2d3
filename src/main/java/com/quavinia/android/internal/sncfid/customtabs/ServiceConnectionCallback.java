package com.quavinia.android.internal.sncfid.customtabs;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Implemented by whoever binds the Custom Tabs service through ServiceConnection.
 */
public interface ServiceConnectionCallback {
    // Called when the service is connected
    void onServiceConnected(CustomTabsClient client);

    // Called when the service disconnected
    void onServiceDisconnected();
}
