package com.quavinia.android.internal.sncfid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.quavinia.android.internal.sncfid.helper.SDKException;
import com.quavinia.android.internal.sncfid.openid.IdTokenResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AndroidKeyStoreStandIn;

/**
 * Runs each test on a fresh SDK: the device keystore stand-in installed, the SDK's process-wide
 * settings back to their defaults, and every notification recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected static final String CLIENT_ID = "app-client";
    protected static final String CLIENT_SECRET = "app-secret";
    protected static final String REDIRECT_URL = "com.example.app://oidc-redirect";

    protected Application app;
    /**
     * A copy-on-write list lets the receiver append while a test iterates over it or compares it.
     */
    protected final List<String> notifications = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the message extra, or null when a broadcast has none.
            notifications.add(intent.getStringExtra("message"));
        }
    };

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        ReflectionHelpers.setStaticField(Core.class, "isRooted", false);
        // With isInitialized false, every call made before init fails; SetupTest expects 201 from
        // getAccessToken in that state.
        ReflectionHelpers.setStaticField(Core.class, "isInitialized", false);
        // The cached encrypted tokens and expiry live in static fields; nulling them stops one
        // test's tokens from making the next test look signed in.
        for (String cached : new String[]{"encryptedIdToken", "encryptedAccessToken",
                "encryptedRefreshToken", "encryptedUserInfoToken", "encryptedExpiration"}) {
            ReflectionHelpers.setStaticField(KeyStoreHelper.class, cached, null);
        }
        SncfID.setAutoRefresh(true);
        SncfID.useCustomTabs(true);
        SncfID.disableSSO(false);
        SncfID.activateCctFlags(false);
        SncfID.enableLegacy(false);
        SncfID.setClockSkew(0);
        SncfID.setWellKnownKeys(new WellKnownKeys());
        Core.transparentAuthentication = false;
        Core.certAlias = null;
        Core.certificate = null;
        Core.password = null;
        TokenHelper.callback = null;
        // The receiver is unregistered in stopReceiving, so a finished test's receiver never
        // records into a later test's list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(SncfID.INTENT_FILTER));
    }

    @After
    public void stopReceiving() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The notifications sent so far, once the main looper has delivered them. */
    protected List<String> notifications() {
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so idling it runs
        // pending deliveries before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return notifications;
    }

    /** An HS256 JWT for the client, expiring secondsLeft from now. */
    protected static String jwt(long secondsLeft) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("jdupont").audience(CLIENT_ID)
                .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + secondsLeft * 1000)).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        // HS256 with MACSigner needs a key of at least 256 bits, which is why the key is 32 bytes.
        jwt.sign(new MACSigner(new byte[32]));
        return jwt.serialize();
    }

    /** Stores tokens as TokenHelperTests does, from a token endpoint's JSON answer. */
    protected void storeTokens(String json) {
        // Gson fills an IdTokenResponse from the JSON, then the token-saving path is the one
        // TokenHelperTests uses.
        TokenHelperTests.saveTokensTest(app, new Gson().fromJson(json, IdTokenResponse.class));
    }

    protected interface SdkCall {
        void run() throws Exception;
    }

    /** The code of the SDKException that the call throws. */
    protected static int errorCode(SdkCall call) throws Exception {
        try {
            call.run();
        } catch (SDKException e) {
            return e.getErrorCode();
        }
        // Reached only when the call returns normally; an exception other than SDKException
        // reaches the test unchanged.
        throw new AssertionError("no SDKException");
    }
}
