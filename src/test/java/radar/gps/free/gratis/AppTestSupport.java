package radar.gps.free.gratis;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the tests share: the stand-in server on loopback with the app's URL settings pointed at it,
 * and a wait that runs the main looper while background work (AsyncTask, Volley) goes on.
 */
final class AppTestSupport {

    private static StubServer server;

    static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        return server.useForApp();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
