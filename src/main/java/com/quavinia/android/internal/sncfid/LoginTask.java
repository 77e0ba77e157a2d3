package com.quavinia.android.internal.sncfid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import com.quavinia.android.internal.sncfid.helper.SdkTask;
import com.quavinia.android.internal.sncfid.openid.IdTokenResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * AsyncTask démarrant le processus de connexion.
 */
class LoginTask extends SdkTask {

    /**
     * Shared by LoginTask and LogoutTask. doInBackground blocks on it until the redirect is
     * handled. Its url field then holds the redirect URL, or null when the browser flow ended
     * without one.
     */
    static final Lock TASK_LOCK = new Lock();

    private         String                    url;
    /**
     * The state value sent in the authorization URL. A redirect carrying a code is accepted only
     * if its state is exactly equal to this one. While this is null, every code is refused.
     */
    private         String                    state;
    private         CustomTabsClient          mClient;
    private         CustomTabsSession         mCustomTabsSession;
    private         String                    mPackageNameToBind;
    private         boolean                   cct = false;
    private         Context                   context;

    private final Activity                    activity;
    /**
     * Binding is asynchronous, so the tab is opened from this callback rather than from
     * doInBackground. The url field must already be set when it fires.
     */
    private         CustomTabsServiceConnection mCustomTabsServiceConnection    = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            // Quand le service est connecté, on demande à ouvrir la page de login
            mClient = customTabsClient;
            mClient.warmup(0L);
            CustomTabsSession session = getSession();
            if(session != null)
                session.mayLaunchUrl(Uri.parse(url), null, null);
            // The tab is launched even when no session could be created; the builder then gets a
            // null session.
            startCCT(session);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogHelper.i("onServiceDisconnected");
            mClient = null;
        }

    };


    /**
     * Constructeur
     * @param context le contexte de l'application
     * @param cct si vrai on utilise les custom tabs de Chrome
     */
    LoginTask(Context context, boolean cct, Activity act) {
        this.context = context;
        this.cct = cct;
        this.activity = act;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // Must be assigned before bindCustomTabsService, because the connection callback reads it.
        url = getAuthenticationUrl();
        // Read back from the generated URL so the later comparison uses exactly the value that was
        // sent.
        state = Uri.parse(url).getQueryParameter("state");

        // Cleared before the browser starts, so only its redirect or return releases TASK_LOCK
        TASK_LOCK.setCondition(false);
        // On lance le navigateur
        LogHelper.d("Utilisation des custom tabs : " + cct);
        if(cct) {
            // On lie le service
            bindCustomTabsService();
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // Browser.EXTRA_APPLICATION_ID lets the browser reuse one window for this application.
            viewIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            viewIntent.setData(Uri.parse(url));
            // When wrapped, the intent is limited to the secure browser package. If that package
            // is absent, only a notification is sent and the intent still goes to any browser.
            if(SncfID.isWrapped()) {
                LogHelper.d("Application wrappée: vérification de Web@Work");
                if(Core.appInstalledOrNot(context, Core.WEB_AT_WORK_PACKAGE)) {
                    viewIntent.setPackage(Core.WEB_AT_WORK_PACKAGE);
                } else {
                    LogHelper.e("Web@Work non installé");
                    Core.sendMessage(context, SncfID.NOTIF_WEBATWORK_NOT_INSTALLED);
                }
            }
            context.startActivity(viewIntent);
        }

        // On attend que le lock soit déverrouillé
        // lorsque la redirection a été déclenchée,
        // s'il y a une url en paramètre
        TASK_LOCK.lock();

        LogHelper.d("Url de redirection déclenchée ? : " + (TASK_LOCK.url != null));
        if (TASK_LOCK.url != null) {
            // The query is cleared so the code and state never reach the log.
            LogHelper.d(Uri.parse(TASK_LOCK.url).buildUpon().clearQuery().build().toString());
            // On traite l'URL de redirection
            finishAuthorization(TASK_LOCK.url);
        } else {
            // A release without a URL is treated as a user cancellation (403).
            Core.sendMessage(context, SncfID.NOTIF_CONNECTION_CANCELLED);
            AccessTokenReceiver.sendFailure(new SDKException(SDKException.CONNECTION_CANCELLED));
        }

        // Unbinds the service before onPostExecute releases the locks.
        clean();
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The URL is reset first so the next task cannot read a stale redirect. TokenHelper.LOCK
        // is released only after the token exchange in doInBackground has ended.
        TASK_LOCK.setUrl(null);
        TokenHelper.LOCK.unlock();
    }


    /**
     * Récupération des jetons en fonction de l'url de redirection déclenchée
     * Analyse de l'url :
     * @param redirectUriString l'url sur laquelle la connexion a été redirigée
     */
    private void finishAuthorization(String redirectUriString) {
        LogHelper.d("FinishAuthorization:" + Uri.parse(redirectUriString).buildUpon().clearQuery().build());

        // En fonction de la présence d'un code ou d'une erreur dans redirectUri,
        // on effectue certaines opérations
        Uri redirectUri = Uri.parse(redirectUriString);

        // A code is checked before an error, so a URL carrying both is handled as a code. In every
        // path, including the early return, the finally block finishes the activity.
        Set<String> queryParamNames = redirectUri.getQueryParameterNames();
        try {
            if (queryParamNames.contains("code")) {
                // The state is checked before the code is read. Any mismatch or missing state
                // fails with 407.
                if (state == null || !state.equals(redirectUri.getQueryParameter("state"))) {
                    LogHelper.e("Paramètre state inattendu dans l'url de redirection");
                    Core.sendMessage(context, SncfID.NOTIF_UNKNOWN);
                    AccessTokenReceiver.sendFailure(new SDKException(SDKException.UNKNOWN_ERROR));
                    return;
                }
                // Si un code à été trouvé, on lance une nouvelle sous-tâche
                // avec lequel on va récupérer les jetons
                String authCode = redirectUri.getQueryParameter("code");
                // Only the length is logged, never the code.
                LogHelper.d("Got code, length = " + authCode.length());

                // get() blocks until the exchange returns, so tokens are requested before clean
                // and onPostExecute. The thread pool is used because, if this task itself runs on
                // the serial executor, a serial submission would never start while get() waits
                // here.
                new CodeFlowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authCode)
                                  .get();
            } else if(queryParamNames.contains("error")) {
                // Si une erreur a été trouvée, on affiche les logs dessus
                // puis on s'arrête là
                LogHelper.e(redirectUri.getQueryParameter("error"));
                // This matches against the whole URI string. "did not authorize" only matches
                // after decoding: "did+not+authorize" or "did%20not%20authorize" both decode to
                // the spaced phrase.
                if(redirectUri.toString().contains("invalid_scope")) {
                    Core.sendMessage(context, SncfID.NOTIF_INVALID_SCOPE);
                    AccessTokenReceiver.sendFailure(new SDKException(SDKException.INVALID_SCOPE));
                }
                else if(URLDecoder.decode(redirectUri.toString(), "UTF-8").contains("did not authorize")) {
                    Core.sendMessage(context, SncfID.NOTIF_CONNECTION_CANCELLED);
                    AccessTokenReceiver.sendFailure(new SDKException(SDKException.CONNECTION_CANCELLED));
                }
                else {
                    Core.sendMessage(context, SncfID.NOTIF_UNKNOWN);
                    AccessTokenReceiver.sendFailure(new SDKException(SDKException.UNKNOWN_ERROR));
                }
            } else {
                Core.sendMessage(context, SncfID.NOTIF_UNKNOWN);
                AccessTokenReceiver.sendFailure(new SDKException(SDKException.UNKNOWN_ERROR));
                // si jamais l'url de redirection ne contient pas d'erreur ni de code
                LogHelper.e(String.format("redirectUriString '%1$s' doesn't contain code param; can't extract authCode",
                        redirectUriString));
            }
        } catch (ExecutionException | UnsupportedEncodingException e) {
            AccessTokenReceiver.sendFailure(e);
            Core.sendMessage(context, SncfID.NOTIF_UNKNOWN);
            LogHelper.e(e.getMessage());
        } catch (InterruptedException e) {
            AccessTokenReceiver.sendFailure(e);
            Core.sendMessage(context, SncfID.NOTIF_UNKNOWN);
            LogHelper.e(e.getMessage());
            // Restores the interrupt flag cleared by the InterruptedException.
            Thread.currentThread().interrupt();
        } finally {
            // on finish tout de même l'activité même si l'on a rencontré une erreur
            if(activity != null) activity.finish();
        }
    }


    /**
     * Récupère l'url d'authentification en fonction de l'environnement
     * @return l'url d'authentification
     */
    private String getAuthenticationUrl() {
        // Empty strings and an empty scope list count as missing. Any single gap reloads every
        // endpoint from Core.environment.
        if(Core.authorizationEnpoint == null
                || Core.authorizationEnpoint.equals("")
                || Core.clientId == null
                || Core.clientId.equals("")
                || Core.redirectUrl == null
                || Core.redirectUrl.equals("")
                || Core.scopes == null
                || Core.scopes.size() <= 0)
        {
            Core.initEndpoints(Core.environment);
        }

        // false selects acr_values=password.
        String url = OIDCUtils.newAuthenticationUrl(
                Core.authorizationEnpoint,
                Core.clientId,
                Core.redirectUrl,
                Core.scopes,
                false
        );

        LogHelper.d(String.format("Url de connexion : %s", url));
        return url;
    }


    /**
     * Bind au service CCT
     */
    private void bindCustomTabsService() {
        // Binds at most once per task.
        if (mClient != null) {
            return;
        }

        if (TextUtils.isEmpty(mPackageNameToBind)) {
            mPackageNameToBind = CustomTabsHelper.getPackageNameToUse(context, Core.useCustomTabs);
            // No custom tabs provider was found, so nothing is bound and no tab is opened.
            if(mPackageNameToBind == null) return;
        }
        CustomTabsClient.bindCustomTabsService(context, mPackageNameToBind, mCustomTabsServiceConnection);
    }


    /**
     * Récupère une session CCT
     * @return une session CCT ou null si le service n'a pas été connecté
     */
    private CustomTabsSession getSession() {
        // The session is cached per client and dropped once the client is disconnected.
        if(mClient == null) mCustomTabsSession = null;
        else if(mCustomTabsSession == null) {
            mCustomTabsSession = mClient.newSession(new NavigationCallback());
        }
        return mCustomTabsSession;
    }


    /**
     * Nettoyage de la tâche
     */
    @Override
    public void clean() {
        // The connection is nulled after unbinding, so a second call does nothing. unbindService
        // throws IllegalArgumentException when the connection was never registered, for example
        // when no provider was found.
        if(cct) {
            if(mCustomTabsServiceConnection != null) {
                try {
                    context.unbindService(mCustomTabsServiceConnection);
                } catch (IllegalArgumentException e) {
                    LogHelper.e(e.getMessage(), e);
                }
                mCustomTabsServiceConnection = null;
            }
        }
    }


    /**
     * Démarre les CCT
     * @param session la session de connexion au service CCT
     */
    private void startCCT(CustomTabsSession session) {
        LogHelper.d("Démarrage des custom tabs");

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);

        builder.setToolbarColor(ContextCompat.getColor(context, R.color.sncfid_colorPrimary))
                .setShowTitle(true)
                .enableUrlBarHiding();

        // The same resource is used for entering and leaving, both for opening and for closing the
        // tab.
        builder.setStartAnimations(context, R.anim.noanim, R.anim.noanim);
        builder.setExitAnimations(context, R.anim.noanim, R.anim.noanim);

        CustomTabsIntent customTabsIntent = builder.build();

        CustomTabsHelper.addKeepAliveExtra(context, customTabsIntent.intent);
        if (Core.activateCctFlags) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        // The tab leaves the back stack once the user navigates away, so going back does not
        // return to the login page.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        customTabsIntent.launchUrl(context, Uri.parse(url));
    }


    /**
     * Tâche asynchrone démarrée après avoir trouvé le code
     * dans l'url de redirection lors de l'appel à finishAuthorization.
     * Le code trouvé sera envoyé comme paramètre de doInBackground
     */
    private class CodeFlowTask extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... tokens) {
            // Only the first argument is used; token results are delivered through
            // TokenHelper.callback.
            String authCode = tokens[0];
            LogHelper.i("Requesting access_token with AuthCode");

            // on échange le code contre des jetons auprès du serveur
            IdTokenResponse response = OIDCUtils.requestTokensWithCode(context, authCode, TokenHelper.callback);
            // puis on les enregistre, comme le font les autres écrans
            if (response != null) {
                try {
                    TokenHelper.saveTokens(response, context, TokenHelper.callback);
                    if (TokenHelper.callback != null) {
                        Core.sendMessage(context, SncfID.NOTIF_CONNECT);
                        TokenHelper.callback.onSuccess();
                    }
                } catch (SDKException e) {
                    LogHelper.e(e.getMessage());
                    Core.sendFailure(TokenHelper.callback, e);
                    Core.sendMessage(context, SncfID.NOTIF_COULDNT_GET_TOKENS);
                }
            }

            LogHelper.i("code exchanged for tokens");
            return null;
        }
    }
}
