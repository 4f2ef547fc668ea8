package com.beldarex.loveeditor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * Base of the tests that talk to the server: starts the stand-in on the port of the app's
 * base_url, forgets what earlier tests left there, and waits for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The port comes from base_url. URI.getPort gives -1 when base_url names no port.
        server = startServer(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        server.reset();
    }

    static StubServer startServer(String baseUrl) throws Exception {
        return StubServer.start(new URI(baseUrl).getPort());
    }

    /**
     * Runs the main looper until done answers true, failing after 10 s.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // 10 s written in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // The looper is idled before each check, so replies posted to the main thread have run
            // when done is asked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("no reply within 10 s");
            }
            // The 20 ms pause leaves time for background threads to deliver their replies.
            Thread.sleep(20);
        }
    }
}
