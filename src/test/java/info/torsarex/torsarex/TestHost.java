package info.torsarex.torsarex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.function.BooleanSupplier;

import stubserver.AndroidKeyStoreStandIn;
import stubserver.ReplacementServer;

/**
 * The host's side of a test: the replacement server, the keystore stand-in, a session stored as a
 * login leaves it, and a wait that lets the server's replies reach the main thread.
 */
final class TestHost {

    static ReplacementServer server;

    /**
     * Tests call this again after stopping the server, to leave a running server behind them.
     */
    static void up() throws Exception {
        server = ReplacementServer.start();
        AndroidKeyStoreStandIn.install();
    }

    /**
     * A later call replaces the stored session, so the next fetch is made as the new user.
     */
    static void signIn(String user) {
        RuntimeEnvironment.getApplication().getSharedPreferences("CTX", Context.MODE_PRIVATE).edit()
                .putString("session", server.session(user)).commit();
    }

    /** Robolectric's shadows stand for an enrolled fingerprint sensor and a secure lock screen. */
    static ShadowFingerprintManager enrolFingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return sensor;
    }

    /**
     * Idles the main looper before each check, so replies posted there run and a condition already
     * true returns at once; polls every 20 ms and fails after 20 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
