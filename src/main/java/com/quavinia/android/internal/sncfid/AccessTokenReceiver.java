package com.quavinia.android.internal.sncfid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavinia.android.internal.sncfid.customtabs.CustomTabsHelper;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.helper.SdkTask;

/**
 *
 * Classe generique pour intercepter les retours d'actions : login, logout
 *
 */
@Deprecated
public class AccessTokenReceiver extends Activity {

    private boolean isPaused = false;
    private SdkTask task = null;

    @Override
    protected void onNewIntent(Intent intent) {
        LogHelper.d("Retour du callback");
        String url = intent.getDataString();
        if (Core.transparentAuthentication) {
            LogHelper.i("Authentification transparente");
        } else {
            LogHelper.d( url);
            LoginTask.TASK_LOCK.setUrl(url);
            LoginTask.TASK_LOCK.unlock();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a bien une intention qui lance cette classe
        Bundle extras = getIntent().getExtras();
        // Si on a une authentification transparente
        if (Core.transparentAuthentication) {
            LogHelper.d("Authentification Transparente");
            Intent intent = new Intent(this, CertActivity.class);
            startActivity(intent);
        } else {
            // Autres dans l'hypothèse explicite -> popup de chrome
            LogHelper.d("Authentification Explicite");
            int version = -1;
            // Pour le cas de chrome seulement on connait la version
            if (!Core.mWrapped) {
                String packName = CustomTabsHelper.getPackageNameToUse(this, Core.useCustomTabs);
                // Si on a pas de moteur pour lancer la page web
                if (packName == null) {
                    // on utilise la tache de verrou pour terminer l'opération
                    LoginTask.TASK_LOCK.setUrl(null);
                    // on lance le déverrouillage final
                    TokenHelper.LOCK.unlock();
                    finish();
                    return;
                }
                try {
                    // On récupère les infos sur le package
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(packName, 0);
                    String versionName = packageInfo.versionName;
                    // On s'assure d'avoir chrome
                    if (packageInfo.packageName.contains("chrome") && versionName.split("\\.").length > 0) {
                        // On récupère la version majeure
                        version = Integer.parseInt(versionName.split("\\.")[0]);
                        LogHelper.d("Version de chrome : v" + version);
                    } else {
                        LogHelper.w("Erreur dans la récupération de la version de chrome");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogHelper.e(e.getMessage(), e);
                    sendFailure(e);
                }
            }
            if (extras != null) {
                // Si la tache est un connexion ou déconnexion
                String taskType = extras.getString("type");
                LogHelper.d("Démarrage de la tache de type : " + taskType);
                if (TextUtils.equals(taskType, "login")) {
                    task = new LoginTask(this, Core.useCustomTabs && version >= 48, this);
                } else if (TextUtils.equals(taskType, "logout")) {
                    task = new LogoutTask(this, Core.useCustomTabs && version >= 48, this);
                }
            }
            // On peut lancer la tache
            if (task != null) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Sinon on ne trouve pas de service a executer
            } else {
                // On retourne une notification d'erreur
                sendFailure(new SDKException(SDKException.UNKNOWN_ERROR));
                Core.sendMessage(this, SncfID.NOTIF_UNKNOWN);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        LogHelper.d("AccessTokenReceiver en pause > mire d'authentification au premier plan");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Si chrome a été dessus mais qu'on a pas déverrouillé la mutex
        if (LoginTask.TASK_LOCK.url == null && isPaused) {
            LogHelper.d("Dévérouillage de la tâche");
            LoginTask.TASK_LOCK.unlock();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.clean();
        }
    }

    /**
     * Relais du callback
     *
     * @param exception /
     */
    protected static void sendFailure(final Exception exception) {
        if (TokenHelper.callback != null) {
            // On relaie l'erreur
            TokenHelper.callback.onFailure(exception);
        }
    }
}
