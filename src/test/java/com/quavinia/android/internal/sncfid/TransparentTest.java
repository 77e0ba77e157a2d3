/*
 * Exercises transparent authentication, where sign-in runs in the certificate WebView screen with
 * a client certificate instead of the browser. Before each test a user certificate is issued by
 * idp's authority and packed as a base64 PKCS12, so a test can pass it directly or install its key
 * under a KeyChain alias. The tests cover the PKCS12 and alias sources, the chooser for an unknown
 * alias, managed configuration, server certificate errors, cancellation, refused consent and
 * switching back to the browser.
 */
package com.quavinia.android.internal.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HeldCertificate;
import stubs.BrowserStandIn;
import stubs.IdpStandIn;
import stubs.ShadowKeyChain;
import stubs.WebViewStandIn;

public class TransparentTest extends OnlineTest {
    private HeldCertificate user;
    private String pkcs12;

    @Before
    public void issueTheUsersCertificate() throws Exception {
        // Clears the IdP session so the sign-in has to go through the certificate.
        idp.signedInUser = null;
        // The common name jdupont is the user the IdP signs in, which the asserts check through
        // signedInUser.
        user = new HeldCertificate.Builder().commonName("jdupont").signedBy(IdpStandIn.authority()).rsa2048().build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The same password protects the key entry and the whole store, and it is what
        // setTransparentAuthentication receives.
        store.setKeyEntry("jdupont", user.keyPair().getPrivate(), "secret".toCharArray(), new Certificate[]{user.certificate()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "secret".toCharArray());
        pkcs12 = Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private String signInTransparently() throws Exception {
        // Drives SncfIDActivity through to the CertActivity WebView and returns the URL the page
        // was redirected to.
        return WebViewStandIn.complete(app, SncfIDActivity.class, CertActivity.class);
    }

    @Test
    public void aPkcs12CertificateSignsInThroughTheWebView() throws Exception {
        SncfID.setTransparentAuthentication(pkcs12, "secret");
        Future<Boolean> connected = inBackground(() -> SncfID.connect(app));
        String back = signInTransparently();

        // The redirect back to the app must carry an authorisation code in its query.
        assertTrue(back, back.startsWith(REDIRECT_URL + "?") && back.contains("code="));
        assertTrue(connected.get(10, TimeUnit.SECONDS));
        assertEquals("jdupont", idp.signedInUser);
        // The sign-in must have requested a page under /authforte/ on the secure DEV host.
        assertTrue(idp.requests.stream().anyMatch(r -> r.startsWith("GET https://secure-idp-dev.identity.example/authforte/")));
        assertTrue(SncfID.isConnected(app));
        assertTrue(notifications().contains(SncfID.NOTIF_CONNECT));

        // The transparent setting survives logoutOffline, so a second connect, this time with an
        // Outcome, signs in again. A null outcome means success.
        SncfID.logoutOffline(app);
        Outcome outcome = new Outcome();
        SncfID.connect(app, outcome);
        signInTransparently();
        assertNull(outcome.await());
        assertTrue(SncfID.isConnected(app));
    }

    @Test
    public void aKeyChainAliasSignsInAndAnUnknownOneGoesThroughTheChooser() throws Exception {
        // With a key installed under alias work, that alias signs in directly.
        ShadowKeyChain.install("work", user.keyPair().getPrivate(), user.certificate());
        SncfID.setTransparentAuthentication("work");
        Outcome outcome = new Outcome();
        SncfID.connect(app, outcome);
        signInTransparently();
        assertNull(outcome.await());

        SncfID.logoutOffline(app);
        // An unknown alias goes through the chooser, which ends with the installed work alias
        // stored in Core.certAlias.
        SncfID.setTransparentAuthentication("unknown");
        Outcome chosen = new Outcome();
        SncfID.connect(app, chosen);
        signInTransparently();
        assertNull(chosen.await());
        assertEquals("work", Core.certAlias);
        assertTrue(SncfID.isConnected(app));

        SncfID.logoutOffline(app);
        // With no key installed, both screens are started by hand and the connect fails with 403
        // and NOTIF_CONNECTION_CANCELLED.
        ShadowKeyChain.reset();
        Outcome cancelled = new Outcome();
        SncfID.connect(app, cancelled);
        Robolectric.buildActivity(SncfIDActivity.class, BrowserStandIn.awaitStarted(app,
                i -> SncfIDActivity.class.getName().equals(i.getComponent().getClassName()))).setup();
        Robolectric.buildActivity(CertActivity.class, BrowserStandIn.awaitStarted(app,
                i -> CertActivity.class.getName().equals(i.getComponent().getClassName()))).setup();
        assertEquals(403, cancelled.errorCode());
        assertTrue(notifications().contains(SncfID.NOTIF_CONNECTION_CANCELLED));
    }

    @Test
    public void theManagedConfigurationTurnsItOnOrSaysWhatIsWrong() throws Exception {
        Bundle restrictions = new Bundle();
        // An empty restrictions bundle gives 411 and the explicit type gives 412. The transparent
        // type without a certificate gives 411 again and leaves transparent mode off; adding the
        // certificate alias then turns it on with that alias.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        assertEquals(411, errorCode(() -> SncfID.setTransparentAuthentication(app)));
        restrictions.putString(SncfID.RESTRICTION_AUTHENTICATION_TYPE, SncfID.AUTHENTICATION_TYPE_EXPLICIT);
        assertEquals(412, errorCode(() -> SncfID.setTransparentAuthentication(app)));
        restrictions.putString(SncfID.RESTRICTION_AUTHENTICATION_TYPE, SncfID.AUTHENTICATION_TYPE_TRANSPARENT);
        assertEquals(411, errorCode(() -> SncfID.setTransparentAuthentication(app)));
        assertFalse(SncfID.useTransparentAuthentication());

        restrictions.putString(SncfID.RESTRICTION_AUTHENTICATION_CERT, "work");
        assertTrue(SncfID.setTransparentAuthentication(app));
        assertTrue(SncfID.useTransparentAuthentication());
        assertEquals("work", Core.certAlias);
    }

    /** Opens the screen on the IdP, then loads its page from an impostor, whose authority the WebView does not trust. */
    private WebViewStandIn loadFromAnImpostor(IdpStandIn impostor, Outcome outcome) throws Exception {
        // Routes to idp so that connect and the screens start, then to the impostor before the
        // page loads, so the WebView meets a certificate from an authority it does not trust.
        idp.route();
        SncfID.connect(app, outcome);
        WebViewStandIn engine = WebViewStandIn.open(app, SncfIDActivity.class, CertActivity.class);
        impostor.route();
        engine.load();
        return engine;
    }

    @Test
    public void anSslErrorIsShownAndNeitherButtonLoadsThePage() throws Exception {
        SncfID.setTransparentAuthentication(pkcs12, "secret");
        // The impostor registers the same client as idp.
        IdpStandIn impostor = new IdpStandIn(false).start();
        impostor.registerClient(CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, "openid client_id profile email");
        try {
            // Both dialog buttons are tried. Each closes the certificate screen without reaching
            // the redirect, so there is no sign-in and one NOTIF_SERVER_CERTIFICATE_ERROR per
            // attempt.
            for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                WebViewStandIn engine = loadFromAnImpostor(impostor, new Outcome());
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                dialog.getButton(button).performClick();
                // Runs pending main-thread work so the button's handler has finished before the
                // checks.
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(engine.certScreen().isFinishing());
                assertFalse(engine.lastUrl.startsWith(REDIRECT_URL));
                engine.close();
                assertFalse(SncfID.isConnected(app));
            }
            assertEquals(Arrays.asList(SncfID.NOTIF_SERVER_CERTIFICATE_ERROR, SncfID.NOTIF_SERVER_CERTIFICATE_ERROR),
                    notifications());
        } finally {
            // Stops the impostor even when an assert fails, so its server does not outlive the
            // test.
            impostor.stop();
        }
    }

    @Test
    public void backPressedOrARedirectWithAnErrorFailsWithItsCode() throws Exception {
        SncfID.setTransparentAuthentication(pkcs12, "secret");
        Outcome back = new Outcome();
        SncfID.connect(app, back);
        WebViewStandIn engine = WebViewStandIn.open(app, SncfIDActivity.class, CertActivity.class);
        // Back on the certificate screen cancels with 403 and a single NOTIF_CONNECTION_CANCELLED.
        engine.certScreen().onBackPressed();
        engine.close();
        assertEquals(403, back.errorCode());
        assertEquals(Arrays.asList(SncfID.NOTIF_CONNECTION_CANCELLED), notifications());

        // Refused consent also ends in 403 and leaves the user signed out.
        idp.refuseConsent("jdupont");
        Outcome refused = new Outcome();
        SncfID.connect(app, refused);
        signInTransparently();
        assertEquals(403, refused.errorCode());
        assertFalse(SncfID.isConnected(app));
    }

    @Test
    public void onceDisabledTheBrowserScreenSignsInAgain() throws Exception {
        SncfID.setTransparentAuthentication(pkcs12, "secret");
        // Disabling after setting returns to the browser flow. With the IdP session already set,
        // signIn opens the browser once.
        SncfID.disableTransparentAuthentication();
        idp.signedInUser = "jdupont";
        signIn();
        assertEquals(1, browser.opened.size());
        assertTrue(SncfID.isConnected(app));
    }
}
