/*
 * Builds the authorization URL for the code flow and performs the two token-endpoint POSTs: the
 * code exchange and the refresh. newAuthenticationUrl adds a fresh random state from newState,
 * which LoginTask reads back and compares with the one in the redirect. refreshTokens and
 * requestTokensWithCodeGrant share one pattern: a form body, a Basic header of
 * clientId:clientSecret, a synchronous call through Core.getOkHttpClient and the Pinning check.
 * Each then ends in Gson parsing or a mapped SDKException. requestTokensWithCode wraps the code
 * exchange, turning its exceptions into a callback failure and a null result; the network methods
 * block and must run off the main thread.
 */
package com.quavinia.android.internal.sncfid;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.helper.SDKInvalidTokenException;
import com.quavinia.android.internal.sncfid.helper.SDKServerException;
import com.quavinia.android.internal.sncfid.helper.SDKServerUnreachableException;
import com.quavinia.android.internal.sncfid.openid.IdTokenResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class OIDCUtils {

    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters: ten 3-byte groups give 40, the last
     * 2 bytes give 3, and padding is dropped. The value uses '-' and '_', so it needs no
     * percent-encoding in the query.
     */
    private static String newState() {
        byte[] bytes = new byte[32];
        STATE_RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Créer l'url d'authentification pour les custom tabs
     */
    static String newAuthenticationUrl(
            String authEndpoint,
            String clientId,
            String redirectUrl,
            List<String> scopes,
            boolean useSncfId
    ) {
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL, so
        // such an authEndpoint ends in a NullPointerException at newBuilder.
        HttpUrl.Builder uriBuilder = HttpUrl.parse(authEndpoint)
                                            .newBuilder()
                                            .addQueryParameter("client_id", clientId)
                                            .addQueryParameter("redirect_uri", redirectUrl)
                                            .addQueryParameter("response_type", "code")
                                            .addQueryParameter("scope", Core.formatScopes(scopes))
                                            .addQueryParameter("nonce", "")
                                            .addQueryParameter("state", newState());

        // Par défaut on force la connexion avec mot de passe
        if(useSncfId) uriBuilder.addQueryParameter("acr_values", "sncfid");
        else uriBuilder.addQueryParameter("acr_values", "password");
        // prompt=login is added only when Core.forceLogin is set. acr_values above is sncfid when
        // useSncfId is true and password otherwise; LoginTask passes false.
        if(Core.forceLogin) uriBuilder.addQueryParameter("prompt", "login");

        HttpUrl uri = uriBuilder.build();
        return uri.toString();
    }


    /**
     * Raffraîchit les jetons
     */
    static IdTokenResponse refreshTokens(Context context, String tokenEndpoint, String clientId, String clientSecret, String refreshToken) throws SDKException {
        // The refresh body carries only grant_type and refresh_token; the client authenticates
        // through the Basic header below.
        FormBody body = new FormBody.Builder().add("grant_type", "refresh_token")
                                                 .add("refresh_token", refreshToken)
                                                 .build();
        HttpUrl uri = HttpUrl.parse(tokenEndpoint).newBuilder().build();

        // trim removes only leading and trailing whitespace of the joined string, and NO_WRAP
        // keeps the Base64 on one line, as a header value requires.
        String clientCredentials = clientId + ":" + clientSecret;

        OkHttpClient client = Core.getOkHttpClient();
        Request request = new Request.Builder().url(uri)
                .addHeader("Authorization",
                        "Basic " +
                                Base64.encodeToString(clientCredentials.trim()
                                        .getBytes(), Base64.NO_WRAP))
                .post(body)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();

            // The pinning check gets the response before its body is read; once a response exists,
            // the finally block closes the body on every path.
            Pinning.certificatePinning(context, response);

            // An OkHttp body can be read only once, so it is kept in responseBody for the error
            // tests, the toast and Gson.
            String responseBody = response.body().string();
            if (!response.isSuccessful()) {

                // Any non-2xx body mentioning invalid_grant is taken as an expired refresh token
                // and gets its own notification and exception type. Other failures fall through to
                // UNKNOWN_ERROR.
                if (responseBody.contains("invalid_grant")) {
                    Core.sendMessage(context, SncfID.NOTIF_REFRESH_TOKEN_EXPIRED);
                    throw new SDKInvalidTokenException(SDKInvalidTokenException.REFRESH_TOKEN_EXPIRED);
                }
                LogHelper.e("Error while refreshing token", responseBody);

                // This runs on a worker thread, so the toast is posted to the main looper, where
                // Toast must be shown; the throw below does not wait for it.
                Handler mainHandler = new Handler(context.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, responseBody, Toast.LENGTH_SHORT).show();
                    }
                };
                mainHandler.post(myRunnable);

                LogHelper.e(responseBody);
                throw new SDKException(SDKException.UNKNOWN_ERROR);
            }
            return new Gson().fromJson(responseBody, IdTokenResponse.class);
        } catch (SocketTimeoutException e) {
            LogHelper.e(e.getMessage());
            throw new SDKServerUnreachableException(SDKServerUnreachableException.NETWORK_UNREACHABLE);
        } catch (IOException e) {
            LogHelper.e(e.getMessage());
            throw new SDKException(SDKException.UNKNOWN_ERROR);
        } finally {
            if (response != null) response.body().close();
        }
    }


    /**
     * Never throws SDKException. A failure is logged, sent to callback through Core.sendFailure,
     * broadcast as NOTIF_COULDNT_GET_TOKENS and returned as null, which CodeFlowTask treats as
     * nothing to save.
     */
    static IdTokenResponse requestTokensWithCode(Context context, String code, Callback callback) {
        try {
            return requestTokensWithCodeGrant(
                    context,
                    Core.tokenEndpoint,
                    Core.redirectUrl,
                    Core.clientId,
                    Core.clientSecret,
                    code
            );
        } catch (SDKException e) {
            LogHelper.e(e.getMessage());
            Core.sendFailure(callback, e);
            Core.sendMessage(context, SncfID.NOTIF_COULDNT_GET_TOKENS);
            return null;
        }
    }


    /**
     * Request OAuth l'access_token/refresh_token. Doit être appelée dans un thread.
     * @return IdTokenResponse
     */
    private static IdTokenResponse requestTokensWithCodeGrant(
            Context context,
            String tokenEndpoint,
            String redirectUrl,
            String clientId,
            String clientSecret,
            String code
    ) throws SDKException {
        // redirect_uri repeats Core.redirectUrl, the same value LoginTask put in the authorization
        // URL, because the code grant pairs the two.
        FormBody body = new FormBody.Builder()
                                       .add("grant_type", "authorization_code")
                                       .add("code", code)
                                       .add("redirect_uri", redirectUrl)
                                       .build();
        HttpUrl url = HttpUrl.parse(tokenEndpoint).newBuilder().build();
        OkHttpClient client=Core.getOkHttpClient();

        String clientCredentials=clientId+":"+clientSecret;

        Request request = new Request.Builder().url(url)
                                               .post(body)
                                               .addHeader("Authorization", "Basic " + Base64.encodeToString(clientCredentials.trim().getBytes(), Base64.NO_WRAP))
                                               .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();

            Pinning.certificatePinning(context, response);

            String responseBody = response.body().string();
            if (!response.isSuccessful()) {
                // Here invalid_grant maps to SDKServerException.INVALID_GRANT, not to the
                // refresh-token expiry that refreshTokens uses.
                if (responseBody.contains("invalid_grant")) {
                    Core.sendMessage(context, SncfID.NOTIF_INVALID_GRANT);
                    throw new SDKServerException(SDKServerException.INVALID_GRANT);
                }
                LogHelper.e("Error while refreshing token", responseBody);

                Handler mainHandler = new Handler(context.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, responseBody, Toast.LENGTH_SHORT).show();
                    }
                };
                mainHandler.post(myRunnable);

                LogHelper.e(responseBody);
                throw new SDKException(SDKException.UNKNOWN_ERROR);
            }

            LogHelper.d("Jetons récupérés");

            return new Gson().fromJson(responseBody, IdTokenResponse.class);
        } catch (SocketTimeoutException e) {
            throw new SDKServerUnreachableException(SDKServerUnreachableException.NETWORK_UNREACHABLE);
        } catch (IOException e) {
            throw new SDKException(SDKException.UNKNOWN_ERROR);
        } finally {
            if (response != null) response.body().close();
        }
    }
}
