/*
 * Signs the user out by sending the browser to Core.endSessionEndpoint with a goto parameter set
 * to Core.redirectUrl, using the same launch logic as LoginTask. doInBackground builds the URL and
 * clears TASK_LOCK's condition. It then either binds the Custom Tabs service, which opens the tab
 * later from the connection callback, or fires a plain VIEW intent, and then waits in
 * TASK_LOCK.lock(). After the wait it unbinds, releases TASK_LOCK and finishes the activity.
 * onPostExecute, on the main thread, clears the lock URL, releases TokenHelper.LOCK and
 * invalidates the tokens. TASK_LOCK and its url field are the same objects LoginTask uses.
 */
package com.quavinia.android.internal.sncfid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.quavinia.android.internal.sncfid.customtabs.CustomTabsHelper;
import com.quavinia.android.internal.sncfid.customtabs.NavigationCallback;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SdkTask;

class LogoutTask extends SdkTask {
    private String                    url;
    private CustomTabsClient          mClient;
    private CustomTabsSession         mCustomTabsSession;
    private String                    mPackageNameToBind;

    private final boolean            cct;
    private       Context            context;

    private final Activity           activity;
    /**
     * Binding is asynchronous, so this callback, not doInBackground, opens the tab once the
     * service answers. warmup and mayLaunchUrl only prepare the browser; startCCT runs even when
     * getSession returns null and then builds an intent without a session.
     */
    private       CustomTabsServiceConnection mCustomTabsServiceConnection    = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            mClient = customTabsClient;
            mClient.warmup(0L);
            CustomTabsSession session = getSession();
            if(session != null)
                session.mayLaunchUrl(Uri.parse(url), null, null);
            startCCT(session);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogHelper.i("onServiceDisconnected");
            // Clearing the client makes getSession return null and lets a later
            // bindCustomTabsService bind again instead of returning early.
            mClient = null;
        }

    };


    /**
     * cct chooses Custom Tabs over a plain VIEW intent; when act is null, nothing is finished
     * after the wait.
     */
    LogoutTask(Context context, boolean cct, Activity act) {
        this.context = context;
        this.cct = cct;
        this.activity = act;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        LogHelper.d("doinBackground");
        url = getLogoutUrl();

        // Cleared before the browser starts, so only its redirect or return releases TASK_LOCK
        LoginTask.TASK_LOCK.setCondition(false);
        LogHelper.d("Using custom tabs : "+cct);
        if(cct) {
            bindCustomTabsService();
        } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            viewIntent.setData(Uri.parse(url));
            // In wrapped mode the intent is pinned to Core.WEB_AT_WORK_PACKAGE when that package
            // is installed; otherwise a notification is sent and the intent still goes to
            // whichever app resolves it.
            if(SncfID.isWrapped()) {
                LogHelper.d("App is Wrapped: trying to use web@work");
                if(Core.appInstalledOrNot(context, Core.WEB_AT_WORK_PACKAGE)) {
                    viewIntent.setPackage(Core.WEB_AT_WORK_PACKAGE);
                } else {
                    Core.sendMessage(context, SncfID.NOTIF_WEBATWORK_NOT_INSTALLED);
                }
            }
            context.startActivity(viewIntent);
        }

        LogHelper.d("About to lock .... ");
        LogHelper.d("LoginTask.TASK_LOCK condition="+LoginTask.TASK_LOCK.conditionMet());
        // The background thread stays here until TASK_LOCK is released. Afterwards TASK_LOCK.url
        // holds the URL recorded for the return, or null, which is reported as a cancellation.
        LoginTask.TASK_LOCK.lock();
        LogHelper.d("After lock ");
        LogHelper.d("url = null? : "+(LoginTask.TASK_LOCK.url == null));
        if (LoginTask.TASK_LOCK.url != null) {
            LogHelper.d(LoginTask.TASK_LOCK.url);
        } else {
            Core.sendMessage(context, SncfID.NOTIF_CONNECTION_CANCELLED);
        }


        // clean runs before finish, so the service is unbound and TASK_LOCK released on the
        // cancelled path too.
        clean();
        if(activity != null) activity.finish();
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        LogHelper.d("onPostExecute");

        //Enlève l'url
        LoginTask.TASK_LOCK.setUrl(null);

        // débloque le TokenHelper
        TokenHelper.LOCK.unlock();

        // Runs whether or not a redirect URL arrived, so a cancelled logout still reaches
        // invalidateAuthTokens.
        TokenHelper.invalidateAuthTokens(activity,true);
    }


    /**
     * Bind au service CCT
     */
    private void bindCustomTabsService() {
        LogHelper.i("BindCustomTabsService");
        if (mClient != null) {
            return;
        }

        if (TextUtils.isEmpty(mPackageNameToBind)) {
            mPackageNameToBind = CustomTabsHelper.getPackageNameToUse(context, Core.useCustomTabs);
            // When CustomTabsHelper finds no package, nothing is bound and this task opens no tab.
            if(mPackageNameToBind == null) return;
        }
        CustomTabsClient.bindCustomTabsService(context, mPackageNameToBind, mCustomTabsServiceConnection);
    }


    /**
     * Récupère une session CCT
     * @return une session CCT ou null si le service n'a pas été connecté
     */
    private CustomTabsSession getSession() {
        LogHelper.i("getSession");
        // The session is created once per client and cached; losing the client also drops the
        // cached session, which belonged to the old connection.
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
        LogHelper.d("In clean");
        if(cct) {
            if(mCustomTabsServiceConnection != null) {
                // Nulling the connection makes a second clean skip the unbind, while the
                // TASK_LOCK.unlock below runs on every call.
                context.unbindService(mCustomTabsServiceConnection);
                mCustomTabsServiceConnection = null;
            }
        }
        LogHelper.i("About to unlock ...");
        LoginTask.TASK_LOCK.unlock();
    }


    /**
     * Démarre les CCT
     * @param session la session de connexion au service CCT
     */
    private void startCCT(CustomTabsSession session) {
        LogHelper.d("Start CCT");

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);

        builder.setToolbarColor(context.getResources().getColor(R.color.sncfid_colorPrimary))
                .setShowTitle(true)
                .enableUrlBarHiding();

        builder.setStartAnimations(context, R.anim.noanim, R.anim.noanim);
        builder.setExitAnimations(context, R.anim.noanim, R.anim.noanim);

        CustomTabsIntent customTabsIntent = builder.build();

        CustomTabsHelper.addKeepAliveExtra(context, customTabsIntent.intent);
        if (Core.activateCctFlags) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Both constants have the same flag bit, so the branch only picks the constant name
            // suited to the API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        customTabsIntent.launchUrl(context, Uri.parse(url));
    }


    // ---- Utils ----
    private String getLogoutUrl() {
        // appendQueryParameter percent-encodes the redirect URL, so characters such as ':' and '/'
        // arrive as %3A and %2F inside goto.
        Uri uri=Uri.parse(Core.endSessionEndpoint).buildUpon().
                appendQueryParameter("goto",Core.redirectUrl).
                build();
        LogHelper.d(String.format("Initiated logout activity with URL '%s'.", uri.toString()));
        return uri.toString();
    }
}
