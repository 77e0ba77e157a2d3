/*
 * Checks the offline token store. Tokens written from a token JSON response are read back through
 * the SncfID getters, each kept in its own file under Tokens/ without the token text in clear.
 * Expiry and absence map to error codes and notifications, and logoutOffline empties the store.
 * Each test starts from an SDK initialised on the DEV environment with auto-refresh off.
 */
package com.quavinia.android.internal.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class TokenStorageTest extends SdkTest {
    private String idToken;

    @Before
    public void initOffline() throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, SncfID.SCOPE_OPENID, IdpEnvironment.DEV);
        SncfID.setAutoRefresh(false);
        idToken = jwt(3600);
    }

    /**
     * Builds a token-endpoint style JSON body with fixed access and refresh values and the JWT
     * made in setup. expires_in is in seconds, so a negative value stores an access token that has
     * already expired.
     */
    private void store(long expiresIn) {
        storeTokens("{\"access_token\":\"access-1\",\"refresh_token\":\"refresh-1\",\"id_token\":\"" + idToken
                + "\",\"expires_in\":" + expiresIn + "}");
    }

    @Test
    public void storedTokensAreReadBackFromOneEncryptedFileEach() throws Exception {
        store(3600);

        assertFalse(SncfID.isAutoRefreshed());
        assertEquals("access-1", SncfID.getAccessToken(app));
        assertEquals(idToken, SncfID.getIdToken(app, false));
        assertEquals(idToken, SncfID.getIdToken(app));
        assertTrue(SncfID.isConnected(app));
        for (TokenType type : new TokenType[]{TokenType.TOKEN_TYPE_ACCESS, TokenType.TOKEN_TYPE_REFRESH,
                TokenType.TOKEN_TYPE_ID, TokenType.TOKEN_EXPIRATION}) {
            File file = new File(app.getFilesDir(), "Tokens/" + type.name() + ".txt");
            String stored = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
            // Reading the file as ISO-8859-1 maps each byte to one char, so any plain copy of the
            // access or refresh value, or the prefix the ID token starts with, would show up in
            // the string.
            assertFalse(type + " in clear", stored.contains("access-1") || stored.contains("refresh-1") || stored.contains("eyJ"));
        }

        // The name holds accented letters, so this round trip also checks that non-ASCII text
        // comes back unchanged.
        TokenHelperTests.saveUserInfoTokenTest("Jérôme Dupont", app);
        assertEquals("Jérôme Dupont", SncfID.getUserInfoToken(app, false));
    }

    @Test
    public void anExpiredAccessTokenGives102AndItsNotification() throws Exception {
        store(-10);

        // An expires_in of -10 puts the access token ten seconds past its expiry. With
        // auto-refresh off that gives 102 and NOTIF_ACCESS_TOKEN_EXPIRED, and isConnected reports
        // false.
        assertEquals(102, errorCode(() -> SncfID.getAccessToken(app)));
        assertTrue(notifications().contains(SncfID.NOTIF_ACCESS_TOKEN_EXPIRED));
        assertFalse(SncfID.isConnected(app));
    }

    @Test
    public void missingTokensGive103And107() throws Exception {
        // With nothing stored, the access token reports 103 while the ID and user-info tokens
        // report 107.
        assertEquals(103, errorCode(() -> SncfID.getAccessToken(app)));
        assertEquals(107, errorCode(() -> SncfID.getIdToken(app, false)));
        assertEquals(107, errorCode(() -> SncfID.getUserInfoToken(app, false)));
        assertFalse(SncfID.isConnected(app));
    }

    @Test
    public void logoutOfflineWipesEveryTokenAndSendsDisconnect() throws Exception {
        store(3600);
        TokenHelperTests.saveUserInfoTokenTest(idToken, app);
        assertEquals(idToken, SncfID.getUserInfoToken(app, false));

        SncfID.logoutOffline(app);

        // logoutOffline removes every file, including the user-info token, but leaves the Tokens
        // directory in place; list() would return null if the directory were gone.
        assertEquals(0, new File(app.getFilesDir(), "Tokens").list().length);
        assertFalse(SncfID.isConnected(app));
        assertEquals(103, errorCode(() -> SncfID.getAccessToken(app)));
        assertTrue(notifications().contains(SncfID.NOTIF_DISCONNECT));
    }
}
