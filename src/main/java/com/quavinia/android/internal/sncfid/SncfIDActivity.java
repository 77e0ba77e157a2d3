/*
 * Runs a browser-based sign-in or sign-out for an OpenID-style flow and reports the outcome
 * through TokenHelper.callback and Core.sendMessage. onCreate reads the "type" extra and builds a
 * login or logout URL. prepareCall then either starts a plain VIEW intent or binds a Custom Tabs
 * service, whose connection callback opens the page. The redirect comes back through onNewIntent.
 * finishAuthorization passes any "code" parameter to CodeFlowTask, which exchanges it for tokens
 * off the main thread, saves them and finishes; onDestroy then unbinds, unlocks TokenHelper.LOCK
 * and signals success.
 */
package com.quavinia.android.internal.sncfid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.quavinia.android.internal.sncfid.customtabs.CustomTabsHelper;
import com.quavinia.android.internal.sncfid.customtabs.NavigationCallback;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.openid.IdTokenResponse;

import java.util.Set;

/**
 * {@link Activity} gérant l'authentification centralisée.
 *
 */
public class SncfIDActivity extends Activity {
    /**
     * Extra key whose value selects the flow. Only "login" and "logout" start anything; any other
     * value does nothing.
     */
    private static final String KEY_TYPE = "type";
    private static final String TYPE_LOGIN = "login";
    private static final String TYPE_LOGOUT = "logout";

    /** Initial state (disconnected) */
    private static final int DEFAULT = 0;
    /** Bind in progress */
    private static final int BINDED = 1;
    /** Client connected and custom tabs initialized */
    private static final int CONNECTED = 2;

    /**
     * Static, so it is shared by every instance: set to BINDED when a bind is requested, CONNECTED
     * when the service connects, and DEFAULT when it disconnects.
     */
    private static int status;

    /**
     * Login or logout URL. It must be set before binding, because the connection callback reads it
     * to prefetch and launch the page.
     */
    private String authenticationUrl;
    /**
     * Data string of the redirect intent; it stays null until onNewIntent. onResume treats null as
     * a cancelled flow.
     */
    private String callbackURL;

    private CustomTabsSession mCustomTabsSession;
    // The Custom Tab Service Connection
    private CustomTabsServiceConnection mCustomTabsServiceConnection = null;
    // The main client of the Custom Tab. It must be bound to the service in order to be used
    private CustomTabsClient mClient;
    // The package name of the browser that'll be used for activating the CCT
    private String mPackageNameToBind;

    /**
     * Flow type taken from the extras; onNewIntent compares it to decide whether the redirect
     * carries a login result.
     */
    private String mType;

    /**
     * Set only once tokens are saved; onDestroy checks it so success is reported only after the
     * activity closes.
     */
    private boolean newTokens;
    /**
     * True once the browser has covered this activity. onNewIntent clears it so that a real
     * redirect is not taken as a cancellation.
     */
    private boolean isPaused;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        megaDebugLog("1-onCeate");
        if (Core.transparentAuthentication) {
            megaDebugLog("2-transparent Auth");
            LogHelper.d("Authentification Transparente");
            startActivity(new Intent(SncfIDActivity.this, CertActivity.class));
        } else {
            LogHelper.d("Authentification Explicite");
            megaDebugLog("2-explicit");

            if (!SncfID.isWrapped()) {
                megaDebugLog("21-not wrapped");
                // When no browser package can be resolved, the activity finishes without sending
                // any failure.
                if (CustomTabsHelper.getPackageNameToUse(SncfIDActivity.this, Core.useCustomTabs) == null) {
                    megaDebugLog("211-package null");
                    megaDebugLog("FINISH 1");
                    finish();
                    return;
                }
                PackageInfo pi = null;
                try {
                    // Only used for logging: for a package containing "chrome", the first dotted
                    // part of versionName is logged, so "120.0.6099" logs "v120". A
                    // NameNotFoundException reports a failure, but the flow still continues.
                    pi = this.getPackageManager().getPackageInfo(CustomTabsHelper.getPackageNameToUse(this, Core.useCustomTabs), 0);
                    String v = pi.versionName;
                    if (pi.packageName.contains("chrome") && v.split("\\.").length > 0) {
                        LogHelper.d("Version de chrome : v" + Integer.parseInt(v.split("\\.")[0]));
                    } else {
                        LogHelper.w("Erreur dans la récupération de la version de chrome");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogHelper.e(e.getMessage(), e);
                    sendFailure(e);
                }

            }

            // Without a type extra, the activity returns here without starting a flow and without
            // finishing.
            if (extras == null || !extras.containsKey(KEY_TYPE)) {
                megaDebugLog("21-extras null");
                return;
            }
            mType = extras.getString(KEY_TYPE);
            // TextUtils.equals accepts a null mType, which then matches neither value.
            if (TextUtils.equals(mType, TYPE_LOGIN)) {
                login();
            } else if (TextUtils.equals(mType, TYPE_LOGOUT)) {
                logout();
            }
        }
    }

    /**
     * Handles the redirect intent delivered to this running instance; its data string is the
     * callback URL.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        megaDebugLog("onNewIntent");
        LogHelper.d("Retour du callback");
        // onNewIntent runs before the onResume that follows, so clearing the flag here stops
        // onResume from finishing the activity as cancelled.
        isPaused = false;
        callbackURL = intent.getDataString();
        if (Core.transparentAuthentication) {
            megaDebugLog("1-transparent");
            LogHelper.i("Authentification transparente");
        } else {
            megaDebugLog("2-explicit");
            // Logout redirects are not inspected; reaching this point is enough to finish.
            if (mType.equals(TYPE_LOGIN)) {
                megaDebugLog("21-login");
                if (callbackURL != null) {
                    megaDebugLog("211-callback not null");
                    finishAuthorization(callbackURL);
                } else {
                    megaDebugLog("212-callback null");
                    Core.sendMessage(this, SncfID.NOTIF_CONNECTION_CANCELLED);
                    sendFailure(new SDKException(SDKException.CONNECTION_CANCELLED));
                }
            } else {
                megaDebugLog("22-logout");
                megaDebugLog("FINISH 2");
                finish();
            }
        }
    }

    private void login() {
        authenticationUrl = getAuthenticationUrl();
        prepareCall();
    }

    private void logout() {
        authenticationUrl = getLogoutUrl();
        prepareCall();
    }

    private void prepareCall() {
        LogHelper.d("Utilisation des custom tabs : " + Core.useCustomTabs);
        // Wrapped apps, or apps with custom tabs turned off, use a plain VIEW intent.
        // EXTRA_APPLICATION_ID lets the browser reuse one window for this application.
        if (SncfID.isWrapped() || !Core.useCustomTabs) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, this.getPackageName());
            intent.setData(Uri.parse(authenticationUrl));
            if (SncfID.isWrapped()) {
                LogHelper.d("Application wrappée: vérification de Web@Work");
                // The intent is pinned to Web@Work only when that package is installed. If it is
                // not, a notification is sent, but the intent is still started with whatever
                // handler the system picks.
                if (Core.appInstalledOrNot(this, Core.WEB_AT_WORK_PACKAGE)) {
                    intent.setPackage(Core.WEB_AT_WORK_PACKAGE);
                } else {
                    LogHelper.e("Web@Work non installé");
                    Core.sendMessage(this, SncfID.NOTIF_WEBATWORK_NOT_INSTALLED);
                }
            }
            this.startActivity(intent);
        } else {
            bindCustomTabsService();
        }
    }

    /**
     * Static so that other classes can report failures; does nothing while no callback is
     * registered.
     */
    protected static void sendFailure(Exception e) {
        if (TokenHelper.callback != null) {
            TokenHelper.callback.onFailure(e);
        }
    }

    private String getAuthenticationUrl() {
        // If the endpoint, client id, redirect URL or scopes is missing or empty, the endpoints
        // are initialised again from Core.environment before the URL is built.
        if (Core.authorizationEnpoint == null || Core.authorizationEnpoint.equals("") || Core.clientId == null || Core.clientId.equals("")
                || Core.redirectUrl == null || Core.redirectUrl.equals("")
                || Core.scopes == null || Core.scopes.size() <= 0) {
            Core.initEndpoints(Core.environment);
        }

        String url = OIDCUtils.newAuthenticationUrl(Core.authorizationEnpoint, Core.clientId, Core.redirectUrl, Core.scopes, false);
        LogHelper.d(String.format("Url de connexion : %s", url));
        return url;
    }

    private String getLogoutUrl() {
        // Appends post_logout_redirect_uri to the end-session endpoint.
        Uri.Builder builder = Uri.parse(Core.endSessionEndpoint).buildUpon().appendQueryParameter("post_logout_redirect_uri", Core.redirectUrl);
        try {
            // id_token_hint is added only when the ID token can be read; on SDKException the URL
            // goes out without the hint.
            builder.appendQueryParameter("id_token_hint", TokenHelper.getTokenWithVerif(TokenType.TOKEN_TYPE_ID, this));
        } catch (SDKException e) {
            LogHelper.e(e.getMessage(), e);
        }

        // Logs the bare endpoint, not the full URL with its parameters.
        LogHelper.d(String.format("Url de déconnexion : %s", Core.endSessionEndpoint));
        return builder.build().toString();
    }


    private void bindCustomTabsService() {
        // Binding at most once: an existing client means a connection has already been made.
        if (mClient != null)
            return;
        if (TextUtils.isEmpty(mPackageNameToBind)) {
            // The browser package is resolved on first use and cached. If it is null, nothing is
            // bound, so the page never opens.
            mPackageNameToBind = CustomTabsHelper.getPackageNameToUse(this, Core.useCustomTabs);
            if (mPackageNameToBind == null)
                return;
        }
        mCustomTabsServiceConnection = createCustomTabService();
        CustomTabsClient.bindCustomTabsService(this, mPackageNameToBind, mCustomTabsServiceConnection);
        // Set as soon as the bind is requested, before the connection callback arrives.
        status = BINDED;
    }

    private CustomTabsSession getSession() {
        // A session belongs to one client: losing the client drops the session, and a new client
        // gets a fresh session created on first request.
        if (mClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession = mClient.newSession(new NavigationCallback());
        }
        return mCustomTabsSession;
    }

    public void clean() {
        // Unbinds only when custom tabs are in use and a connection exists.
        // IllegalArgumentException from an unregistered connection is only logged. Clearing the
        // field makes later calls do nothing.
        if (Core.useCustomTabs && mCustomTabsServiceConnection != null) {
            try {
                this.unbindService(mCustomTabsServiceConnection);
            } catch (IllegalArgumentException e) {
                LogHelper.e(e.getMessage(), e);
            }
            mCustomTabsServiceConnection = null;
        }
    }

    private CustomTabsServiceConnection createCustomTabService() {
        return new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // The connection order matters: store the client, warm up the browser, hint the
                // URL on the session, then launch the tab. The tab is launched even if no session
                // could be made.
                status = CONNECTED;
                mClient = client;
                // Warm up the browser process
                mClient.warmup(0L);
                CustomTabsSession session = getSession();
                if (session != null) {
                    session.mayLaunchUrl(Uri.parse(authenticationUrl), null, null);
                }

                startCCT(session);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogHelper.i("onServiceDisconnected");
                // Dropping the client lets bindCustomTabsService bind again.
                status = DEFAULT;
                mClient = null;
            }
        };
    }

    private void startCCT(CustomTabsSession session) {
        LogHelper.d("Démarrage des custom tabs");
        // Toolbar design
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.sncfid_colorPrimary)).setShowTitle(true).enableUrlBarHiding();
        // Specifying open and close views
        builder.setStartAnimations(this, R.anim.noanim, R.anim.noanim);
        builder.setExitAnimations(this, R.anim.noanim, R.anim.noanim);
        CustomTabsIntent customTabsIntent = builder.build();
        // Adds the helper's keep-alive extra to the Custom Tabs intent before it is launched.
        CustomTabsHelper.addKeepAliveExtra(this, customTabsIntent.intent);
        // Optional flags keep the tab out of recents and start it in a cleared task. Below
        // Lollipop, the older equivalent of FLAG_ACTIVITY_NEW_DOCUMENT is used.
        if (Core.activateCctFlags) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else
            {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
        }

        // NO_HISTORY is always added, so the tab is not kept in the back stack once the user
        // leaves it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(this, Uri.parse(authenticationUrl));

    }


    /**
     * Example: "...?code=abc" starts the token exchange with "abc" and leaves finishing to
     * CodeFlowTask. "...?error=invalid_scope" reports an invalid scope. An error URI whose decoded
     * text contains "did not authorize" reports a cancellation. Any other error, or a URI with
     * neither parameter, reports an unknown error and finishes.
     */
    private void finishAuthorization(String redirectUriString) {
        LogHelper.d("FinishAuthorization");
        Uri redirectUri = Uri.parse(redirectUriString);
        Set<String> paramNames = redirectUri.getQueryParameterNames();
        if (paramNames.contains("code")) {
            String authCode = redirectUri.getQueryParameter("code");
            new CodeFlowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authCode);
        } else {
            if (paramNames.contains("error")) {
                LogHelper.e(redirectUri.getQueryParameter("error"));
                // Scans the whole URI string, not only the error parameter.
                if (redirectUri.toString().contains("invalid_scope")) {
                    Core.sendMessage(this, SncfID.NOTIF_INVALID_SCOPE);
                    sendFailure(new SDKException(SDKException.INVALID_SCOPE));
                } else if (Uri.decode(redirectUri.toString()).contains("did not authorize")) {
                    Core.sendMessage(this, SncfID.NOTIF_CONNECTION_CANCELLED);
                    sendFailure(new SDKException(SDKException.CONNECTION_CANCELLED));
                }else {
                    Core.sendMessage(this, SncfID.NOTIF_UNKNOWN);
                    sendFailure(new SDKException(SDKException.UNKNOWN_ERROR));
                }

                megaDebugLog("FINISH 3");
                finish();
            } else {
                Core.sendMessage(this, SncfID.NOTIF_UNKNOWN);
                sendFailure(new SDKException(SDKException.UNKNOWN_ERROR));
                LogHelper.e(String.format("redirectUriString '%1$s' doesn't contain code param; can't extract authCode", redirectUriString));
                megaDebugLog("FINISH 4");
                finish();
            }
        }
    }

    /**
     * Runs the code exchange on the thread pool, off the main thread. onPostExecute runs on the
     * main thread and always finishes the activity.
     */
    private class CodeFlowTask extends AsyncTask<String, Void, IdTokenResponse> {
        protected IdTokenResponse doInBackground(String... params) {
            String code = params[0];
            LogHelper.i("Demande de jetons");
            return OIDCUtils.requestTokensWithCode(SncfIDActivity.this, code, TokenHelper.callback);
        }

        protected void onPostExecute(IdTokenResponse idTokenResponse) {
            LogHelper.i("Après échange de jetons");
            super.onPostExecute(idTokenResponse);
            // A null response sends no failure from here; the callback is passed to
            // requestTokensWithCode instead.
            if (idTokenResponse != null) {
                try {
                    TokenHelper.saveTokens(idTokenResponse, SncfIDActivity.this, TokenHelper.callback);
                    newTokens = true;
                } catch (SDKException e) {
                    LogHelper.e(e.getMessage());
                    Core.sendFailure(TokenHelper.callback, e);
                    Core.sendMessage(SncfIDActivity.this, SncfID.NOTIF_COULDNT_GET_TOKENS);
                }
            }
            megaDebugLog("FINISH 5");
            finish();
        }
    }

    protected void onPause() {
        super.onPause();
        // Called whenever the browser covers this activity; onResume uses the flag to spot a
        // return that did not come through a redirect.
        isPaused = true;
        LogHelper.d("SncfIDActivity en pause");
    }


    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d("onDestroy");
        // Runs on every destroy, whatever the outcome: unbinds the service and releases
        // TokenHelper.LOCK.
        clean();
        TokenHelper.LOCK.unlock();
        // Success is reported only after the tokens were saved and a callback is registered.
        if (newTokens && TokenHelper.callback != null) {
            Core.sendMessage(this, SncfID.NOTIF_CONNECT);
            TokenHelper.callback.onSuccess();
        }
    }

    protected void onResume() {
        super.onResume();
        LogHelper.d("onResume");
        // Resuming after a pause without onNewIntent means the user came back without a redirect,
        // for example by closing the browser. In explicit mode with no callback URL, this is
        // reported as a cancellation; the activity finishes in every case.
        if (isPaused) {
            megaDebugLog("Is Paused");
            if (!Core.transparentAuthentication && callbackURL == null) {
                LogHelper.d("Cinématique d'authentification annulée");
                Core.sendMessage(this, SncfID.NOTIF_CONNECTION_CANCELLED);
                sendFailure(new SDKException(SDKException.CONNECTION_CANCELLED));
            }
            megaDebugLog("FINISH 6");
            finish();
        }
    }

    /**
     * Writes trace messages at warning level with a fixed prefix so they stand out in the log.
     */
    private void megaDebugLog(String inText){
        LogHelper.w("> DEBUG : " + inText);
    }
}
