/*
 * Stores, reads, checks and renews the user's OpenID tokens, keeping each token type in its own
 * file under the app's Tokens directory. Writes go through writeTokenToFile and reads through
 * getTokenWithoutVerif. On API 23 and later both hand the file to KeyStoreHelper; older devices
 * keep plain text except for access and refresh tokens, which are encrypted as strings. The
 * getAuthTokenWithRefresh path checks the stored token, tries the refresh token at the token
 * endpoint, and otherwise launches the authentication activity, blocking on the shared LOCK when
 * no callback is given. JWT expiry and signature checks use Nimbus JOSE with Core's clock skew and
 * JWKS endpoint.
 */
package com.quavinia.android.internal.sncfid;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.helper.SDKInvalidTokenException;
import com.quavinia.android.internal.sncfid.openid.IdTokenResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class TokenHelper {
    /**
     * Shared by every call to startAuthenticationActivity: it is reset before each activity launch
     * and waited on when no callback is given.
     */
    protected static final Lock LOCK = new Lock();
    /**
     * Holds the callback of the most recently started authentication activity, or null when the
     * caller blocks on LOCK instead; each launch overwrites it, so only one pending callback is
     * kept.
     */
    protected static Callback callback = null;

    private TokenHelper() {
        // This class shouldn't be instantiated.
    }

    /**
     * Returns false for a null value, an encryption that yields null, a failed file creation, or
     * any IOException or GeneralSecurityException, and true otherwise. FileOutputStream truncates
     * the file, so a shorter token leaves no tail of the previous one.
     */
    static boolean writeTokenToFile(Context context, TokenType type,
                                           String value) {
        if (null == value) {
            return false;
        }
        File file = getTokenFile(context, type);
        try {
            // API 23 and later hand both encryption and writing to KeyStoreHelper for every token
            // type, including the ID token and the expiration value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyStoreHelper.writeEncryptedFile(context, type, file, value);
            } else {
                // Below API 23 only access and refresh tokens are encrypted; ID, user info and
                // expiration values are written as given, and decryptToken applies the same split
                // on read.
                if (type == TokenType.TOKEN_TYPE_ACCESS ||
                        type == TokenType.TOKEN_TYPE_REFRESH) {
                    value = KeyStoreHelper.encryptString(value);
                    if (value == null) {
                        return false;
                    }
                }
                // Parent directories are created first because createNewFile fails when they are
                // missing; an existing file is overwritten below.
                if (!file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.getParentFile().mkdirs();
                    if (!file.createNewFile()) {
                        LogHelper.e("Error lors de la création du fichier dans "
                                + file.getAbsolutePath());
                        return false;
                    }
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // getBytes uses the platform default charset, the same charset FileReader uses
                    // to decode on read.
                    out.write(value.getBytes());
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            LogHelper.e(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Turns an absent token into a typed exception: an empty or missing access token gives
     * ACCESS_TOKEN_NONEXISTENT, an ID or user info token gives ID_TOKEN_NONEXISTENT, and refresh
     * or expiration types give UNKNOWN_ERROR. Only access tokens are checked for expiry, and an
     * expired one also sends the expired-token notification before the exception is thrown.
     */
    static String getTokenWithVerif(TokenType type, Context context) throws SDKException {
        LogHelper.d("Récupération du jeton de type :  " + type);
        String token = getTokenWithoutVerif(context, type);
        if (TextUtils.isEmpty(token)) {
            switch (type) {
                case TOKEN_TYPE_ACCESS:
                    throw new SDKInvalidTokenException(SDKInvalidTokenException.ACCESS_TOKEN_NONEXISTENT);
                case TOKEN_TYPE_ID:
                case TOKEN_TYPE_USERINFO:
                    throw new SDKInvalidTokenException(SDKInvalidTokenException.ID_TOKEN_NONEXISTENT);
                default:
                    throw new SDKException(SDKException.UNKNOWN_ERROR);
            }
        }
        if (type == TokenType.TOKEN_TYPE_ACCESS && !isAccessTokenValid(context)) {
            Core.sendMessage(context, SncfID.NOTIF_ACCESS_TOKEN_EXPIRED);
            throw new SDKInvalidTokenException(SDKInvalidTokenException.ACCESS_TOKEN_EXPIRED);
        }
        return token;
    }

    /**
     * Creates the Tokens directory when needed and names each file after its enum constant, for
     * example TOKEN_TYPE_ACCESS.txt, so renaming a constant leaves tokens already on disk unread.
     */
    private static File getTokenFile(Context context, TokenType type) {
        if (type == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "Tokens/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, type.name() + ".txt");
    }

    /**
     * Undoes the pre-API-23 string encryption from writeTokenToFile; other types pass through
     * unchanged.
     */
    private static String decryptToken(TokenType type, String token)
            throws GeneralSecurityException, IOException {
        if (type == TokenType.TOKEN_TYPE_ACCESS ||
                type == TokenType.TOKEN_TYPE_REFRESH) {
            return KeyStoreHelper.decipherString(token);
        }
        return token;
    }

    /**
     * Returns null when the file is absent, so callers must treat both null and empty as no token.
     * Below API 23, a read or decryption failure wipes all stored tokens without a logout
     * notification and then throws COULD_NOT_GET_TOKENS.
     */
    private static String getTokenWithoutVerif(Context context, TokenType type)
            throws SDKException {
        File file = getTokenFile(context, type);
        if (file != null && file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return KeyStoreHelper.readEncryptedFile(context, type, file);
            }
            String token = "";
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;
                // Lines are joined without separators, so a value written over several lines comes
                // back as one line.
                while ((line = br.readLine()) != null) {
                    token += line;
                }
                return decryptToken(type, token);
            } catch (IOException | GeneralSecurityException e) {
                invalidateAuthTokens(context, false);
                LogHelper.e("Error while reading token " + type);
                LogHelper.e(e.getMessage(), e);
                throw new SDKException(SDKException.COULD_NOT_GET_TOKENS);
            } finally {
                // A failure while closing is only logged.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        LogHelper.e("", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Saves the tokens of the given response.
     */
    static void saveTokens(IdTokenResponse tokenResponse, Context context, Callback callback)
            throws SDKException {
        // The ID token and then the access token are written first; if a later write fails, the
        // files already written keep their new values while the exception propagates.
        if (!writeTokenToFile(context, TokenType.TOKEN_TYPE_ID, tokenResponse.getIdToken())) {
            throw new SDKException(SDKException.COULD_NOT_SAVE_TOKENS);
        }
        if (!writeTokenToFile(context, TokenType.TOKEN_TYPE_ACCESS,
                tokenResponse.getAccessToken())) {
            throw new SDKException(SDKException.COULD_NOT_SAVE_TOKENS);
        }
        // The refresh token is optional in a response; when it is absent, the previous refresh
        // file is kept and later refreshes reuse it.
        if (!TextUtils.isEmpty(tokenResponse.getRefreshToken())) {
            if (!writeTokenToFile(context, TokenType.TOKEN_TYPE_REFRESH,
                    tokenResponse.getRefreshToken())) {
                throw new SDKException(SDKException.COULD_NOT_SAVE_TOKENS);
            }
        }
        // Expiry is stored as an absolute epoch time in milliseconds: with the clock at 1,000,000
        // ms and expiresIn at 3600, the stored string is 4600000.
        final String expires = Long.toString((new Date()).getTime()
                + tokenResponse.getExpiresInSeconds() * 1000L);
        if (!writeTokenToFile(context, TokenType.TOKEN_EXPIRATION, expires)) {
            throw new SDKException(SDKException.COULD_NOT_SAVE_TOKENS);
        }
        // Listeners are notified only after every write has succeeded.
        Core.sendMessage(context, SncfID.NOTIF_NEW_ACCESS_TOKEN);
    }

    /**
     * Saves the user info token.
     */
    static void saveUserInfoToken(String userInfo, Context context) throws SDKException {
        LogHelper.d("Saving UserInfo Token");
        if (!writeTokenToFile(context, TokenType.TOKEN_TYPE_USERINFO, userInfo)) {
            throw new SDKException(SDKException.COULD_NOT_SAVE_TOKENS);
        }
    }

    /**
     * Of the three request methods, only this one passes a caller's callback, which switches
     * getAuthTokenWithRefresh to its non-blocking mode.
     */
    static String requestAccessTokenWithRefresh(Context context, boolean shouldGetNewTokens,
            Callback callback) throws SDKException {
        return getAuthTokenWithRefresh(TokenType.TOKEN_TYPE_ACCESS, context,
                shouldGetNewTokens, callback);
    }

    static String requestIdTokenWithRefresh(Context context, boolean shouldGetNewTokens)
            throws SDKException {
        return getAuthTokenWithRefresh(TokenType.TOKEN_TYPE_ID, context,
                shouldGetNewTokens, null);
    }

    /**
     * The flag is passed on as shouldGetNewTokens, so it decides whether an interactive login may
     * start.
     */
    static String requestUserInfoTokenWithRefresh(Context context, boolean shouldGetUserInfo)
            throws SDKException {
        return getAuthTokenWithRefresh(TokenType.TOKEN_TYPE_USERINFO, context,
                shouldGetUserInfo, null);
    }

    /**
     * Deletes all five token files, expiration first; when requested, the disconnect notification
     * is sent before anything is deleted.
     */
    static void invalidateAuthTokens(Context context, boolean sendLogoutMessage) {
        if (sendLogoutMessage) {
            Core.sendMessage(context, SncfID.NOTIF_DISCONNECT);
        }
        invalidateAuthToken(context, TokenType.TOKEN_EXPIRATION);
        invalidateAuthToken(context, TokenType.TOKEN_TYPE_ACCESS);
        invalidateAuthToken(context, TokenType.TOKEN_TYPE_ID);
        invalidateAuthToken(context, TokenType.TOKEN_TYPE_USERINFO);
        invalidateAuthToken(context, TokenType.TOKEN_TYPE_REFRESH);
    }

    static void logoutOffline(Context context) {
        invalidateAuthTokens(context, true);
    }

    /**
     * Disconnects the user.
     *
     * @return Whether the logout has succeeded.
     */
    static boolean logout(Context context) {
        // In transparent mode no activity starts and logout is local only. Otherwise the logout
        // activity is started with a null callback, so this call blocks on LOCK until that
        // activity releases it.
        if (!Core.transparentAuthentication) {
            Intent intent = new Intent(context, Core.authenticationClass)
                    .putExtra("type", "logout");
            startAuthenticationActivity(context, intent, null);
        }
        invalidateAuthTokens(context, true);
        // Returns true on every path; failures are not reported here.
        return true;
    }

    /**
     * Checks whether the access token is still valid (not expired).
     */
    static boolean isAccessTokenValid(Context context) {
        // Compares the stored epoch-millisecond expiry with the current clock, with no clock skew,
        // unlike isJWTExpired. A missing, empty or unreadable expiry returns false.
        try {
            String expires = getTokenWithoutVerif(context, TokenType.TOKEN_EXPIRATION);
            if (!TextUtils.isEmpty(expires)) {
                // Example: a stored value of 4600000 with the clock at 4599999 gives 1, so the
                // token is valid; at 4600000 the difference is 0 and the token counts as expired.
                if (Long.parseLong(expires) - (new Date()).getTime() > 0) {
                    return true;
                } else {
                    LogHelper.d("Access Token expiré");
                }
            }
        } catch (SDKException ignore) {
            // An unreadable expiration date counts as an invalid token.
        }
        return false;
    }

    /**
     * Runs Nimbus's default claims verifier, which checks exp and nbf against the current time
     * allowing Core.clockSkew seconds of skew; the signature is not checked. With throwOnError
     * set, an unparseable token maps to ID_TOKEN_INCORRECT and rejected claims map to
     * ID_TOKEN_EXPIRED; otherwise both count as expired.
     */
    static boolean isJWTExpired(String token, boolean throwOnError)
            throws SDKInvalidTokenException {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            ConfigurableJWTProcessor jwtProcessor = new DefaultJWTProcessor();
            // The cast depends on DefaultJWTProcessor supplying a DefaultJWTClaimsVerifier as its
            // default claims verifier.
            DefaultJWTClaimsVerifier verifier = (DefaultJWTClaimsVerifier)jwtProcessor.getJWTClaimsSetVerifier();
            verifier.setMaxClockSkew(Core.clockSkew);
            verifier.verify(jwt.getJWTClaimsSet(), null);
            return false;
        } catch (ParseException e) {
            LogHelper.e(e.getMessage(), e);
            if (throwOnError) {
                throw new SDKInvalidTokenException(e.getMessage(), SDKInvalidTokenException.ID_TOKEN_INCORRECT);
            } else {
                return true;
            }
        } catch (BadJWTException e) {
            LogHelper.e(e.getMessage(), e);
            if (throwOnError) {
                throw new SDKInvalidTokenException(e.getMessage(),
                        SDKInvalidTokenException.ID_TOKEN_EXPIRED);
            } else {
                return true;
            }
        }
    }

    /**
     * Selects signing keys from the JWKS endpoint that match the token header, tries them in
     * order, and returns true at the first that verifies. Throws NO_REMOTE_SIGNING_KEY when no key
     * matches and INVALID_ID_TOKEN_SIGNATURE when the last key fails; parse, JOSE and URL errors
     * are wrapped as UNKNOWN_ERROR.
     */
    static boolean verifyIdTokenSignature(String token) throws SDKException {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            ConfigurableJWTProcessor jwtProcessor = new DefaultJWTProcessor();
            // RemoteJWKSet fetches the key set over the network when keys are selected below.
            RemoteJWKSet keySource = new RemoteJWKSet(new URL(Core.jwksEndpoint));
            JWSKeySelector keySelector = new JWSVerificationKeySelector(
                    jwt.getHeader().getAlgorithm(), keySource);
            jwtProcessor.setJWSKeySelector(keySelector);
            List<Key> keys = keySelector.selectJWSKeys(jwt.getHeader(), null);
            if (null == keys || keys.isEmpty()) {
                throw new SDKException(SDKException.NO_REMOTE_SIGNING_KEY);
            }
            ListIterator iter = keys.listIterator();
            while (iter.hasNext()) {
               JWSVerifier verifier = jwtProcessor.getJWSVerifierFactory()
                       .createJWSVerifier(jwt.getHeader(), (Key) iter.next());
               // A key for which the factory builds no verifier is skipped; if it is the last key,
               // the loop ends and false is returned.
               if (verifier == null) {
                   continue;
               }
                if (jwt.verify(verifier)) {
                    return true;
                } else if (!iter.hasNext()) {
                    throw new SDKInvalidTokenException(SDKInvalidTokenException.INVALID_ID_TOKEN_SIGNATURE);
                }
            }
        } catch (ParseException | JOSEException | MalformedURLException e) {
            LogHelper.e(e.getMessage(), e);
            throw new SDKException(e.getMessage(), SDKException.UNKNOWN_ERROR);
        }
        return false;
    }

    /**
     * The file is emptied before it is deleted, so if the delete fails, readers see an empty token
     * rather than the old one.
     */
    static void invalidateAuthToken(Context context, TokenType type) {
        if (type == null) {
            return;
        }
        File file = getTokenFile(context, type);
        if (!file.exists()) {
            return;
        }
        PrintWriter pw;
        try {
            pw = new PrintWriter(file);
            pw.print("");
            pw.close();
            if (!file.delete()) {
                LogHelper.e("Erreur lors de la suppression de " + file.getAbsolutePath());
            }
        } catch (FileNotFoundException e) {
            LogHelper.e(e.getMessage(), e);
        }
    }

    /**
     * With no stored refresh token this goes straight to login; otherwise it calls the token
     * endpoint. Only REFRESH_TOKEN_EXPIRED leads to login, and other invalid-token errors are
     * swallowed. startAuthenticationLogin either returns true or throws, so any value returned
     * here is true. User info is fetched afterwards if requested, unless a login attempt threw.
     */
    static boolean refreshTokens(Context context, boolean interactive, boolean shouldGetUserInfo)
            throws SDKException {
        String refreshToken = getTokenWithoutVerif(context, TokenType.TOKEN_TYPE_REFRESH);
        boolean success = true;
        if (TextUtils.isEmpty(refreshToken)) {
            LogHelper.d("Refresh token empty, launching intent for renewing authorisation.");
            success = startAuthenticationLogin(context, interactive,
                    SDKInvalidTokenException.REFRESH_TOKEN_NONEXISTENT, null);
        } else {
            LogHelper.d("Got refresh token, getting new tokens.");
            try {
                refreshTokens(context, refreshToken, null);
            } catch (SDKInvalidTokenException invalidTokenException) {
                if (invalidTokenException.getErrorCode() == SDKInvalidTokenException.REFRESH_TOKEN_EXPIRED) {
                    success = startAuthenticationLogin(context, interactive,
                            SDKInvalidTokenException.REFRESH_TOKEN_EXPIRED, null);
                }
            }
        }
        if (shouldGetUserInfo) {
            Core.getUserInfo(context);
        }
        return success;
    }

    /**
     * Non-interactive callers get errorType as an exception. Interactive callers start the login
     * activity and get true, after blocking until it finishes when callback is null.
     */
    private static boolean startAuthenticationLogin(Context context, boolean interactive,
            int errorType, Callback callback) throws SDKInvalidTokenException {
        if (!interactive) {
            throw new SDKInvalidTokenException(errorType);
        }
        Intent intent = new Intent(context, Core.authenticationClass)
                .putExtra("type", "login");
        startAuthenticationActivity(context, intent, callback);
        return true;
    }

    /**
     * Request a token with its type.
     * It verifies that jw tokens are not expired, launch
     * refresh token request if needed, and return the desired token.
     */
    private static String getAuthTokenWithRefresh(TokenType type, Context context,
                                                  boolean shouldGetNewTokens, Callback callback)
            throws SDKException {
        // A null token with no permission to fetch new ones fails at once for access, ID and user
        // info types; other types fall through.
        String token = getTokenWithoutVerif(context, type);
        if (null == token && !shouldGetNewTokens) {
            if (TokenType.TOKEN_TYPE_ACCESS == type) {
               throw new SDKInvalidTokenException(SDKInvalidTokenException.ACCESS_TOKEN_NONEXISTENT);
            } else if ((TokenType.TOKEN_TYPE_ID == type) || (TokenType.TOKEN_TYPE_USERINFO == type)) {
               throw new SDKInvalidTokenException(SDKInvalidTokenException.ID_TOKEN_NONEXISTENT);
            }
        }
        // Renewal runs for an empty token, an access token past its stored expiry, or an ID token
        // whose claims fail the expiry check; an expired user info token is handled below by
        // fetching user info again instead.
        if (TextUtils.isEmpty(token)
                || (TokenType.TOKEN_TYPE_ACCESS == type && !isAccessTokenValid(context))
                || (TokenType.TOKEN_TYPE_ID == type && isJWTExpired(token, false))) {
            LogHelper.d(type + " vide ou expiré, vérification du Refresh Token");
            String refreshToken = getTokenWithoutVerif(context, TokenType.TOKEN_TYPE_REFRESH);
            // A missing refresh token or a disabled Core.autoRefresh leads to login, which throws
            // REFRESH_TOKEN_NONEXISTENT when shouldGetNewTokens is false.
            if (TextUtils.isEmpty(refreshToken) || !Core.autoRefresh) {
                LogHelper.d("Refresh Token vide ou expiré, lancement de la cinématique d'authentification");
                startAuthenticationLogin(context, shouldGetNewTokens,
                        SDKInvalidTokenException.REFRESH_TOKEN_NONEXISTENT, callback);
            } else {
                LogHelper.d("Refresh Token disponible, tentative de récupération de nouveaux jetons");
                try {
                    refreshTokens(context, refreshToken, callback);
                } catch (SDKInvalidTokenException invalidTokenException) {
                    // Only an expired refresh token falls back to login; other invalid-token
                    // errors are rethrown.
                    if (invalidTokenException.getErrorCode() == SDKInvalidTokenException.REFRESH_TOKEN_EXPIRED) {
                        startAuthenticationLogin(context, shouldGetNewTokens,
                                SDKInvalidTokenException.REFRESH_TOKEN_EXPIRED, callback);
                    } else {
                        throw invalidTokenException;
                    }
                }
            }
        } else if (TokenType.TOKEN_TYPE_USERINFO == type && isJWTExpired(token, false)) {
            Core.getUserInfo(context);
        } else if (callback != null) {
            Core.sendMessage(context, SncfID.NOTIF_CONNECT);
            callback.onSuccess();
        }
        // In blocking mode the token is read again after any renewal and checked, so a login that
        // stored nothing surfaces as a NONEXISTENT or EXPIRED exception. With a callback, the
        // value read on entry is returned, before any renewal.
        if (callback == null) {
            return getTokenWithVerif(type, context);
        }
        return token;
    }

    /**
     * Stores the callback for the activity and starts the activity in a new task, which Android
     * requires when the context is not an Activity. With no callback, the calling thread blocks on
     * LOCK; with one, the method returns right after the start.
     */
    private static void startAuthenticationActivity(Context context, Intent intent,
            Callback callback) {
        LogHelper.d("Démarrage de l'activité de Connexion");
        TokenHelper.callback = callback;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Cleared before the activity starts, so only its own unlock() releases LOCK.lock() below
        LOCK.setCondition(false);
        context.startActivity(intent);

        if (callback == null) {
            LOCK.lock();
            LogHelper.d("Activité de connexion terminée");
        }
    }

    /**
     * A null response from OIDCUtils leaves stored tokens unchanged and reports nothing.
     * Exceptions it throws reach the caller, which treats REFRESH_TOKEN_EXPIRED as the cue to log
     * in again.
     */
    private static void refreshTokens(Context context, String refreshToken, Callback callback)
            throws SDKException {
        LogHelper.i("Trying to refresh tokens");
        IdTokenResponse response = OIDCUtils.refreshTokens(context, Core.tokenEndpoint,
                Core.clientId, Core.clientSecret, refreshToken);
        if (response != null) {
            LogHelper.d("Got new tokens.");
            saveTokens(response, context, callback);
            if (callback != null) {
                Core.sendMessage(context, SncfID.NOTIF_CONNECT);
                callback.onSuccess();
            }
        }
    }

    /**
     * Decodes the claims without checking the signature or expiry; any parse failure becomes
     * ID_TOKEN_INCORRECT.
     */
    static Map parseJWT(String token) throws SDKInvalidTokenException {
        try {
            return SignedJWT.parse(token).getJWTClaimsSet().getClaims();
        } catch (ParseException e) {
            LogHelper.e(e.getMessage(), e);
            throw new SDKInvalidTokenException(e.getMessage(), SDKInvalidTokenException.ID_TOKEN_INCORRECT);
        }
    }
}
