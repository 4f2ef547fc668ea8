/*
 * Robolectric tests of DownLoadUtils against a local HttpServer on a free loopback port. The
 * server answers "/clip.mp4" with a 100 KiB patterned body and every other path with 404, counts
 * each request in hits, and holds each reply on the gate latch so a test can cancel while requests
 * are in flight. Each download reports to a listener that records its final callback as a string
 * in results; awaitResults sleeps and drains the main looper until enough entries have arrived.
 */
package com.rd.downfile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownLoadUtilsTest {
    /**
     * Filled with i mod 256 in setUp, so a truncated or shifted file fails assertArrayEquals; for
     * example byte 300 holds 44.
     */
    private static final byte[] BODY = new byte[100 * 1024];
    private HttpServer server;
    /**
     * Incremented on server threads, so an AtomicInteger keeps the count visible to the test
     * thread; it also counts each retry.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private Context context;
    private File target;
    /**
     * Appended by the listener and read after awaitResults; entries are "finished id path",
     * "failed id code" or "canceled id".
     */
    private final List<String> results = new ArrayList<>();
    /** Holds every reply until it is opened. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system choose a free port; url reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                hits.incrementAndGet();
                try {
                    // Each handler thread blocks here until the gate reaches zero.
                    gate.await();
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
                boolean found = ex.getRequestURI().getPath().equals("/clip.mp4");
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
                OutputStream os = ex.getResponseBody();
                if (found) os.write(BODY);
                os.close();
            }
        });
        // A cached pool lets two held requests wait on the gate at once; the default executor
        // handles exchanges on the single thread that start creates.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        context = RuntimeEnvironment.getApplication();
        target = new File(context.getCacheDir(), "clip.mp4");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private DownLoadUtils start(long taskId, String url, File file) {
        DownLoadUtils download = new DownLoadUtils(context, taskId, url, file.getAbsolutePath());
        download.DownFile(new IDownListener() {
            @Override
            public void onFailed(long taskId, int errorCode) {
                results.add("failed " + taskId + " " + errorCode);
            }

            @Override
            public void onProgress(long taskId, int progress) {
            }

            @Override
            public void Finished(long taskId, String path) {
                results.add("finished " + taskId + " " + path);
            }

            @Override
            public void Canceled(long taskId) {
                results.add("canceled " + taskId);
            }
        });
        return download;
    }

    /** Runs the main looper until count final callbacks have arrived. */
    private void awaitResults(int count) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds; on timeout it returns quietly and the
        // test's assertion reports what is missing.
        for (int i = 0; i < 300 && results.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the download until its final callback arrives. */
    private void download(String url) throws InterruptedException {
        start(7L, url, target);
        awaitResults(1);
    }

    @Test
    public void downloadWritesTheFile() throws Exception {
        download(url("/clip.mp4"));
        assertEquals("[finished 7 " + target.getAbsolutePath() + "]", results.toString());
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // One request: a successful download is not repeated.
        assertEquals(1, hits.get());
    }

    @Test
    public void missingFileIsCanceledAfterItsRetries() throws Exception {
        download(url("/none.mp4"));
        assertEquals("[canceled 7]", results.toString());
        // Three requests for the missing file before the cancel callback, and no file is left
        // behind.
        assertEquals(3, hits.get());
        assertEquals(false, target.exists());
    }

    @Test
    public void noNetworkFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, and the server is stopped, so the download must fail before any
        // transfer.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop(0);
        download(url("/clip.mp4"));
        assertEquals("[failed 7 " + DownLoadUtils.RESULT_NET_UNCONNECTED + "]", results.toString());
    }

    @Test
    public void cancelStopsOnlyItsOwnDownload() throws Exception {
        // A count of one holds both replies, so the cancel lands while both requests are still
        // waiting for their answers.
        gate = new CountDownLatch(1);
        DownLoadUtils first = start(1L, url("/clip.mp4"), target);
        File other = new File(context.getCacheDir(), "other.mp4");
        start(2L, url("/clip.mp4"), other);
        // Waits up to about two seconds until both requests have reached the server, so the cancel
        // hits a running download rather than one that has not yet connected.
        for (int i = 0; i < 100 && hits.get() < 2; i++) {
            Thread.sleep(20);
        }
        first.setCancel();
        gate.countDown();
        awaitResults(2);
        // Sorting makes the check independent of callback order; "canceled" sorts before
        // "finished".
        Collections.sort(results);
        assertEquals("[canceled 1, finished 2 " + other.getAbsolutePath() + "]", results.toString());
        assertArrayEquals(BODY, Files.readAllBytes(other.toPath()));
    }

    @Test
    public void cancelAllStopsTheRunningDownloadsButNotALaterOne() throws Exception {
        gate = new CountDownLatch(1);
        start(1L, url("/clip.mp4"), target);
        for (int i = 0; i < 100 && hits.get() < 1; i++) {
            Thread.sleep(20);
        }
        // Cancels while the first request is held; the second download starts only afterwards and
        // is expected to complete.
        DownLoadUtils.forceCancelAll();
        File other = new File(context.getCacheDir(), "other.mp4");
        start(2L, url("/clip.mp4"), other);
        gate.countDown();
        awaitResults(2);
        Collections.sort(results);
        assertEquals("[canceled 1, finished 2 " + other.getAbsolutePath() + "]", results.toString());
    }
}
