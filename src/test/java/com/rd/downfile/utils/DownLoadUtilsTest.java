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
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownLoadUtilsTest {
    private static final byte[] BODY = new byte[100 * 1024];
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private Context context;
    private File target;
    private String result;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                hits.incrementAndGet();
                boolean found = ex.getRequestURI().getPath().equals("/clip.mp4");
                ex.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
                OutputStream os = ex.getResponseBody();
                if (found) os.write(BODY);
                os.close();
            }
        });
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

    /** Runs the download and the main looper until a final callback arrives. */
    private void download(String url) throws InterruptedException {
        new DownLoadUtils(context, 7L, url, target.getAbsolutePath()).DownFile(new IDownListener() {
            @Override
            public void onFailed(long taskId, int errorCode) {
                result = "failed " + taskId + " " + errorCode;
            }

            @Override
            public void onProgress(long taskId, int progress) {
            }

            @Override
            public void Finished(long taskId, String path) {
                result = "finished " + taskId + " " + path;
            }

            @Override
            public void Canceled(long taskId) {
                result = "canceled " + taskId;
            }
        });
        for (int i = 0; i < 300 && result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadWritesTheFile() throws Exception {
        download(url("/clip.mp4"));
        assertEquals("finished 7 " + target.getAbsolutePath(), result);
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals(1, hits.get());
    }

    @Test
    public void missingFileIsCanceledAfterItsRetries() throws Exception {
        download(url("/none.mp4"));
        assertEquals("canceled 7", result);
        assertEquals(3, hits.get());
        assertEquals(false, target.exists());
    }

    @Test
    public void noNetworkFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop(0);
        download(url("/clip.mp4"));
        assertEquals("failed 7 " + DownLoadUtils.RESULT_NET_UNCONNECTED, result);
    }
}
