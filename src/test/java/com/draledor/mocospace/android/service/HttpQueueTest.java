/*
 * Tests HTTPQueue and HTTPThread against the test server, a closed port, a raw socket server that
 * stalls mid-body, and a target directory that does not exist. Each download reports through a
 * main-looper Handler, and the message's what value is collected into results: 1 after success, 0
 * after failure. awaitResult polls until the first result arrives. The checks cover the file's
 * bytes, that no file is left after a failure, and that a failing download reports only once, even
 * after retries.
 */
package com.draledor.mocospace.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.TestMocoApplication;
import com.draledor.mocospace.android.presentation.views.threading.HTTPQueue;
import com.draledor.mocospace.android.presentation.views.threading.HTTPThread;
import com.draledor.mocospace.android.SiteLogin;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * HTTPQueue and HTTPThread: downloads from the server replacement into a file, reported to the
 * handler as 1, or 0 after a failure.
 */
@RunWith(AppTestRunner.class)
public class HttpQueueTest {
    private Application app;
    private final List<Integer> results = new ArrayList<Integer>();
    private Handler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The handler runs on the main looper, so results are added there, and awaitResult returns
        // once the first message has been handled.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.what);
            }
        };
    }

    @Test
    public void downloadsAPhotoIntoAFile() throws Exception {
        String url = TestMocoApplication.server().getBaseUrl() + "/media/p101.png";
        // The queue runs the thread and writes the file under the given name into the cache dir.
        HTTPQueue.enqueue(new HTTPThread(url, "p101.png", handler, app.getCacheDir().getPath()));
        awaitResult();

        assertEquals(1, (int) results.get(0));
        InputStream in = new URL(url).openStream();
        // The file's bytes are compared with a second fetch of the same URL.
        assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(app.getCacheDir(), "p101.png").toPath()));
        in.close();
    }

    @Test
    public void tellsTheHandler0ForAMissingFile() throws Exception {
        HTTPQueue.enqueue(new HTTPThread(TestMocoApplication.server().getBaseUrl() + "/media/none.png", "none.png", handler, app.getCacheDir().getPath()));
        awaitResult();
        assertEquals(0, (int) results.get(0));
        // A missing file on the server leaves no file behind.
        assertFalse(new File(app.getCacheDir(), "none.png").exists());
    }

    @Test
    public void tellsTheHandler0WhenTheServerCannotBeReached() throws Exception {
        // port 1 on the loopback interface: nobody listens
        HTTPQueue.enqueue(new HTTPThread("http://127.0.0.1:1/media/p101.png", "p101.png", handler, app.getCacheDir().getPath()));
        awaitResult();
        assertEquals(0, (int) results.get(0));
        assertFalse(new File(app.getCacheDir(), "p101.png").exists());
    }

    @Test
    public void aDownloadDequeuedWhileReadingIsNotRetried() throws Exception {
        // a server that sends the headers and the first bytes of a body that ends when it closes, then waits
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        final List<Socket> connections = new ArrayList<Socket>();
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        synchronized (connections) {
                            connections.add(socket);
                        }
                        // The response has no Content-Length and says Connection: close, so the
                        // body ends only when the socket closes; after sending "abc" the socket
                        // stays open and the reader blocks.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nabc".getBytes());
                    }
                } catch (Exception e) { }
            }
        }.start();
        HTTPThread download = new HTTPThread("http://127.0.0.1:" + server.getLocalPort() + "/slow.bin", "slow.bin", handler, app.getCacheDir().getPath());
        final File file = new File(app.getCacheDir(), "slow.bin");
        HTTPQueue.enqueue(download);
        // Three bytes on disk mean the download is in the middle of reading.
        SiteLogin.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() == 3;
            }
        });

        // Dequeuing the download mid-read makes it report 0.
        HTTPQueue.dequeue(download);
        awaitResult();
        assertEquals(0, (int) results.get(0));
        server.close();
        synchronized (connections) {
            // Exactly one accepted connection shows the dequeued download was not tried again.
            assertEquals(1, connections.size());
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    @Test
    public void retriesAndTellsTheHandler0WhenTheFileCannotBeWritten() throws Exception {
        String url = TestMocoApplication.server().getBaseUrl() + "/media/p102.png";
        // The target directory does not exist, so writing the file fails while the download itself
        // succeeds.
        HTTPQueue.enqueue(new HTTPThread(url, "p102.png", handler, new File(app.getCacheDir(), "missing-dir").getPath()));
        awaitResult();
        assertEquals(0, (int) results.get(0));
        // Exactly one result is reported, even after the failed write is retried.
        assertEquals(1, results.size());
    }

    private void awaitResult() throws Exception {
        // Polls until the handler has received its first message; later messages are not waited
        // for.
        SiteLogin.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }
}
