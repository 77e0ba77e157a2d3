package com.quavinia.android.internal.sncfid;

import android.app.Activity;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;

import com.quavinia.android.internal.sncfid.helper.SDKException;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import stubs.BrowserStandIn;
import stubs.Harness;
import stubs.IdpStandIn;

/**
 * Runs each test against the IdP stand-in, with a browser that offers Custom Tabs and a signed-in
 * user, on an SDK initialised on DEV.
 */
public abstract class OnlineTest extends SdkTest {
    protected static final int SCOPES = SncfID.SCOPE_OPENID | SncfID.SCOPE_PROFILE | SncfID.SCOPE_EMAIL;
    protected IdpStandIn idp;
    protected BrowserStandIn browser;
    private final ExecutorService worker = Executors.newCachedThreadPool();

    @Before
    public void startStandIns() throws Exception {
        idp = Harness.startIdp();
        idp.registerClient(CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, "openid client_id profile email");
        idp.signedInUser = "jdupont";
        browser = BrowserStandIn.install(app, "120.0.6099.43", true);
        init(IdpEnvironment.DEV);
    }

    @After
    public void stopStandIns() throws Exception {
        worker.shutdownNow();
        idp.stop();
    }

    protected void init(IdpEnvironment environment) throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, SCOPES, environment);
        awaitEndpoints();
    }

    /** Waits for the well-known update that init started. */
    protected static void awaitEndpoints() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Runs a blocking SDK call on a worker thread, as an app must. */
    protected <T> Future<T> inBackground(Callable<T> call) {
        return worker.submit(call);
    }

    /** The code of the SDKException that a blocking call throws on a worker thread. */
    protected int errorCodeInBackground(Callable<?> call) throws Exception {
        return errorCodeOf(inBackground(call));
    }

    /** The code of the SDKException that ends the blocking call's result. */
    protected static int errorCodeOf(Future<?> result) throws Exception {
        return errorCode(() -> {
            try {
                result.get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                throw (Exception) e.getCause();
            }
        });
    }

    /** A Callback that keeps its outcome: null on success, else the first failure. */
    protected static class Outcome implements Callback {
        private final CompletableFuture<Exception> done = new CompletableFuture<>();

        @Override
        public void onSuccess() {
            done.complete(null);
        }

        @Override
        public void onFailure(Exception exception) {
            done.complete(exception);
        }

        public Exception await() throws Exception {
            return done.get(10, TimeUnit.SECONDS);
        }

        public int errorCode() throws Exception {
            return ((SDKException) await()).getErrorCode();
        }
    }

    /** Signs in with connect through the browser. */
    protected void signIn() throws Exception {
        Future<Boolean> connected = inBackground(() -> SncfID.connect(app));
        browser.complete(Core.authenticationClass.asSubclass(Activity.class));
        if (!connected.get(10, TimeUnit.SECONDS)) throw new AssertionError("not connected");
        notifications().clear();
    }
}
