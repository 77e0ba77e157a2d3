/*
 * Covers the SDK's standalone helpers: JWT parsing and expiry checks, RID login matching, the
 * wrapper flag, root detection, logging and the Lock that pauses threads. Most tests call static
 * SncfID methods directly and read failures as error codes through errorCode.
 */
package com.quavinia.android.internal.sncfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.quavinia.android.internal.sncfid.helper.LogHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import fr.sncf.cem.dev_kit_mobile.logs.SNCFLog;

public class ToolsTest extends SdkTest {

    @Test
    public void parseJwtReadsTheClaims() throws Exception {
        Map claims = SncfID.parseJWT(jwt(60));
        assertEquals("jdupont", claims.get("sub"));
        // Text that is not a JWT gives 109, the same code the expiry check uses for malformed
        // input.
        assertEquals(109, errorCode(() -> SncfID.parseJWT("not.a.jwt")));
    }

    @Test
    public void isIdTokenExpiredChecksTheDatesWithTheClockSkew() throws Exception {
        assertFalse(SncfID.isIdTokenExpired(jwt(60)));
        // A JWT that expired 30 seconds ago gives 108. With a 60-second clock skew the same token
        // counts as valid, since 30 is less than 60.
        String expired = jwt(-30);
        assertEquals(108, errorCode(() -> SncfID.isIdTokenExpired(expired)));
        SncfID.setClockSkew(60);
        assertFalse(SncfID.isIdTokenExpired(expired));
        assertEquals(109, errorCode(() -> SncfID.isIdTokenExpired("malformed")));
    }

    @Test
    public void isRidLoginKnowsRidsPreMatriculesAndEmails() {
        // Accepted here are seven digits followed by W in either case, and P followed by eight
        // characters. An email is accepted only with the second argument true and on the domain of
        // the first address.
        assertTrue(SncfID.isRidLogin("1234567W"));
        assertTrue(SncfID.isRidLogin("1234567w"));
        assertFalse(SncfID.isRidLogin("1234567A"));
        assertTrue(SncfID.isRidLogin("PABC12345"));
        assertFalse(SncfID.isRidLogin("XABC12345"));
        assertFalse(SncfID.isRidLogin("jean.dupont@sncf.fr"));
        assertTrue(SncfID.isRidLogin("jean.dupont@sncf.fr", true));
        assertFalse(SncfID.isRidLogin("jean.dupont@example.com", true));
    }

    @Test
    public void isWrappedFollowsTheWrapperPropertyAtInit() throws Exception {
        // The flag is read during init, so the property is cleared before the second init, which
        // then reports not wrapped.
        System.setProperty("com.mobileiron.wrapped", "true");
        try {
            SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 1, IdpEnvironment.DEV);
            assertTrue(SncfID.isWrapped());
        } finally {
            System.clearProperty("com.mobileiron.wrapped");
        }
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 1, IdpEnvironment.DEV);
        assertFalse(SncfID.isWrapped());
    }

    @Test
    public void checkRootPassesAPlainPhone() throws Exception {
        assertFalse(SncfID.checkRoot(app));
    }

    @Test
    public void aRootedDeviceGets202NowAndOnEveryLaterCall() throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 1, IdpEnvironment.DEV);
        // Installing a root-manager package makes checkRoot fail with 202. Later SDK calls such as
        // getAccessToken fail with 202 too, and NOTIF_ROOT is sent.
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(rootManager);

        assertEquals(202, errorCode(() -> SncfID.checkRoot(app)));
        assertEquals(202, errorCode(() -> SncfID.getAccessToken(app)));
        assertTrue(notifications().contains(SncfID.NOTIF_ROOT));
    }

    @Test
    public void logLinesReachLogcatAndTheLogSdk() throws Exception {
        SncfID.init(app, CLIENT_ID, CLIENT_SECRET, REDIRECT_URL, 1, IdpEnvironment.DEV);
        // init names the log SDK and turns off its own Logcat output, so the Logcat lines checked
        // below come from LogHelper itself.
        assertEquals("SNCFID", SNCFLog.name);
        assertFalse(SNCFLog.config.displayInLogcat);
        LogHelper.w("a warning");
        LogHelper.e("failed", new IllegalStateException("boom"));
        LogHelper.v("verbose only");

        // Warnings and verbose lines reach Logcat under tag SncfID. Only the warning and the error
        // reach the log SDK, prefixed by their level letter, with the exception appended to the
        // error.
        assertTrue(ShadowLog.getLogsForTag("SncfID").stream().anyMatch(l -> l.msg.equals("a warning")));
        assertTrue(ShadowLog.getLogsForTag("SncfID").stream().anyMatch(l -> l.msg.equals("verbose only")));
        assertTrue(SNCFLog.LINES.contains("W a warning"));
        assertTrue(SNCFLog.LINES.contains("E failed java.lang.IllegalStateException: boom"));
        assertFalse(SNCFLog.LINES.stream().anyMatch(l -> l.contains("verbose only")));
    }

    @Test
    public void theLockKeepsAnEarlierUnlockAndAnInterruptEndsNoWait() throws Exception {
        // An unlock made before any lock is kept, so the first lock returns without waiting; the
        // 5-second bound fails the test if it blocks.
        Lock lock = new Lock();
        lock.unlock();
        Executors.newSingleThreadExecutor().submit(lock::lock).get(5, TimeUnit.SECONDS);

        boolean[] interrupted = new boolean[1];
        Thread waiting = new Thread(() -> {
            lock.lock();
            interrupted[0] = Thread.currentThread().isInterrupted();
        });
        waiting.start();
        while (waiting.getState() != Thread.State.WAITING) Thread.sleep(5);
        ShadowLog.clear();
        waiting.interrupt();
        Thread.sleep(200);
        // The interrupt logs the pause error exactly once. After unlock the thread finishes and
        // still sees its interrupt flag set.
        assertEquals(1, ShadowLog.getLogsForTag("SncfID").stream()
                .filter(l -> l.msg.startsWith("Erreur lors de la mise en pause")).count());
        lock.unlock();
        waiting.join(5000);
        assertTrue(interrupted[0]);
    }
}
