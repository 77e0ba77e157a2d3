/*
 * Runs the token API against the IdP served by idp: endpoint discovery from the well-known
 * document, refresh on expiry, explicit refresh grants, user info, token info, logout through the
 * browser screen and ID token signature checks. idp.requests records each call, and refreshGrants
 * derives the refresh count from it. signInAndExpire shortens the token lifetime only for the
 * sign-in and then sleeps past it, leaving a test with expired tokens and a usable refresh token.
 */
package com.quavinia.android.internal.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.IdpStandIn;

public class TokensTest extends OnlineTest {
    private static final String CUSTOM = "https://idp-custom.identity.example" + IdpStandIn.PATH;

    private long refreshGrants() {
        // Counts calls to the token endpoint and subtracts one for the code exchange at sign-in,
        // so the tests assume a single sign-in. For example, a sign-in plus one refresh gives 2 -
        // 1 = 1.
        return idp.requests.stream().filter(r -> r.endsWith("/access_token")).count() - 1;
    }

    /** Signs in, then lets the access and ID tokens expire. */
    private void signInAndExpire() throws Exception {
        // A one-second lifetime makes the tokens from signIn short-lived; restoring 3600 right
        // after keeps the tokens from later refreshes valid.
        idp.accessTokenLifetime = 1;
        signIn();
        idp.accessTokenLifetime = 3600;
        // 1100 ms outlasts the one-second lifetime by 100 ms, so the tokens are expired when the
        // test resumes.
        Thread.sleep(1100);
    }

    @Test
    public void theEndpointsComeFromTheWellKnownDocumentUnderTheKeysGiven() throws Exception {
        // init in setup fetched the DEV discovery document, and with default keys the token info
        // endpoint is the one set on the environment.
        assertTrue(idp.requests.contains("GET " + IdpEnvironment.DEV.getWellKnown()));
        assertEquals(IdpEnvironment.DEV.getTokenInfoEndpoint(), (String) ReflectionHelpers.getStaticField(Core.class, "tokenInfoEndpoint"));

        // The custom keys make init read the authorisation endpoint from end_session_endpoint and
        // the introspection endpoint from introspection_endpoint in the discovery document, as the
        // asserts below show.
        IdpEnvironment.CUSTOM.setWellKnown(CUSTOM + "/.well-known/openid-configuration");
        WellKnownKeys keys = new WellKnownKeys();
        keys.setAuthorizationKey("end_session_endpoint");
        keys.setTokenIntrospectionKey("introspection_endpoint");
        SncfID.setWellKnownKeys(keys);
        init(IdpEnvironment.CUSTOM);

        assertEquals(CUSTOM + "/connect/endSession", Core.authorizationEnpoint);
        assertEquals(CUSTOM + "/access_token", Core.tokenEndpoint);
        assertEquals(CUSTOM + "/introspect", Core.tokenIntrospectionEndpoint);
        // Once an introspection key is set, tokenInfoEndpoint is left null.
        assertEquals(null, (String) ReflectionHelpers.getStaticField(Core.class, "tokenInfoEndpoint"));
        assertEquals(CUSTOM + "/connect/jwk_uri", Core.jwksEndpoint);

        // Collects any crash from a background thread while init fetches a discovery document that
        // does not exist. The 100 ms pause lets that fetch end before the previous handler is
        // restored.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        IdpEnvironment.CUSTOM.setWellKnown(CUSTOM + "/missing");
        init(IdpEnvironment.CUSTOM);
        Thread.sleep(100);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Arrays.asList(), crashes);
        // After the failed fetch, the token endpoint falls back to the one configured on the
        // environment.
        assertEquals(IdpEnvironment.CUSTOM.getTokenEndpoint(), Core.tokenEndpoint);
    }

    @Test
    public void expiredTokensAreRefreshedWhenAutoRefreshIsOn() throws Exception {
        signInAndExpire();
        // Keeps the expired ID token so the test can later show that a refresh replaced it.
        String idToken = TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ID, app);

        String accessToken = SncfID.getAccessToken(app);
        // The first getAccessToken on expired tokens makes one refresh grant. The following access
        // and ID token reads reuse its result, so the count stays 1 and only one
        // NOTIF_NEW_ACCESS_TOKEN is sent.
        assertEquals(1, refreshGrants());
        assertTrue(SncfID.isConnected(app));
        assertEquals(accessToken, SncfID.getAccessToken(app));
        assertNotEquals(idToken, SncfID.getIdToken(app));
        assertEquals(1, refreshGrants());
        assertEquals(Arrays.asList(SncfID.NOTIF_NEW_ACCESS_TOKEN), notifications());

        // The refresh stored no user-info token, so it gives 107 until getUserInfo stores one.
        assertEquals(107, errorCode(() -> SncfID.getUserInfoToken(app)));
        SncfID.getUserInfo(app);
        assertEquals(SncfID.getUserInfoToken(app, false), SncfID.getUserInfoToken(app));
    }

    @Test
    public void theIdTokenIsRefreshedOnceExpired() throws Exception {
        signInAndExpire();
        String idToken = TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ID, app);
        SncfID.setAutoRefresh(false);
        // With auto-refresh off, the checked read of an expired ID token gives 108, yet the
        // unchecked read still returns the stored token.
        assertEquals(108, errorCode(() -> SncfID.getIdToken(app)));
        assertEquals(idToken, SncfID.getIdToken(app, false));

        SncfID.setAutoRefresh(true);
        assertNotEquals(idToken, SncfID.getIdToken(app));
        assertEquals(1, refreshGrants());
    }

    @Test
    public void everyRefreshCallUsesTheRefreshGrant() throws Exception {
        signIn();
        String first = SncfID.getAccessToken(app);
        // Each of the five calls below (three refreshTokens, two refreshAccessToken) sends its own
        // refresh grant even though the tokens are still valid, which is why the count ends at 5.
        assertTrue(SncfID.refreshTokens(app));
        assertTrue(SncfID.refreshTokens(app, false));
        // The two-argument refresh leaves the user-info token absent. Passing true as the third
        // argument makes the refresh store one, so the read after it succeeds.
        assertEquals(107, errorCode(() -> SncfID.getUserInfoToken(app, false)));
        assertTrue(SncfID.refreshTokens(app, false, true));
        SncfID.getUserInfoToken(app, false);
        String refreshed = SncfID.refreshAccessToken(app);
        assertNotEquals(first, refreshed);
        assertNotEquals(refreshed, SncfID.refreshAccessToken(app, false));
        assertEquals(5, refreshGrants());
    }

    @Test
    public void aRefusedRefreshTokenGives101() throws Exception {
        signInAndExpire();
        // With the refresh tokens revoked, every refresh path ends in 101, including
        // getAccessToken with auto-refresh on, and NOTIF_REFRESH_TOKEN_EXPIRED is sent.
        idp.revokeRefreshTokens();
        assertEquals(101, errorCode(() -> SncfID.refreshTokens(app)));
        assertEquals(101, errorCode(() -> SncfID.refreshAccessToken(app, false)));
        assertEquals(101, errorCode(() -> SncfID.getAccessToken(app)));
        assertTrue(notifications().contains(SncfID.NOTIF_REFRESH_TOKEN_EXPIRED));
    }

    @Test
    public void getUserInfoReturnsTheClaimsAndKeepsTheUserInfoToken() throws Exception {
        signIn();
        Map info = SncfID.getUserInfo(app);
        assertEquals("jdupont", info.get("sub"));
        assertEquals("Jean Dupont", info.get("name"));
        assertEquals("jean.dupont@sncf.fr", info.get("email"));
        assertFalse(info.containsKey("company"));
        // The id_token claim from user info is the token stored as the user-info token, and it is
        // itself a JWT whose claims can be parsed.
        assertEquals(info.get("id_token"), SncfID.getUserInfoToken(app));
        assertEquals("Jean", SncfID.parseJWT(SncfID.getUserInfoToken(app)).get("given_name"));
    }

    @Test
    public void aRefusedAccessTokenIsRefreshedOnceAndTheRequestRetried() throws Exception {
        signIn();
        // A revoked access token makes the user-info request fail. The SDK refreshes once and
        // retries, so the call still returns the claims after one grant; with the refresh token
        // also revoked, that path ends in 101.
        idp.revokeAccessTokens();
        assertEquals("jdupont", SncfID.getUserInfo(app).get("sub"));
        assertEquals(1, refreshGrants());

        idp.revokeAccessTokens();
        idp.revokeRefreshTokens();
        assertEquals(101, errorCode(() -> SncfID.getUserInfo(app)));
    }

    @Test
    public void getTokenInfoAsksTokeninfoOrTheIntrospectionEndpoint() throws Exception {
        signIn();
        Map info = SncfID.getTokenInfo(app);
        // With default keys, token info echoes the access token and the client id.
        assertEquals(SncfID.getAccessToken(app), info.get("access_token"));
        assertEquals(CLIENT_ID, info.get("client_id"));

        WellKnownKeys keys = new WellKnownKeys();
        keys.setTokenIntrospectionKey("introspection_endpoint");
        SncfID.setWellKnownKeys(keys);
        // Re-running init after setting the introspection key sends token info as a POST to the
        // environment's /introspect endpoint.
        init(IdpEnvironment.DEV);
        info = SncfID.getTokenInfo(app);
        assertEquals(true, info.get("active"));
        assertEquals("jdupont", info.get("sub"));
        // Rebuilds the DEV base URL by stripping the discovery path from its well-known URL.
        String dev = IdpEnvironment.DEV.getWellKnown().replace("/.well-known/openid-configuration", "");
        assertTrue(idp.requests.contains("POST " + dev + "/introspect"));

        IdpEnvironment.CUSTOM.setWellKnown(CUSTOM + "/.well-known/openid-configuration");
        init(IdpEnvironment.CUSTOM);
        info = SncfID.getTokenInfo(app);
        assertEquals(true, info.get("active"));
        assertTrue(idp.requests.contains("POST " + CUSTOM + "/introspect"));
    }

    @Test
    public void logoutEndsTheSessionInTheBrowserAndWipesTheTokens() throws Exception {
        signIn();
        // logout blocks until the browser redirect comes back, so it runs in the background while
        // the test completes the browser screen.
        java.util.concurrent.Future<Boolean> loggedOut = inBackground(() -> SncfID.logout(app));
        assertEquals(REDIRECT_URL, browser.complete(SncfIDActivity.class));
        assertTrue(loggedOut.get(10, TimeUnit.SECONDS));
        // The second opened intent is the logout page, after the sign-in one, and it carries the
        // ID token as a hint.
        assertTrue(browser.opened.get(1).getDataString().contains("id_token_hint="));
        assertEquals(null, idp.signedInUser);
        assertFalse(SncfID.isConnected(app));
        assertEquals(Arrays.asList(SncfID.NOTIF_DISCONNECT), notifications());

        // A second logout, with no tokens left, fails with 410.
        assertEquals(410, errorCodeInBackground(() -> SncfID.logout(app)));
    }

    @Test
    public void logoutTaskSignsOutInTheBackground() throws Exception {
        signIn();
        SncfID.logoutTask(app);
        assertEquals(REDIRECT_URL, browser.complete(SncfIDActivity.class));
        awaitEndpoints();
        assertFalse(SncfID.isConnected(app));
        assertTrue(notifications().contains(SncfID.NOTIF_DISCONNECT));
    }

    @Test
    public void theIdTokenSignatureIsCheckedAgainstTheJwks() throws Exception {
        signIn();
        String idToken = SncfID.getIdToken(app);
        assertTrue(SncfID.verifyIdTokenSignature(app, idToken));

        SignedJWT parsed = SignedJWT.parse(idToken);
        // Copies the header key id and the claims but signs with a freshly generated key, so only
        // the signature can fail, and it gives 110.
        SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(parsed.getHeader().getKeyID()).build(),
                parsed.getJWTClaimsSet());
        forged.sign(new RSASSASigner(new RSAKeyGenerator(2048).generate()));
        assertEquals(110, errorCode(() -> SncfID.verifyIdTokenSignature(app, forged.serialize())));

        idp.rotateKeys();
        // After the IdP rotates its keys, checking the original token gives 409.
        assertEquals(409, errorCode(() -> SncfID.verifyIdTokenSignature(app, idToken)));
    }
}
