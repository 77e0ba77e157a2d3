/*
 * Bridges JavaScript calls from a Cordova web view to the SncfID authentication SDK and returns
 * each outcome through the caller's CallbackContext. execute maps an action name to a private
 * handler. Every handler except refreshAccessToken posts its work to the Cordova thread pool,
 * where it usually reads its arguments from the JSONArray, calls one SncfID method with the
 * Activity captured in pluginInitialize, and turns the return value or exception into a success or
 * error result. The helpers getEnvironment, getScopes and getRedirectURL turn JavaScript strings
 * into SDK values for the three init actions. Separately, initNotifications stores a long-lived
 * callback in the static notificationCallback and registers mMessageReceiver, which forwards SDK
 * broadcasts to that callback until onDestroy clears it.
 */
package com.quavinia.cordova.sncfid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavinia.android.internal.sncfid.IdpEnvironment;
import com.quavinia.android.internal.sncfid.RedirectURL;
import com.quavinia.android.internal.sncfid.SncfID;
import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.helper.SDKInvalidTokenException;
import com.quavinia.android.internal.sncfid.helper.SDKMissingParameterException;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova creates the instance and calls pluginInitialize before any execute, so activity is set
 * by the time a handler's task runs.
 */
public class PluginSncfId extends CordovaPlugin {
  private static final String TAG = "<SNCFIDPlugin>";
  /**
   * Passed to nearly every SDK call, and used as the Context for the LocalBroadcastManager when
   * the receiver is registered and unregistered.
   */
  private Activity activity = null;
  /**
   * Static, so it is shared by every instance of the plugin. initNotifications sets it, onDestroy
   * clears it, and mMessageReceiver reads it to decide whether a broadcast has anywhere to go.
   */
  public static CallbackContext notificationCallback = null;

  @Override
  protected void pluginInitialize() {
    this.activity = this.cordova.getActivity();
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

    // Logs each incoming action name at warning level under TAG, whether or not the action is
    // known.
    Log.w(TAG, action);

    // Each known action returns true at once, and its handler answers the callback later, usually
    // from a pool thread. An unknown name falls through to return false.
    switch (action) {

      case "alert":
        this.alert(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        return true;
      case "init":
        this.init(args, callbackContext);
        return true;
      case "initWithCredentials":
        this.initWithCredentials(args, callbackContext);
        return true;
      case "initSandbox":
        this.initSandbox(args, callbackContext);
        return true;
      case "connect":
        this.connect(callbackContext);
        return true;
      case "getUserInfoToken":
        this.getUserInfoToken(args, callbackContext);
        return true;
      case "getUserInfo":
        this.getUserInfo(callbackContext);
        return true;
      case "getTokenInfo":
        this.getTokenInfo(callbackContext);
        return true;
      case "refreshAccessToken":
        this.refreshAccessToken(args, callbackContext);
        return true;
      case "logout":
        this.logout(callbackContext);
        return true;
      case "getAccessToken":
        this.getAccessToken(callbackContext);
        return true;
      case "getIdToken":
        this.getIdToken(args, callbackContext);
        return true;
      case "refreshTokens":
        this.refreshTokens(args, callbackContext);
        return true;
      case "setAutoRefresh":
        this.setAutoRefresh(args, callbackContext);
        return true;
      case "initNotifications":
        this.initNotifications(args, callbackContext);
        return true;
      case "setTransparentAuthentication":
        this.setTransparentAuthentication(args, callbackContext);
        return true;
      case "disableTransparentAuthentication":
        this.disableTransparentAuthentication(args, callbackContext);
        return true;
      case "logoutOffline":
        this.logoutOffline(args, callbackContext);
        return true;
      case "checkRoot":
        this.checkRoot(callbackContext);
        return true;
      case "disableSSO":
        this.disableSSO(args, callbackContext);
        return true;
      case "isRidLogin":
        this.isRidLogin(args, callbackContext);
        return true;
      case "useCustomTabs":
        this.useCustomTabs(args, callbackContext);
        return true;
      case "isIdTokenExpired":
        this.isIdTokenExpired(args, callbackContext);
        return true;
      case "verifyIdTokenSignature":
        this.verifyIdTokenSignature(args, callbackContext);
        return true;
      case "setClockSkew":
        this.setClockSkew(args, callbackContext);
        return true;
      // initLogs is accepted and returns true, but it calls nothing and sends no result to its
      // callback.
      case "initLogs":
        return true;
    }


    // Returning false tells Cordova that the action name matched none of the cases above.
    return false;
  }

  /**
   * The synchronized lock is held only while the task is handed to the pool. The dialog itself is
   * shown on the worker thread after this method has returned, so two alerts can still overlap.
   * The JSONException from reading the three strings is thrown out of execute, not reported
   * through the callback.
   */
  private synchronized void alert(final String title, final String message, final String buttonLabel, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {

      // The dialog is built on a worker thread, which needs its own looper
      Looper.prepare();
      AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity())
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setNeutralButton(buttonLabel, (d, which) -> {
          d.dismiss();
          // The success callback fires only when the user presses the single neutral button.
          // setCancelable(false) rules out dismissing the dialog any other way.
          callbackContext.success("Java : Succès");
          // The dialog is done: its looper ends and the pool thread is free again
          Looper.myLooper().quitSafely();
        })
        .create();
      dialog.show();
      // Blocks this pool thread in the message loop until quitSafely is called from the button
      // handler.
      Looper.loop();
    });

  }

  /**
   * Takes the client id, secret and redirect URL from the application's manifest meta-data. It
   * takes only the scopes (index 0) and the environment name (index 1) from JavaScript.
   */
  private synchronized void init(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      Log.i(TAG, "Init start");

      try {
        // GET_META_DATA is needed for info.metaData to be filled in; without it, the get calls
        // below would have no bundle to read.
        final ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

        // String.valueOf turns a missing key's null into the four-letter text "null". That text is
        // passed on to SncfID.init instead of being rejected here.
        final String clientId = String.valueOf(info.metaData.get("client_id"));
        final String secret = String.valueOf(info.metaData.get("client_secret"));
        final String url = String.valueOf(info.metaData.get("redirect_url"));
        final String scopes = args.getString(0);
        final String env = args.getString(1);
        // The environment is checked before the scopes, so a request with both wrong reports only
        // "Environnement invalide".
        final IdpEnvironment environment = this.getEnvironment(env);


        if (environment == null) {
          callbackContext.error("Environnement invalide");
          return;
        }

        // A mask of 0 means no known scope name appeared in the string. For example, "" or "foo"
        // both end in "Scopes invalides".
        final int scopeMask = this.getScopes(scopes);

        if (scopeMask <= 0) {
          callbackContext.error("Scopes invalides");
          return;
        }

        // If SncfID.init throws SDKMissingParameterException, the message goes to the error
        // callback; the success line below runs only when init returns normally.
        SncfID.init(activity, clientId, secret, url, scopeMask, environment);
        callbackContext.success("SDK initialisé avec succès");
      } catch (SDKMissingParameterException e) {
        callbackContext.error(e.getMessage());
      } catch (JSONException e) {
        callbackContext.error(e.getMessage());
      } catch (PackageManager.NameNotFoundException e) {
        callbackContext.error(e.getMessage());
      }
    });
    // Runs on the calling thread right after the task is posted. It is not inside the task, so it
    // may run before SncfID.init has finished, and it runs even when init later fails.
    SncfID.activateCctFlags(true);

  }


  /**
   * Same validation and SDK call as init, but all five values come from JavaScript in the order
   * clientId, secret, redirect URL, scopes, environment. No meta-data is read here, and
   * activateCctFlags is not called.
   */
  private synchronized void initWithCredentials(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      Log.i(TAG, "Init start");

      try {

        // A missing index throws JSONException, which is caught below and sent as the error
        // message, so no partial init happens.
        final String clientId = args.getString(0);
        final String secret = args.getString(1);
        final String url = args.getString(2);
        final String scopes = args.getString(3);
        final String env = args.getString(4);
        final IdpEnvironment environment = this.getEnvironment(env);


        if (environment == null) {
          callbackContext.error("Environnement invalide");
          return;
        }

        final int scopeMask = this.getScopes(scopes);

        if (scopeMask <= 0) {
          callbackContext.error("Scopes invalides");
          return;
        }

        SncfID.init(activity, clientId, secret, url, scopeMask, environment);
        callbackContext.success("SDK initialisé avec succès");
      } catch (SDKMissingParameterException e) {
        callbackContext.error(e.getMessage());
      } catch (JSONException e) {
        callbackContext.error(e.getMessage());
      }
    });
  }

  /**
   * Uses the sandbox entry point, which takes a predefined RedirectURL instead of client
   * credentials. Arguments are the redirect choice "1" to "9", the scopes, and the environment
   * name.
   */
  private synchronized void initSandbox(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        Log.i(TAG, "InitSandbox start");
        // All three arguments are read before any check. A missing argument is therefore reported
        // as a JSONException even if an earlier one was also invalid.
        final RedirectURL url = this.getRedirectURL(args.getString(0));
        final String scopes = args.getString(1);
        final String env = args.getString(2);

        // The checks run in the order redirect URL, environment, scopes, and the first failure is
        // the only error reported.
        if (url == null) {
          callbackContext.error("Url de redirection invalide");
          return;
        }

        final IdpEnvironment environment = this.getEnvironment(env);

        if (environment == null) {
          callbackContext.error("Environnement invalide");
          return;
        }

        final int scopeMask = this.getScopes(scopes);

        if (scopeMask <= 0) {
          callbackContext.error("Scopes invalides");
          return;
        }

        // Success is reported only when initSandbox returns without throwing.
        SncfID.initSandbox(activity, url, scopeMask, environment);
        callbackContext.success("SDK initialisé avec succès");
      } catch (SDKMissingParameterException e) {
        callbackContext.error(e.getMessage());
      } catch (JSONException e) {
        callbackContext.error(e.getMessage());
      }
    });
  }

  /**
   * The boolean from SncfID.connect picks success or error. An SDKException takes the error path
   * with the exception's own message.
   */
  private synchronized void connect(final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        // The call runs on the pool thread, so any wait inside connect holds that worker and not
        // the web view thread.
        if (SncfID.connect(activity)) {
          callbackContext.success("Connexion effectuée avec succès");
        } else {
          callbackContext.error("Echec de l'authentification");
        }
      } catch (SDKException e) {
        callbackContext.error(e.getMessage());
      }

    });

  }

  /**
   * The raw Map from the SDK is serialized with Gson. JavaScript therefore receives a JSON string
   * that it must parse, not an object.
   */
  private synchronized void getUserInfo(final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        final Map userInfo = SncfID.getUserInfo(this.activity);
        final Gson gson = new GsonBuilder().create();
        final String json = gson.toJson(userInfo);

        callbackContext.success(json);
      } catch (SDKException e) {
        callbackContext.error(e.getMessage());
      }
    });

  }

  /**
   * Same pattern as getUserInfo: the map is turned into a JSON string with a new Gson instance on
   * each call.
   */
  private synchronized void getTokenInfo(final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        final Map tokenInfo = SncfID.getTokenInfo(this.activity);

        final Gson gson = new GsonBuilder().create();
        final String json = gson.toJson(tokenInfo);

        callbackContext.success(json);
      } catch (SDKException e) {
        callbackContext.error(e.getMessage());
      }
    });


  }

  /**
   * The only handler that runs directly on the thread that called execute, not on the pool. With
   * no arguments it uses the single-parameter overload; otherwise it passes args.getBoolean(0) as
   * the flag.
   */
  private synchronized void refreshAccessToken(JSONArray args, CallbackContext callbackContext) {
    // Any argument count above zero takes the flag path, and arguments after the first are
    // ignored.
    if (args.length() == 0) {
      try {
        callbackContext.success(SncfID.refreshAccessToken(activity));
      } catch (SDKException e) {
        callbackContext.error(e.getMessage());
      }
    } else {
      try {
        callbackContext.success(SncfID.refreshAccessToken(activity, args.getBoolean(0)));
      } catch (SDKException | JSONException e) {
        callbackContext.error(e.getMessage());
      }
    }

  }

  /**
   * A false return from SncfID.logout and a thrown SDKException both end in error, but with
   * different messages.
   */
  private synchronized void logout(final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        if (SncfID.logout(this.activity)) {
          callbackContext.success("Déconnexion effectuée avec succès");
        } else {
          callbackContext.error("Une erreur est survenue lors de la déconnexion");
        }
      } catch (SDKException e) {
        callbackContext.error(e.getMessage());
      }
    });

  }

  /**
   * The token string returned by the SDK is passed to success unchanged.
   */
  private synchronized void getAccessToken(final CallbackContext callbackContext) {

    this.cordova.getThreadPool().execute(() -> {
      try {
        callbackContext.success(SncfID.getAccessToken(this.activity));
      } catch (SDKException e) {
        callbackContext.error(e.getMessage());
      }
    });

  }


  /**
   * Exactly one argument selects the flag overload, with args.get(0) cast to boolean. Zero, two or
   * more arguments all fall to the no-flag overload.
   */
  private synchronized void getIdToken(final JSONArray args, final CallbackContext callbackContext) {

    this.cordova.getThreadPool().execute(() -> {
      if (args.length() == 1) {
        try {
          callbackContext.success(SncfID.getIdToken(activity, (boolean) args.get(0)));
        } catch (SDKException e) {
          callbackContext.error(e.getMessage());
        } catch (JSONException e) {
          LogHelper.e(e.getMessage(), e);
          callbackContext.error(e.getMessage());

        }
      } else {
        try {
          callbackContext.success(SncfID.getIdToken(activity));
        } catch (SDKException e) {
          callbackContext.error(e.getMessage());
        }
      }
    });


  }

  /**
   * Same argument rule as getIdToken: only a single argument reaches the overload that takes a
   * boolean.
   */
  private synchronized void getUserInfoToken(final JSONArray args, final CallbackContext callbackContext) {

    this.cordova.getThreadPool().execute(() -> {

      if (args.length() == 1) {
        try {
          callbackContext.success(SncfID.getUserInfoToken(activity, (boolean) args.get(0)));
        } catch (SDKException e) {
          callbackContext.error(e.getMessage());
        } catch (JSONException e) {
          LogHelper.e(e.getMessage(), e);
          callbackContext.error(e.getMessage());
        }
      } else {
        try {
          callbackContext.success(SncfID.getUserInfoToken(activity));
        } catch (SDKException e) {
          callbackContext.error(e.getMessage());
        }
      }
    });

  }

  /**
   * Chooses an overload by argument count. Zero arguments uses none, one passes a single flag, and
   * two or more pass the first two as booleans. For example, [true, false] calls
   * refreshTokens(activity, true, false).
   */
  private synchronized void refreshTokens(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      // Built once per call and shared by every branch for the case where the SDK returns false.
      // An exception instead carries its own message.
      final PluginResult errorRefresh = new PluginResult(PluginResult.Status.ERROR, "Erreur lors du rafraichissement");
      if (args.length() == 0) {
        try {
          if (SncfID.refreshTokens(this.activity)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Rafraichissement OK"));
          } else {
            callbackContext.sendPluginResult(errorRefresh);
          }
        } catch (SDKException e) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
      } else if (args.length() == 1) {
        try {
          if (SncfID.refreshTokens(this.activity, args.getBoolean(0))) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Rafraichissement OK"));
          } else {
            callbackContext.sendPluginResult(errorRefresh);
          }
        } catch (SDKException | JSONException e) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
      } else {
        // Reached for two or more arguments. Any argument after the second is ignored.
        try {
          if (SncfID.refreshTokens(this.activity, args.getBoolean(0), args.getBoolean(1))) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Rafraichissement OK"));
          } else {
            callbackContext.sendPluginResult(errorRefresh);
          }
        } catch (SDKException | JSONException e) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
      }
    });

  }

  /**
   * The device counts as not rooted only when checkRoot returns without throwing. Any SDKException
   * ends in the error callback with its message.
   */
  private synchronized void checkRoot(final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        SncfID.checkRoot(activity);
        callbackContext.success("Appareil non rooté");
      } catch (SDKException e) {
        callbackContext.error(e.getMessage());
      }
    });


  }

  /**
   * Only a JSONException can fail here. disableSSO itself is not inside a checked-exception
   * handler, so success follows any normal return.
   */
  private synchronized void disableSSO(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        final boolean disableSSO = args.getBoolean(0);
        LogHelper.d("disableSSO " + disableSSO);
        SncfID.disableSSO(disableSSO);
        callbackContext.success();
      } catch (JSONException e) {
        callbackContext.error(e.getMessage());
        LogHelper.e(e.getMessage(), e);
      }

    });

  }

  /**
   * Same shape as disableSSO: the first argument is read as a boolean, logged, and passed on to
   * SncfID.setAutoRefresh.
   */
  private synchronized void setAutoRefresh(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        final boolean autoRefresh = args.getBoolean(0);
        LogHelper.d("setAutoRefresh " + autoRefresh);
        SncfID.setAutoRefresh(autoRefresh);
        callbackContext.success();
      } catch (JSONException e) {
        callbackContext.error(e.getMessage());
        LogHelper.e(e.getMessage(), e);
      }

    });


  }


  /**
   * The SDK's answer goes out through the success or error channel. A login that is not RID
   * therefore rejects the JavaScript call instead of resolving it with false.
   */
  private synchronized void isRidLogin(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        final String login = args.getString(0);
        final boolean isRid = SncfID.isRidLogin(login);

        // The two outcomes differ only in which callback fires; both carry a fixed French message.
        if (isRid) {
          callbackContext.success("Ce login est un login RID valide");
        } else {
          callbackContext.error("Ce login n'est pas un login RID valide");
        }
      } catch (JSONException e) {
        callbackContext.error(e.getMessage());
        LogHelper.e(e.getMessage(), e);
      }
    });
  }

  /**
   * The first argument must be readable as a boolean. If it is missing or unreadable, the call is
   * logged and reported as an error.
   */
  private synchronized void useCustomTabs(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        SncfID.useCustomTabs(args.getBoolean(0));
        callbackContext.success();
      } catch (JSONException e) {
        LogHelper.e(e.getMessage(), e);
        callbackContext.error(e.getMessage());
      }
    });
  }

  /**
   * Both outcomes resolve with status OK. JavaScript must compare the message, "Token invalide" or
   * "Token valide", to tell an expired token from a current one. Only a missing argument or
   * SDKInvalidTokenException produces an error.
   */
  private synchronized void isIdTokenExpired(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        boolean isExpired = SncfID.isIdTokenExpired(args.getString(0));

        // true from isIdTokenExpired maps to the "Token invalide" text.
        if (isExpired) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Token invalide"));
        } else {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Token valide"));
        }
      } catch (JSONException | SDKInvalidTokenException e) {
        LogHelper.e(e.getMessage(), e);
        callbackContext.error(e.getMessage());
      }
    });
  }

  /**
   * Like isIdTokenExpired, a failed signature check still resolves with OK. The error callback is
   * kept for a missing argument or an SDKException.
   */
  private synchronized void verifyIdTokenSignature(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {

        final String token = args.getString(0);
        final boolean isValid = SncfID.verifyIdTokenSignature(activity, token);

        // The result is told apart only by the message, "Signature valide" or "Signature
        // invalide".
        if (isValid) {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Signature valide"));
        } else {
          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Signature invalide"));
        }
      } catch (JSONException | SDKException e) {
        LogHelper.e(e.getMessage(), e);
        callbackContext.error(e.getMessage());
      }
    });
  }

  /**
   * The skew is read with getInt, so a JSON number such as 30.7 reaches the SDK as 30 under
   * org.json's conversion.
   */
  private synchronized void setClockSkew(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      try {
        final int skew = args.getInt(0);
        LogHelper.d("Décalage " + skew);
        SncfID.setClockSkew(skew);
        callbackContext.success();
      } catch (JSONException e) {
        callbackContext.error(e.getMessage());
        LogHelper.e(e.getMessage(), e);
      }

    });
  }

  /**
   * One argument uses the single-string overload. Any other count, including zero, uses the
   * two-string overload, so an empty array fails at getString(0) with a JSONException.
   */
  private synchronized void setTransparentAuthentication(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      if (args.length() == 1) {
        try {
          SncfID.setTransparentAuthentication(args.getString(0));
          callbackContext.success();
        } catch (JSONException e) {
          LogHelper.e(e.getMessage(), e);
          callbackContext.error(e.getMessage());
        } catch (SDKException e) {
          LogHelper.e(e.getMessage(), e);
          callbackContext.error(e.getMessage());
        }
      } else {

        try {
          SncfID.setTransparentAuthentication(args.getString(0), args.getString(1));
          callbackContext.success();
        } catch (JSONException e) {
          LogHelper.e(e.getMessage(), e);
          callbackContext.error(e.getMessage());

        } catch (SDKException e) {
          LogHelper.e(e.getMessage(), e);
          callbackContext.error(e.getMessage());

        }

      }
    });
  }

  /**
   * The SDK call declares no checked exception here, so success is sent after any normal return.
   */
  private synchronized void disableTransparentAuthentication(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      SncfID.disableTransparentAuthentication();
      callbackContext.success("Authentification transparente désactivée");
    });
  }

  /**
   * Unlike logout, this always reports success once SncfID.logoutOffline returns normally.
   */
  private synchronized void logoutOffline(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      SncfID.logoutOffline(activity);
      callbackContext.success("Utilisateur déconnecté");
    });
  }


  /**
   * The first call registers mMessageReceiver for SncfID.INTENT_FILTER and keeps this callback for
   * every later notification. While a callback is stored, repeat calls change nothing and receive
   * no result.
   */
  private synchronized void initNotifications(final JSONArray args, final CallbackContext callbackContext) {
    this.cordova.getThreadPool().execute(() -> {
      // The null check keeps the receiver from being registered twice. The check and the
      // assignment are not atomic across pool threads.
      if (notificationCallback == null) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
          new IntentFilter(SncfID.INTENT_FILTER));
        notificationCallback = callbackContext;
      }
    });
  }

  /**
   * Maps the text "1" to "9" onto RedirectURL.URL1 to URL9. Anything else, such as "10", " 1" or
   * null, gives null, which initSandbox reports as an invalid redirect URL.
   */
  private RedirectURL getRedirectURL(String url) {
    if ("1".equals(url)) {
      return RedirectURL.URL1;
    }

    if ("2".equals(url)) {
      return RedirectURL.URL2;
    }

    if ("3".equals(url)) {
      return RedirectURL.URL3;
    }

    if ("4".equals(url)) {
      return RedirectURL.URL4;
    }

    if ("5".equals(url)) {
      return RedirectURL.URL5;
    }

    if ("6".equals(url)) {
      return RedirectURL.URL6;
    }

    if ("7".equals(url)) {
      return RedirectURL.URL7;
    }

    if ("8".equals(url)) {
      return RedirectURL.URL8;
    }

    if ("9".equals(url)) {
      return RedirectURL.URL9;
    }

    // The constant-first equals calls above make a null argument end here instead of throwing.
    return null;
  }

  // Builds the SDK scope bit mask from the scope names found in the string
  private int getScopes(String scopes) {
    // Lowercasing makes matching case-insensitive, so "OpenID Email" selects the same scopes as
    // "openid email".
    final String lowerCase = scopes.toLowerCase();
    int result = 0;

    // contains matches substrings with any separator, or none. For example, "openid,profile" adds
    // SCOPE_OPENID and SCOPE_PROFILE, and a name that appears twice is still added only once.
    if (lowerCase.contains("openid")) {
      result += SncfID.SCOPE_OPENID;
    }
    if (lowerCase.contains("email")) {
      result += SncfID.SCOPE_EMAIL;
    }
    if (lowerCase.contains("profile")) {
      result += SncfID.SCOPE_PROFILE;
    }
    if (lowerCase.contains("address")) {
      result += SncfID.SCOPE_ADDRESS;
    }
    if (lowerCase.contains("company")) {
      result += SncfID.SCOPE_COMPANY;
    }
    if (lowerCase.contains("occupation")) {
      result += SncfID.SCOPE_OCCUPATION;
    }
    if (lowerCase.contains("manager")) {
      result += SncfID.SCOPE_MANAGER;
    }
    if (lowerCase.contains("department")) {
      result += SncfID.SCOPE_DEPARTMENT;
    }
    if (lowerCase.contains("facility")) {
      result += SncfID.SCOPE_FACILITY;
    }
    if (lowerCase.contains("service")) {
      result += SncfID.SCOPE_SERVICE;
    }

    if (lowerCase.contains("other")) {
      result += SncfID.SCOPE_OTHER;
    }

    // Returns 0 when no name matched, which every init variant treats as invalid scopes.
    return result;
  }

  /**
   * Matching is exact and case-sensitive, so "production" or "Prod" returns null and the init
   * action fails with "Environnement invalide".
   */
  private IdpEnvironment getEnvironment(String env) {
    if (env.equals("Development")) {
      return IdpEnvironment.DEV;
    }

    if (env.equals("Production")) {
      return IdpEnvironment.PROD;
    }

    if (env.equals("Recette")) {
      return IdpEnvironment.REC;
    }

    // null is the only failure signal; callers must check it before passing the value to the SDK.
    return null;
  }

  /**
   * Cleanup is posted to the pool after super.onDestroy. Clearing the static callback first means
   * a broadcast arriving after this point is dropped by the null check in onReceive.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    // The receiver is unregistered only if a callback was stored, which matches the only path that
    // registers it in initNotifications.
    this.cordova.getThreadPool().execute(() -> {
      if (notificationCallback != null) {
        notificationCallback = null;
        if (activity != null) {
          LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        }
      }
    });
  }


  /**
   * Turns each broadcast's "message" extra into a fixed label string and sends it to the stored
   * JavaScript callback.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      LogHelper.i("onReceive:" + intent.getStringExtra("message"));
      // The extra is compared against the SDK's NOTIF_ constants in order, and the first match
      // decides the label.
      String type = intent.getStringExtra("message");

      // With no stored callback, for example after onDestroy, the broadcast is logged and then
      // ignored.
      if (notificationCallback != null) {
        PluginResult pl = null;
        if (type.equals(SncfID.NOTIF_REFRESH_TOKEN_EXPIRED)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_REFRESH_TOKEN_EXPIRED");
        } else if (type.equals(SncfID.NOTIF_CONNECT)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_CONNECT");
        } else if (type.equals(SncfID.NOTIF_DISCONNECT)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_DISCONNECT");
        } else if (type.equals(SncfID.NOTIF_CONNECTION_CANCELLED)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_CONNECTION_CANCELLED");
        } else if (type.equals(SncfID.NOTIF_ACCESS_TOKEN_EXPIRED)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_ACCESS_TOKEN_EXPIRED");
        } else if (type.equals(SncfID.NOTIF_NEW_ACCESS_TOKEN)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_NEW_ACCESS_TOKEN");
        } else if (type.equals(SncfID.NOTIF_INVALID_SCOPE)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_INVALID_SCOPE");
        } else if (type.equals(SncfID.NOTIF_NETWORK_UNREACHABLE)) {
          // The label sent to JavaScript here reads NETWORK_UNAVAILABLE, not the constant's
          // NETWORK_UNREACHABLE, so JavaScript handlers must compare against this text.
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_NETWORK_UNAVAILABLE");
        } else if (type.equals(SncfID.NOTIF_WEBATWORK_NOT_INSTALLED)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_WEBATWORK_NOT_INSTALLED");
        } else if (type.equals(SncfID.NOTIF_ROOT)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_ROOT");
        } else if (type.equals(SncfID.NOTIF_SERVER_TRUST_ERROR)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_SERVER_TRUST_ERROR");
        } else if (type.equals(SncfID.NOTIF_INVALID_GRANT)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_INVALID_GRANT");
        } else if (type.equals(SncfID.NOTIF_SERVER_CERTIFICATE_ERROR)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_SERVER_CERTIFICATE_ERROR");
        } else if (type.equals(SncfID.NOTIF_COULDNT_GET_TOKENS)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_COULDNT_GET_TOKENS");
        } else if (type.equals(SncfID.NOTIF_NO_WEB_BROWSER)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_NO_WEB_BROWSER");
        } else if (type.equals(SncfID.NOTIF_UNKNOWN)) {
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_UNKNOWN");
        } else {
          // An unrecognized message gets the same label as NOTIF_UNKNOWN, so JavaScript cannot
          // tell the two apart.
          pl = new PluginResult(PluginResult.Status.OK, "NOTIF_UNKNOWN");
        }
        // Keeping the callback open lets the single callback from initNotifications receive every
        // later notification instead of only the first.
        pl.setKeepCallback(true);
        notificationCallback.sendPluginResult(pl);
      }
    }
  };
}
