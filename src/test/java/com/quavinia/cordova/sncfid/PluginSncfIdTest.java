/*
 * Drives the Cordova plugin through CordovaStandIn, sending actions with JSON array arguments and
 * reading back their PluginResult. Client credentials come from the manifest metadata built in
 * setup. The tests cover init argument checks, token actions against idp, setting actions, the
 * notification callback and the alert dialog. Results are compared as status plus message text, so
 * the plugin's French messages are part of what is checked.
 */
package com.quavinia.cordova.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quavinia.android.internal.sncfid.Core;
import com.quavinia.android.internal.sncfid.IdpEnvironment;
import com.quavinia.android.internal.sncfid.OnlineTest;
import com.quavinia.android.internal.sncfid.SncfID;
import com.quavinia.android.internal.sncfid.SncfIDActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.CordovaStandIn;

public class PluginSncfIdTest extends OnlineTest {
    private CordovaStandIn cordova;

    @Before
    public void createThePluginAsCordovaDoes() throws Exception {
        // The callback is static, so it is reset to keep a callback from an earlier test from
        // receiving this test's notifications.
        PluginSncfId.notificationCallback = null;
        Bundle metaData = new Bundle();
        metaData.putString("client_id", CLIENT_ID);
        metaData.putString("client_secret", CLIENT_SECRET);
        metaData.putString("redirect_url", REDIRECT_URL);
        // The plugin takes the client id, secret and redirect URL from this metadata, which is why
        // init passes only scopes and environment.
        cordova = new CordovaStandIn(PluginSncfId.class.getName(), app, metaData);
    }

    /** The first result of the action, as "status: message". */
    private String exec(String action, String args) throws Exception {
        // Only the first result of the call is read.
        return text(cordova.exec(action, args).result());
    }

    private static String text(PluginResult result) {
        // Turns the numeric status into its label, such as OK or Error, so a result compares as a
        // single string.
        return PluginResult.StatusMessages[result.getStatus()] + ": " + result.getStrMessage();
    }

    @Test
    public void theInitActionsCheckTheirArguments() throws Exception {
        // Recette maps to REC and Production to PROD, while an unknown name gives Environnement
        // invalide. Scope text matches regardless of case, and none is rejected.
        assertEquals("OK: SDK initialisé avec succès", exec("init", "['openid profile email', 'Recette']"));
        assertEquals(IdpEnvironment.REC, SncfID.getEnvironment());
        assertEquals("Error: Environnement invalide", exec("init", "['openid', 'Staging']"));
        assertEquals("Error: Scopes invalides", exec("initWithCredentials", "['id', 'secret', 'app://cb', 'none', 'Production']"));
        assertEquals("OK: SDK initialisé avec succès", exec("initWithCredentials", "['id', 'secret', 'app://cb', 'OpenID', 'Production']"));
        assertEquals(IdpEnvironment.PROD, SncfID.getEnvironment());
        // initSandbox rejects '10' with the redirect URL error and accepts '2'. A missing third
        // argument gives an error whose message names index 2.
        assertEquals("Error: Url de redirection invalide", exec("initSandbox", "['10', 'openid', 'Development']"));
        assertEquals("OK: SDK initialisé avec succès", exec("initSandbox", "['2', 'openid', 'Development']"));
        PluginResult missing = cordova.exec("initSandbox", "['2', 'openid']").result();
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertTrue(missing.getStrMessage(), missing.getStrMessage().contains("2"));
    }

    @Test
    public void theTokenActionsRunAgainstTheIdp() throws Exception {
        exec("init", "['openid profile email', 'Development']");
        // connect waits on the browser screen, so its result is read only after the screen
        // completes.
        CordovaStandIn.Call connect = cordova.exec("connect", "[]");
        browser.complete(SncfIDActivity.class);
        assertEquals("OK: Connexion effectuée avec succès", text(connect.result()));

        String idToken = SncfID.getIdToken(app);
        assertEquals("OK: " + SncfID.getAccessToken(app), exec("getAccessToken", "[]"));
        assertEquals("OK: " + idToken, exec("getIdToken", "[]"));
        assertEquals("OK: " + idToken, exec("getIdToken", "[false]"));
        assertTrue(exec("getUserInfo", "[]").startsWith("OK: {\"sub\":\"jdupont\",\"name\":\"Jean Dupont\""));
        assertEquals("OK: " + SncfID.getUserInfoToken(app), exec("getUserInfoToken", "[]"));
        assertEquals("OK: " + SncfID.getUserInfoToken(app), exec("getUserInfoToken", "[true]"));
        assertTrue(exec("getTokenInfo", "[]").contains("\"client_id\":\"" + CLIENT_ID + "\""));
        assertEquals("OK: Signature valide", exec("verifyIdTokenSignature", "['" + idToken + "']"));
        assertEquals("OK: Token valide", exec("isIdTokenExpired", "['" + idToken + "']"));
        // A malformed token gives the French incorrect-token message as an error result rather
        // than an exception.
        assertEquals("Error: L'ID token est incorrect.", exec("isIdTokenExpired", "['x']"));

        String accessToken = SncfID.getAccessToken(app);
        // refreshAccessToken with no argument makes a new access token, so the result differs from
        // the old one; with false it returns the token then stored.
        assertFalse(exec("refreshAccessToken", "[]").equals("OK: " + accessToken));
        String refreshed = exec("refreshAccessToken", "[false]");
        assertEquals("OK: " + SncfID.getAccessToken(app), refreshed);
        // All three argument forms of refreshTokens succeed.
        for (String args : new String[]{"[]", "[false]", "[false, true]"}) {
            assertEquals("OK: Rafraichissement OK", exec("refreshTokens", args));
        }

        CordovaStandIn.Call logout = cordova.exec("logout", "[]");
        browser.complete(SncfIDActivity.class);
        assertEquals("OK: Déconnexion effectuée avec succès", text(logout.result()));
        // After logout the access and refresh tokens are gone, so both actions answer with their
        // not-found messages, while logoutOffline still succeeds.
        assertEquals("Error: L’access token n’existe pas, veuillez vous authentifier.", exec("getAccessToken", "[]"));
        assertEquals("Error: Le refresh token n’existe pas, veuillez vous authentifier.", exec("refreshTokens", "[]"));
        assertEquals("OK: Utilisateur déconnecté", exec("logoutOffline", "[]"));
    }

    @Test
    public void theSettingActionsReachTheSdk() throws Exception {
        assertEquals("OK: OK", exec("setAutoRefresh", "[false]"));
        assertFalse(SncfID.isAutoRefreshed());
        assertEquals("OK: OK", exec("disableSSO", "[true]"));
        assertEquals("OK: OK", exec("useCustomTabs", "[false]"));
        assertEquals("OK: OK", exec("setClockSkew", "[30]"));
        // A missing argument returns the JSON array's index error message as the error text.
        assertEquals("Error: Index 0 out of range [0..0)", exec("setClockSkew", "[]"));
        assertEquals("OK: Ce login est un login RID valide", exec("isRidLogin", "['1234567W']"));
        assertEquals("Error: Ce login n'est pas un login RID valide", exec("isRidLogin", "['1234567A']"));
        assertEquals("OK: Appareil non rooté", exec("checkRoot", "[]"));
        assertEquals("OK: OK", exec("setTransparentAuthentication", "['work']"));
        assertTrue(SncfID.useTransparentAuthentication());
        assertEquals("OK: OK", exec("setTransparentAuthentication", "['cert', 'password']"));
        assertEquals("OK: Authentification transparente désactivée", exec("disableTransparentAuthentication", "[]"));
        assertFalse(SncfID.useTransparentAuthentication());

        // initLogs is handled but sends no result at once, and an unknown action comes back
        // unhandled.
        CordovaStandIn.Call logs = cordova.exec("initLogs", "[]");
        assertTrue(logs.handled);
        assertTrue(logs.results.isEmpty());
        assertFalse(cordova.exec("unknown", "[]").handled);
    }

    @Test
    public void theFirstNotificationCallbackReceivesEveryNotification() throws Exception {
        // Only the first initNotifications receives notifications, and the second gets none. Each
        // notification is sent as OK with keepCallback set, so the same callback stays open for
        // the next one.
        CordovaStandIn.Call first = cordova.exec("initNotifications", "[]");
        Thread.sleep(200);
        CordovaStandIn.Call second = cordova.exec("initNotifications", "[]");
        Thread.sleep(200);
        SncfID.logoutOffline(app);
        Core.sendMessage(app, SncfID.NOTIF_SERVER_TRUST_ERROR);
        first.await(2);
        assertEquals("OK: NOTIF_DISCONNECT", text(first.results.get(0)));
        assertTrue(first.results.get(0).getKeepCallback());
        assertEquals("OK: NOTIF_SERVER_TRUST_ERROR", text(first.results.get(1)));
        assertTrue(second.results.isEmpty());

        // After onDestroy a disconnect is still sent, but the first call receives nothing new and
        // stays at two results.
        cordova.plugin.onDestroy();
        Thread.sleep(200);
        SncfID.logoutOffline(app);
        assertTrue(notifications().contains(SncfID.NOTIF_DISCONNECT));
        assertEquals(2, first.results.size());
    }

    @Test
    public void alertShowsADialogWhoseButtonAnswersSuccess() throws Exception {
        CordovaStandIn.Call alert = cordova.exec("alert", "['Titre', 'Le message', 'Fermer']");
        long end = System.currentTimeMillis() + 10_000;
        // The dialog appears asynchronously, so this polls for up to 10 seconds until it exists
        // with its neutral button.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Le message", shadowOf(dialog).getMessage().toString());
        assertEquals("Titre", shadowOf(dialog).getTitle().toString());
        assertEquals("Fermer", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Tapping the button answers the alert with success and the message Java : Succès.
        assertEquals("OK: Java : Succès", text(alert.result()));
    }
}
