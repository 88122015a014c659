package info.torsarex.torsarex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.AndroidKeyStoreStandIn;
import stubserver.ReplacementServer;

/**
 * The host's side of a test: the replacement server, the keystore stand-in, a session stored as a
 * login leaves it, and a wait that lets the server's replies reach the main thread.
 */
final class TestHost {

    static ReplacementServer server;

    static void up() throws Exception {
        server = ReplacementServer.start();
        AndroidKeyStoreStandIn.install();
    }

    static void signIn(String user) {
        RuntimeEnvironment.getApplication().getSharedPreferences("CTX", Context.MODE_PRIVATE).edit()
                .putString("session", server.session(user)).commit();
    }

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
