package com.quavinia.android.internal.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class SetupTest extends SdkTest {
    private static final int SCOPES = SncfID.SCOPE_OPENID | SncfID.SCOPE_PROFILE | SncfID.SCOPE_EMAIL;

    @Test
    public void initKeepsItsSettingsAndTheEnvironmentsEndpoints() throws Exception {
        assertTrue(SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, SCOPES, IdpEnvironment.REC));

        assertEquals(CLIENT_ID, Core.clientId);
        assertEquals(CLIENT_SECRET, Core.clientSecret);
        assertEquals(REDIRECT_URL, Core.redirectUrl);
        // openid and client_id come first; the SCOPE_OTHER case below shows both appear even when
        // the openid bit is not passed.
        assertEquals(Arrays.asList("openid", "client_id", "profile", "email"), Core.scopes);
        assertSame(IdpEnvironment.REC, SncfID.getEnvironment());
        assertEquals(IdpEnvironment.REC.getTokenEndpoint(), Core.tokenEndpoint);
        assertEquals(IdpEnvironment.REC.getAuthforteEndpoint(), Core.authforteEndpoint);
    }

    @Test
    public void initSandboxUsesTheSandboxCredentialsOnDevOrTheGivenEnvironment() throws Exception {
        // Without an environment, initSandbox uses DEV and takes the sandbox credentials; the
        // RedirectURL value picks the redirect, here the one for 3.
        assertTrue(SncfID.initSandbox(app, RedirectURL.URL3, SncfID.SCOPE_OPENID));
        assertEquals("sncf.id.sandbox.app", Core.clientId);
        assertEquals("sncf.id.sandbox.app", Core.clientSecret);
        assertEquals("sncf-id-sandbox-3://oidc-redirect_uri", Core.redirectUrl);
        assertSame(IdpEnvironment.DEV, SncfID.getEnvironment());

        // The form with four arguments keeps the given environment, and the redirect follows the
        // chosen value, here 9.
        assertTrue(SncfID.initSandbox(app, RedirectURL.URL9, SncfID.SCOPE_OTHER, IdpEnvironment.PROD));
        assertEquals("sncf-id-sandbox-9://oidc-redirect_uri", Core.redirectUrl);
        assertEquals(Arrays.asList("openid", "client_id", "other"), Core.scopes);
        assertSame(IdpEnvironment.PROD, SncfID.getEnvironment());
    }

    @Test
    public void initRefusesAMissingFieldWith201AndTheSdkStaysClosed() throws Exception {
        // Each call leaves out one field: an empty or null string, a zero scope mask or a null
        // environment all give 201.
        assertEquals(201, errorCode(() -> SncfID.init(app, "", CLIENT_SECRET, REDIRECT_URL, SCOPES, IdpEnvironment.DEV)));
        assertEquals(201, errorCode(() -> SncfID.init(app, CLIENT_ID, null, REDIRECT_URL, SCOPES, IdpEnvironment.DEV)));
        assertEquals(201, errorCode(() -> SncfID.init(app, CLIENT_ID, CLIENT_SECRET, "", SCOPES, IdpEnvironment.DEV)));
        assertEquals(201, errorCode(() -> SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 0, IdpEnvironment.DEV)));
        assertEquals(201, errorCode(() -> SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, SCOPES, null)));
        // Every init above failed after SdkTest's reset, so the SDK is still not initialised and
        // getAccessToken fails with 201 too.
        assertEquals(201, errorCode(() -> SncfID.getAccessToken(app)));
    }

    @Test
    public void everyScopeBitAddsItsName() throws Exception {
        // 2047 is 2^11 − 1, which sets the eleven low bits; the expected string has those eleven
        // scope names plus client_id, joined by spaces.
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 2047, IdpEnvironment.DEV);
        assertEquals("openid client_id profile email address company occupation manager department facility service other",
                Core.formatScopes(Core.scopes));
    }

    @Test
    public void transparentAuthenticationSwitchesToTheSecureHostsAndBack() throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, SCOPES, IdpEnvironment.PROD);

        // Setting a certificate with its password and then an alias switches transparent
        // authentication on and moves both endpoints to the secure host.
        SncfID.setTransparentAuthentication("certificate", "password");
        SncfID.setTransparentAuthentication("alias");
        assertTrue(SncfID.useTransparentAuthentication());
        assertEquals("https://secure-idp.identity.example/openam/oauth2/IDP/access_token", Core.tokenEndpoint);
        assertEquals("https://secure-idp.identity.example/authforte/UI/Login?realm=/IDP", Core.authforteEndpoint);

        // Disabling it restores the PROD endpoints that init set.
        SncfID.disableTransparentAuthentication();
        assertEquals(IdpEnvironment.PROD.getTokenEndpoint(), Core.tokenEndpoint);
        assertEquals(IdpEnvironment.PROD.getAuthforteEndpoint(), Core.authforteEndpoint);
    }
}
