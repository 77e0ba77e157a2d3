package examples;

import android.app.Application;
import android.os.Bundle;

import com.quavinia.android.internal.sncfid.SncfIDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BrowserStandIn;
import stubs.CordovaStandIn;
import stubs.Harness;
import stubs.IdpStandIn;

/**
 * Cordova's part and no more, on Robolectric: the plugin created as Cordova creates it over an
 * activity whose manifest holds the plugin's meta-data, then the calls that the app's JavaScript
 * makes, each PluginResult printed as it reaches the CallbackContext. The IdP and the browser are
 * the stand-ins.
 *
 *     mvn -B -q test -Dtest=CordovaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaExample {
    private static final String REDIRECT_URL = "com.example.app://oidc-redirect";

    @Test
    public void javascriptCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IdpStandIn idp = Harness.startIdp();
        idp.registerClient("app-client", "app-secret", REDIRECT_URL, "openid client_id profile email");
        idp.signedInUser = "jdupont";
        BrowserStandIn browser = BrowserStandIn.install(app, "120.0.6099.43", true);
        try {
            // what plugin.xml puts in the app's manifest
            Bundle metaData = new Bundle();
            metaData.putString("client_id", "app-client");
            metaData.putString("client_secret", "app-secret");
            metaData.putString("redirect_url", REDIRECT_URL);
            CordovaStandIn cordova = new CordovaStandIn("com.quavinia.cordova.sncfid.PluginSncfId", app, metaData);

            cordova.exec("init", "['openid profile email', 'Development']").await(1);
            cordova.exec("initNotifications", "[]");
            CordovaStandIn.Call connect = cordova.exec("connect", "[]");
            browser.complete(SncfIDActivity.class);
            connect.await(1);
            cordova.exec("getUserInfo", "[]").await(1);
            cordova.exec("isRidLogin", "['1234567W']").await(1);
            CordovaStandIn.Call logout = cordova.exec("logout", "[]");
            browser.complete(SncfIDActivity.class);
            logout.await(1);
            cordova.exec("getAccessToken", "[]").await(1);
        } finally {
            idp.stop();
        }
    }
}
