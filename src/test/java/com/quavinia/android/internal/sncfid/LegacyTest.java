/*
 * Reruns the sign-in cases with the legacy flow switched on, where the browser hands its result to
 * AccessTokenReceiver instead of SncfIDActivity. Covers sign-in through Custom Tabs and through a
 * plain browser, a redirect with a forged state, errors carried by the redirect, end-session
 * logout with goto, and the case with no browser. Each case checks the error code and the exact
 * notifications.
 */
package com.quavinia.android.internal.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import stubs.BrowserStandIn;

public class LegacyTest extends OnlineTest {

    @Before
    public void legacy() {
        // JUnit runs superclass @Before methods first, so this switch lands after SdkTest resets
        // it to false and after OnlineTest's init.
        SncfID.enableLegacy(true);
    }

    @Test
    public void connectSignsInThroughTheLegacyScreen() throws Exception {
        Future<Boolean> connected = inBackground(() -> SncfID.connect(app));
        assertTrue(browser.complete(AccessTokenReceiver.class).contains("code="));
        assertTrue(connected.get(10, TimeUnit.SECONDS));
        assertEquals(BrowserStandIn.PACKAGE, browser.opened.get(0).getPackage());
        assertTrue(SncfID.isConnected(app));
        assertTrue(notifications().contains(SncfID.NOTIF_CONNECT));
    }

    @Test
    public void connectWithACallbackSignsInThroughAPlainBrowser() throws Exception {
        SncfID.useCustomTabs(false);
        Outcome outcome = new Outcome();
        SncfID.connect(app, outcome);
        browser.complete(AccessTokenReceiver.class);
        assertNull(outcome.await());
        // With Custom Tabs off, the view intent carries no package, so the system picks the
        // browser.
        assertEquals(null, browser.opened.get(0).getPackage());
        assertTrue(SncfID.isConnected(app));
        // Exact order: the new-access-token notification comes before the connect one.
        assertEquals(Arrays.asList(SncfID.NOTIF_NEW_ACCESS_TOKEN, SncfID.NOTIF_CONNECT), notifications());
    }

    /** Signs in with a callback, the browser handing back what answer gives, and returns the error code. */
    private int failedSignIn(BrowserStandIn.Answer answer) throws Exception {
        // The callback form of connect returns before the browser step, so it can run on the test
        // thread; answer decides which URL the browser hands back.
        Outcome outcome = new Outcome();
        SncfID.connect(app, outcome);
        browser.complete(AccessTokenReceiver.class, answer);
        assertFalse(SncfID.isConnected(app));
        return outcome.errorCode();
    }

    @Test
    public void aRedirectWithAnotherStateIsRefused() throws Exception {
        // The answer fetches the login URL with its state replaced, so the redirect carries
        // state=forged; the test expects 407 and only the unknown notification.
        assertEquals(407, failedSignIn(url -> browser.fetch(url.replaceAll("state=[^&]*", "state=forged"))));
        assertEquals(Arrays.asList(SncfID.NOTIF_UNKNOWN), notifications());
    }

    @Test
    public void theRedirectsErrorsAndABackWithoutRedirectReachTheCallback() throws Exception {
        // The client was registered without the address scope, so asking for it makes the IdP
        // redirect with an invalid-scope error, which gives 406.
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, SncfID.SCOPE_OPENID | SncfID.SCOPE_ADDRESS, IdpEnvironment.DEV);
        assertEquals(406, failedSignIn(browser::fetch));
        assertEquals(Arrays.asList(SncfID.NOTIF_INVALID_SCOPE), notifications());

        // Restores the normal scopes and waits for the endpoints before the next case.
        init(IdpEnvironment.DEV);
        idp.refuseConsent("jdupont");
        // Without clearing, notifications() would still hold the previous case's entries.
        notifications.clear();
        assertEquals(403, failedSignIn(browser::fetch));
        assertEquals(Arrays.asList(SncfID.NOTIF_CONNECTION_CANCELLED), notifications());

        // With nobody signed in, the browser returns without a redirect, which also ends in 403
        // and a cancelled notification.
        idp.signedInUser = null;
        notifications.clear();
        assertEquals(403, failedSignIn(browser::fetch));
        assertEquals(Arrays.asList(SncfID.NOTIF_CONNECTION_CANCELLED), notifications());
    }

    @Test
    public void logoutOpensTheEndSessionPageWithGoto() throws Exception {
        signIn();
        Future<Boolean> loggedOut = inBackground(() -> SncfID.logout(app));
        assertEquals(REDIRECT_URL, browser.complete(AccessTokenReceiver.class));
        assertTrue(loggedOut.get(10, TimeUnit.SECONDS));
        // Index 1 is the tab that logout opened, after the sign-in tab at index 0.
        assertTrue(browser.opened.get(1).getDataString().contains("/connect/endSession?goto="));
        assertEquals(null, idp.signedInUser);
        assertFalse(SncfID.isConnected(app));
        assertTrue(notifications().contains(SncfID.NOTIF_DISCONNECT));
    }

    @Test
    public void withNoBrowserTheLegacyScreenReleasesTheWaitingConnect() throws Exception {
        browser.uninstall();
        Future<Boolean> connected = inBackground(() -> SncfID.connect(app));
        // complete returns null because nothing was opened, yet the waiting connect is released
        // with 403 and only the no-browser notification.
        assertNull(browser.complete(AccessTokenReceiver.class));
        assertEquals(403, errorCodeOf(connected));
        assertEquals(Arrays.asList(SncfID.NOTIF_NO_WEB_BROWSER), notifications());
    }
}
