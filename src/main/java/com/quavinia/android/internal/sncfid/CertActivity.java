package com.quavinia.android.internal.sncfid;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.openid.IdTokenResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 *
 * Activité pour tester la webview en authentification transparente avec certificat client
 *
 */
public class CertActivity extends Activity implements KeyChainAliasCallback {

    private Callback callback;
    private Activity activity;
    private WebView webView;
    private boolean gettingTokens;

    protected static String certAlgorithm = "pkcs12";
    private X509Certificate[] mCertificates;
    private PrivateKey mPrivateKey;
    private boolean newTokens;


    // Création de l'observable pour récupérer la clé et les certificats
    private ObservableOnSubscribe<X509Certificate> mObservable = new ObservableOnSubscribe<X509Certificate>() {
        @Override
        public void subscribe(ObservableEmitter<X509Certificate> emitter) {
            // Emission des certificats
            getCertificate(Core.certAlias);
        }
    };
    // Création de l'observer associé
    Observer<X509Certificate> mObserver = new Observer<X509Certificate>() {
        @Override
        public void onSubscribe(Disposable d) { }
        @Override
        public void onNext(X509Certificate x509Certificate) { }
        @Override
        public void onError(final Throwable e) {
            LogHelper.e(e.getMessage(), e);
            // En cas d'erreur on reprend le process popup
            loadCertificate(Core.certAlias);
        }
        @Override
        public void onComplete() {
            // On lance l'UI sur le thread principal
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startWebView();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert);
        activity = this;
        callback = TokenHelper.callback;
        webView = findViewById(R.id.transparentWebView);
        loadCertificateAndPrivateKey();
    }

    /**
     * Démarrer la webview en affectant les paramètres de sécurité
     */
    private void startWebView() {
        LogHelper.d("Starting webview");
        // On change la visibilité de la webview
        webView.setVisibility(View.VISIBLE);
        // On crée le webviewclient qui va spécifier les actions
        WebViewClient webViewClient = new WebViewClient() {

            /**
             * Permet d'intercepter chaque page retournée
             * @param view /
             * @param url /
             * @param favicon /
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogHelper.d("Chargement de : " + url);
                // Si la page a la même base que la redirection
                if (url.startsWith(Core.redirectUrl)) {
                    finishAuthorization(url);
                    webView.setVisibility(View.GONE);
                    webView.setWebViewClient(null);
                }
            }

            /**
             * On monitore les changements
             * @param view /
             * @param url /
             * @return /
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogHelper.d("Page chargée : " + url);
            }

            // Lors de la demande de certificat client, et récupérer le certificat de la clé privée associée
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // On charge le certificat client et la clé privée si besoin
                if (mCertificates == null || mPrivateKey == null) {
                    loadCertificateAndPrivateKey();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LogHelper.d("Certificat client demandé");
                    request.proceed(mPrivateKey, mCertificates);
                } else {
                    LogHelper.e("Authentification transparente non disponible sur ce terminal.");
                    Core.sendFailure(callback, new SDKException(SDKException.INVALID_ANDROID_VERSION));
                }
            }

            // Lorsqu'une erreur SSL est thrown
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                LogHelper.e("SSL ERROR");
                Core.sendMessage(CertActivity.this, SncfID.NOTIF_SERVER_CERTIFICATE_ERROR);
                // On affiche une popup pour informer l'utilisateur de l'exception
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Votre connexion à ce site n'est pas sécurisée.");
                // Au clic sur le bouton d'annulation, on redirige l'utilisateur sur l'appli
                DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        activity.finish();
                    }
                };
                // Au clic sur le bouton continuer aussi : la connexion non sécurisée n'est pas poursuivie
                builder.setPositiveButton("Continuer", cancel);
                builder.setNegativeButton("Annuler", cancel);
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

        };
        // On monitore la webview pour intercepter les mots clé
        webView.setWebViewClient(webViewClient);
        // On permet le javascript dans la webView
        webView.getSettings().setJavaScriptEnabled(true);
        // On charge la bonne url
        webView.loadUrl(getAuthenticationUrl());
    }

    private void loadCertificateAndPrivateKey() {
        try {
            // si on a pas d'alias
            if (TextUtils.isEmpty(Core.certAlias)) {
                // On récupère le certficat client
                InputStream inputStream = new ByteArrayInputStream(
                        Base64.decode(Core.certificate.getBytes(), Base64.DEFAULT));
                // on génère un certificat pco 12
                KeyStore keyStore = KeyStore.getInstance(certAlgorithm);
                // On charge le mot de passe
                keyStore.load(inputStream, Core.password.toCharArray());
                // Récupère le premier alias du keystore
                String alias = keyStore.aliases().nextElement();
                // Récupère la cle associée à l'alias
                Key key = keyStore.getKey(alias, Core.password.toCharArray());
                // Si la clé est privée
                if (key instanceof PrivateKey) {
                    mPrivateKey = (PrivateKey) key;
                    // On récupère le certificat associé
                    Certificate certificate = keyStore.getCertificate(alias);
                    // On l'affecte dans la liste des certificats
                    mCertificates = new X509Certificate[1];
                    mCertificates[0] = (X509Certificate) certificate;
                }
                inputStream.close();
                startWebView();
            }
            // Si l'alias est connu
            else {
                LogHelper.d("[AE] Alias utilisé :" + Core.certAlias);
                Observable.create(mObservable)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mObserver);
            }

        } catch (Exception e) {
            LogHelper.e(e.getMessage(), e);
            Core.sendFailure(callback, e);
        }
    }

    @Override
    public void alias(final String alias) {
        LogHelper.d("[AE] Alias selectionné :" + alias);
        // On verifie le non vide de l'alias et on le met à jour
        if (alias != null) {
            Core.certAlias = alias;
        } else {
            // Choix annulé par l'utilisateur : la connexion est annulée, comme au retour arrière
            Core.sendMessage(this, SncfID.NOTIF_CONNECTION_CANCELLED);
            Core.sendFailure(callback, new SDKException(SDKException.CONNECTION_CANCELLED));
            finish();
            return;
        }
        // On exploite la mise à jour de l'alias pour la récupération des certificats
        getCertificate(Core.certAlias);
    }

    /**
     * Permet de récupérer les différents certificats d'un utilisateur
     * @param alias
     */
    public void getCertificate(String alias) {
        try {
            // On va chercher le certificat associé à l'alias
            mCertificates = KeyChain.getCertificateChain(this, alias);
            // On associe la clé privée the l'alias
            mPrivateKey = KeyChain.getPrivateKey(this, alias);
            // si on a des certificats
            if (mCertificates != null && mCertificates.length > 0) {
                // On informe l'observer de la récuperation du premier certificat
                mObserver.onNext(mCertificates[0]);
                mObserver.onComplete();
            } else {
                // On envoie une exception pour reprendre le process popup
                mObserver.onError(new Throwable());
            }
        } catch (KeyChainException | InterruptedException e) {
            LogHelper.e(e.getMessage(), e);
            mObserver.onError(e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void loadCertificate(String alias) {
        KeyChain.choosePrivateKeyAlias(this, this, new String[]{}, null,
                null, -1, alias);
    }

    private void finishAuthorization(String urlString) {
        LogHelper.d("Url de redirection : " + urlString);
        Uri uri = Uri.parse(urlString);
        // On récupère les noms des paramètres
        Set<String> nameSet = uri.getQueryParameterNames();
        try {
            // Si on a le code pour oauth2
            if (nameSet.contains("code")) {
                // récupération du code
                String code = uri.getQueryParameter("code");
                // On procède à l'échange du code contre une liste de jetons
                new CodeFlowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
            } else if (nameSet.contains("error")) {
                // Uri Decodé pour comparer la chaine de test
                LogHelper.e(uri.getQueryParameter("error"));
                if (uri.toString().contains("invalid_scope")) {
                    Core.sendMessage(this, SncfID.NOTIF_INVALID_SCOPE);
                    Core.sendFailure(callback, new SDKException(SDKException.INVALID_SCOPE));
                } else if (URLDecoder.decode(uri.toString(), "UTF-8").contains("did not authorize")) {
                    Core.sendMessage(this, SncfID.NOTIF_CONNECTION_CANCELLED);
                    Core.sendFailure(callback, new SDKException(SDKException.CONNECTION_CANCELLED));
                } else {
                    Core.sendMessage(this, SncfID.NOTIF_UNKNOWN);
                    Core.sendFailure(callback, new SDKException(SDKException.UNKNOWN_ERROR));
                }
                if (activity != null) {
                    activity.finish();
                }
            } else {
                Core.sendMessage(this, SncfID.NOTIF_UNKNOWN);
                AccessTokenReceiver.sendFailure(new SDKException(SDKException.UNKNOWN_ERROR));
                LogHelper.e("L'url de redirection ne contient pas de code");
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (UnsupportedEncodingException e) {
            AccessTokenReceiver.sendFailure(e);
            Core.sendMessage(this, SncfID.NOTIF_UNKNOWN);
            LogHelper.e(e.getMessage());
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Récupérer le bon chemin d'authentification
     *
     * @return uri
     */
    protected String getAuthenticationUrl() {
        // Si la coonfig de base n'est pas bonne
        if (Core.authorizationEnpoint == null || Core.authorizationEnpoint.equals("")
                || Core.clientId == null || Core.clientId.equals("")
                || Core.redirectUrl == null || Core.redirectUrl.equals("")
                || Core.scopes == null || Core.scopes.size() <= 0) {
            // On réajoute toutes les preferences
            Core.initEndpoints(Core.environment);
        }
        String url = OIDCUtils.newAuthenticationUrl(Core.authorizationEnpoint,
                Core.clientId, Core.redirectUrl, Core.scopes, true);
        // On construit l'url de redirection
        url = HttpUrl.parse(Core.authforteEndpoint)
                .newBuilder()
                .addQueryParameter("service", "sncfid")
                .addQueryParameter("goto", url)
                .build()
                .toString();
        LogHelper.d(String.format("Authentification lancée : '%s'", url));
        return url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Si on n'est pas en train de récuperer les différents jetons
        if (!gettingTokens) {
            LogHelper.d("Not currently getting tokens");
            TokenHelper.LOCK.unlock();
        }
        if (newTokens && callback != null) {
            // On relaie les paramètres de connexion
            Core.sendMessage(this, SncfID.NOTIF_CONNECT);
            callback.onSuccess();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Core.sendMessage(this, SncfID.NOTIF_CONNECTION_CANCELLED);
        Core.sendFailure(callback, new SDKException(SDKException.CONNECTION_CANCELLED));
    }

    /**
     * Tache asynchrone pour échanger un code contre le jeton
     */
    private class CodeFlowTask extends AsyncTask<String, Void, IdTokenResponse> {

        @Override
        protected IdTokenResponse doInBackground(String... params) {
            String code = params[0];
            LogHelper.d("Echange du code contre les jetons");
            gettingTokens = true;
            IdTokenResponse response = OIDCUtils.requestTokensWithCode(activity, code, callback);
            gettingTokens = false;
            // Si la classe Activity d'authenticationclass est l'accesstoken
            if (Core.authenticationClass == AccessTokenReceiver.class) {
                TokenHelper.LOCK.unlock();
            }
            return response;
        }

        @Override
        protected void onPostExecute(IdTokenResponse response) {
            if (response != null) {
                try {
                    TokenHelper.saveTokens(response, CertActivity.this, callback);
                    newTokens = true;
                } catch (SDKException e) {
                    LogHelper.e(e.getMessage());
                    Core.sendFailure(callback, e);
                    Core.sendMessage(CertActivity.this, SncfID.NOTIF_COULDNT_GET_TOKENS);
                }
            }
            finish();
        }
    }
}
