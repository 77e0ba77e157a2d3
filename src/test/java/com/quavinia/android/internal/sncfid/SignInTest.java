package com.quavinia.android.internal.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import stubs.BrowserStandIn;
import stubs.IdpStandIn;

public class SignInTest extends OnlineTest {

    private long tokenRequests() {
        return idp.requests.stream().filter(r -> r.startsWith("POST") && r.endsWith("/access_token")).count();
    }

    @Test
    public void connectSignsInThroughCustomTabsAndStoresTheTokens() throws Exception {
        Future<Boolean> connected = inBackground(() -> SncfID.connect(app));
        // back is the URL that the browser handed to SncfIDActivity, which is null when it came
        // back without a redirect.
        String back = browser.complete(SncfIDActivity.class);

        assertTrue(back, back.startsWith(REDIRECT_URL + "?") && back.contains("code="));
        assertTrue(connected.get(10, TimeUnit.SECONDS));
        Intent tab = browser.opened.get(0);
        assertEquals(BrowserStandIn.PACKAGE, tab.getPackage());
        // SSO is on by default, so the login URL does not force prompt=login.
        assertFalse(tab.getDataString().contains("prompt=login"));
        // While the CCT flags are off, the exclude-from-recents bit must be clear.
        assertEquals(0, tab.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        assertTrue(SncfID.isConnected(app));
        assertEquals(Arrays.asList(SncfID.NOTIF_NEW_ACCESS_TOKEN, SncfID.NOTIF_CONNECT), notifications());
    }

    @Test
    public void aPlainBrowserSignsInWhenCustomTabsAreOff() throws Exception {
        SncfID.useCustomTabs(false);
        signIn();
        assertEquals(null, browser.opened.get(0).getPackage());
        assertTrue(SncfID.isConnected(app));
    }

    @Test
    public void disableSsoAndTheCctFlagsShowInTheTab() throws Exception {
        SncfID.disableSSO(true);
        SncfID.activateCctFlags(true);
        signIn();
        Intent tab = browser.opened.get(0);
        assertTrue(tab.getDataString().contains("prompt=login"));
        // The mask checks that all three flags are set, whatever other flags the intent carries.
        int flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        assertEquals(flags, tab.getFlags() & flags);
    }

    @Test
    public void aSecondConnectUsesTheStoredTokenThenTheRefreshGrantOnceItExpired() throws Exception {
        // A 1 second access token expires during the 1.1 s sleep, so isConnected turns false while
        // the refresh token stays stored.
        idp.accessTokenLifetime = 1;
        signIn();
        assertEquals(1, tokenRequests());
        Thread.sleep(1100);
        assertFalse(SncfID.isConnected(app));

        idp.accessTokenLifetime = 3600;
        assertTrue(inBackground(() -> SncfID.connect(app)).get(10, TimeUnit.SECONDS));
        // The count goes from 1 to 2 with no new tab, so this connect used the refresh grant.
        assertEquals(2, tokenRequests());
        assertTrue(SncfID.isConnected(app));

        assertTrue(inBackground(() -> SncfID.connect(app)).get(10, TimeUnit.SECONDS));
        // The third connect reuses the fresh token: the count stays at 2 and only the first tab
        // was ever opened.
        assertEquals(2, tokenRequests());
        assertEquals(1, browser.opened.size());
        assertTrue(notifications().contains(SncfID.NOTIF_CONNECT));
    }

    @Test
    public void withNoNetworkConnectFailsWith402() throws Exception {
        // With no active network, both forms fail with 402 before any browser step, and each sends
        // its own network notification.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(402, errorCode(() -> SncfID.connect(app)));
        Outcome outcome = new Outcome();
        SncfID.connect(app, outcome);
        assertEquals(402, outcome.errorCode());
        assertEquals(Arrays.asList(SncfID.NOTIF_NETWORK_UNREACHABLE, SncfID.NOTIF_NETWORK_UNREACHABLE), notifications());
    }

    @Test
    public void connectWithACallbackSucceedsThroughTheBrowserThenWithTheStoredToken() throws Exception {
        Outcome first = new Outcome();
        SncfID.connect(app, first);
        browser.complete(SncfIDActivity.class);
        assertNull(first.await());
        assertTrue(SncfID.isConnected(app));

        Outcome second = new Outcome();
        SncfID.connect(app, second);
        assertNull(second.await());
        assertEquals(1, browser.opened.size());
    }

    @Test
    public void aWrappedAppUsesTheSecureBrowserOrSaysItIsMissing() throws Exception {
        // The property is read during init, so it is cleared right afterwards so that it cannot
        // affect later tests.
        System.setProperty("com.mobileiron.wrapped", "true");
        try {
            init(IdpEnvironment.DEV);
        } finally {
            System.clearProperty("com.mobileiron.wrapped");
        }
        Future<Boolean> connected = inBackground(() -> SncfID.connect(app));
        browser.complete(SncfIDActivity.class);
        assertTrue(connected.get(10, TimeUnit.SECONDS));
        // The secure browser is not installed, so the tab opens with no package and a notification
        // says so.
        assertEquals(null, browser.opened.get(0).getPackage());
        assertTrue(notifications().contains(SncfID.NOTIF_WEBATWORK_NOT_INSTALLED));

        // Clears the session on the device only, so the next signIn has to open the browser again.
        SncfID.logoutOffline(app);
        PackageInfo secureBrowser = new PackageInfo();
        secureBrowser.packageName = Core.WEB_AT_WORK_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(secureBrowser);
        signIn();
        // Once the secure browser's package is installed, the second tab, at index 1, targets it.
        assertEquals(Core.WEB_AT_WORK_PACKAGE, browser.opened.get(1).getPackage());
    }

    @Test
    public void withNoBrowserTheScreenEndsAtOnce() throws Exception {
        browser.uninstall();
        Outcome outcome = new Outcome();
        SncfID.connect(app, outcome);
        // With no browser, the screen ends at once: complete returns null and no tab is opened.
        assertNull(browser.complete(SncfIDActivity.class));
        assertTrue(browser.opened.isEmpty());
        assertEquals(Arrays.asList(SncfID.NOTIF_NO_WEB_BROWSER), notifications());
    }

    @Test
    public void aBrowserWithoutCustomTabsIsNotUsable() throws Exception {
        browser.uninstall();
        browser = BrowserStandIn.install(app, "1.0", false);
        SncfID.connect(app, new Outcome());
        assertNull(browser.complete(SncfIDActivity.class));
        assertTrue(notifications().contains(SncfID.NOTIF_NO_USABLE_WEB_BROWSER));
    }

    /** Signs in with a callback and returns its error code. */
    private int failedSignIn() throws Exception {
        Outcome outcome = new Outcome();
        SncfID.connect(app, outcome);
        browser.complete(SncfIDActivity.class);
        assertFalse(SncfID.isConnected(app));
        return outcome.errorCode();
    }

    @Test
    public void theRedirectsErrorsReachTheCallback() throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, SncfID.SCOPE_OPENID | SncfID.SCOPE_ADDRESS, IdpEnvironment.DEV);
        assertEquals(406, failedSignIn());
        assertEquals(Arrays.asList(SncfID.NOTIF_INVALID_SCOPE), notifications());

        init(IdpEnvironment.DEV);
        idp.refuseConsent("jdupont");
        notifications.clear();
        assertEquals(403, failedSignIn());
        assertEquals(Arrays.asList(SncfID.NOTIF_CONNECTION_CANCELLED), notifications());

        idp.addUser("mlefevre", "Marie Lefèvre", "marie.lefevre@sncf.fr");
        idp.lockAccount("mlefevre");
        idp.signedInUser = "mlefevre";
        notifications.clear();
        // A locked account makes the IdP redirect with an error that the SDK reports as 407 with
        // the unknown notification.
        assertEquals(407, failedSignIn());
        assertEquals(Arrays.asList(SncfID.NOTIF_UNKNOWN), notifications());
    }

    @Test
    public void aCodeTheIdpRefusesGives501() throws Exception {
        // A code lifetime of 0 makes the code expire before the exchange, so the token endpoint
        // answers invalid grant, which gives 501 and two notifications.
        idp.codeLifetime = 0;
        assertEquals(501, failedSignIn());
        assertEquals(Arrays.asList(SncfID.NOTIF_INVALID_GRANT, SncfID.NOTIF_COULDNT_GET_TOKENS), notifications());
    }

    @Test
    public void backFromTheBrowserWithoutARedirectCancels() throws Exception {
        idp.signedInUser = null;
        Future<Boolean> connected = inBackground(() -> SncfID.connect(app));
        // Nobody is signed in, so the browser comes back without a redirect and the waiting
        // connect fails with 403.
        assertNull(browser.complete(SncfIDActivity.class));
        assertEquals(403, errorCodeOf(connected));
        assertEquals(Arrays.asList(SncfID.NOTIF_CONNECTION_CANCELLED), notifications());
    }

    @Test
    public void aServerThatNoPinnedKeyVerifiesIsRefused() throws Exception {
        IdpStandIn impostor = new IdpStandIn(false).start();
        try {
            init(IdpEnvironment.DEV);
            assertEquals(502, errorCodeInBackground(() -> SncfID.connect(app)));
            Outcome outcome = new Outcome();
            SncfID.connect(app, outcome);
            assertEquals(502, outcome.errorCode());
            assertEquals(Arrays.asList(SncfID.NOTIF_SERVER_TRUST_ERROR, SncfID.NOTIF_SERVER_TRUST_ERROR), notifications());
        } finally {
            // Stopped in finally, so it does not outlive a failed assertion.
            impostor.stop();
        }
    }
}
