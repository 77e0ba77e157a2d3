package examples;

import android.app.Application;

import com.quavinia.android.internal.sncfid.IdpEnvironment;
import com.quavinia.android.internal.sncfid.SncfID;
import com.quavinia.android.internal.sncfid.SncfIDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.BrowserStandIn;
import stubs.Harness;
import stubs.IdpStandIn;

/**
 * The SDK as an app uses it, on Robolectric: signs in on DEV through the browser, reads the
 * user's information and ID token, then signs out. The IdP and the browser are the stand-ins.
 *
 *     mvn -B -q test -Dtest=SignInExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {
    private static final String REDIRECT_URL = "com.example.app://oidc-redirect";

    @Test
    public void signInAndOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IdpStandIn idp = Harness.startIdp();
        idp.registerClient("app-client", "app-secret", REDIRECT_URL, "openid client_id profile email");
        idp.signedInUser = "jdupont";
        BrowserStandIn browser = BrowserStandIn.install(app, "120.0.6099.43", true);
        // One worker is enough because the calls run one after another; only the test thread may
        // call browser.complete while a submitted call waits on it.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            SncfID.init(app, "app-client", "app-secret", REDIRECT_URL,
                    SncfID.SCOPE_OPENID | SncfID.SCOPE_PROFILE | SncfID.SCOPE_EMAIL, IdpEnvironment.DEV);

            Future<Boolean> connected = worker.submit(() -> SncfID.connect(app));
            // Must come after submit, because it completes the tab that the worker's connect
            // opened; connected.get below waits on this step.
            browser.complete(SncfIDActivity.class);
            System.out.println("connect: " + connected.get());
            System.out.println("isConnected: " + SncfID.isConnected(app));
            System.out.println("getUserInfo: " + worker.submit(() -> SncfID.getUserInfo(app)).get());
            System.out.println("ID token claims: " + SncfID.parseJWT(SncfID.getIdToken(app)));

            Future<Boolean> loggedOut = worker.submit(() -> SncfID.logout(app));
            browser.complete(SncfIDActivity.class);
            System.out.println("logout: " + loggedOut.get());
            System.out.println("isConnected: " + SncfID.isConnected(app));
        } finally {
            worker.shutdownNow();
            idp.stop();
        }
    }
}
