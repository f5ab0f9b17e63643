/*
 * Runs the download task against a local HTTP server that serves 100 KiB of known bytes. It checks
 * the written file, the order of progress reports and the completion and exception listeners.
 * Failures are provoked through Robolectric's connectivity shadow, which sets the network the task
 * sees as active, and by asking for a path the server does not serve. Each run blocks on get for
 * the task's result, then drains the main looper so that listener calls posted there have run.
 */
package com.ralvavan.utils.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.exceptions.NoMatchingNetworkException;
import com.ralvavan.exceptions.NoNetworkException;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.utils.net.ConnectionType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadUrlTaskTest {

    private static final byte[] CONTENT = new byte[100 * 1024];

    private HttpServer _server;
    private String _baseUrl;
    private Context _context;
    private File _dest;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < CONTENT.length; i++) {
            // The bytes cycle through all 256 values, so a shifted or repeated chunk changes the
            // file.
            CONTENT[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; the backlog of 0 keeps the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path gets the server's 404.
        _server.createContext("/issue.zave", exchange -> {
            exchange.sendResponseHeaders(200, CONTENT.length);
            exchange.getResponseBody().write(CONTENT);
            exchange.close();
        });
        _server.start();
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
        _context = RuntimeEnvironment.getApplication();
        _dest = new File(_context.getCacheDir(), "download/issue.zave");
    }

    @After
    public void stopServer() {
        _server.stop(0);
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        DownloadUrlTask task = new DownloadUrlTask(_context, _baseUrl + "/issue.zave", _dest.getPath());
        List<Integer> progress = new ArrayList<>();
        List<String[]> results = new ArrayList<>();
        // The listeners stay in locals until the end of the method, so they are reachable for the
        // whole run.
        GenericEvent<SimpleProgress> progressListener = (sender, args) -> progress.add(args.getValue1().getProgress());
        GenericEvent<String[]> completeListener = (sender, args) -> results.add(args.getValue1());
        task.addWeakProgressListener(progressListener);
        task.addWeakCompleteListener(completeListener);

        task.execute();
        // get blocks until the background work ends and gives the paths written, here just the
        // one.
        assertArrayEquals(new String[]{_dest.getPath()}, task.get());
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(CONTENT, Files.readAllBytes(_dest.toPath()));
        assertEquals(0, (int) progress.get(0));
        // At least one report between 0 and 100 shows that progress came in steps, not only at the
        // ends.
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(_dest.getPath(), results.get(0)[0]);
    }

    @Test
    public void refusesWithoutAnAllowedNetworkAndReportsHttpErrors() throws Exception {
        // On a mobile network only, a Wi-Fi-only download may not start.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Only a connected mobile network remains, and it is the active one.
        connectivity.addNetwork(ShadowNetwork.newInstance(1), mobile);
        connectivity.setActiveNetworkInfo(mobile);
        assertTrue(failureOf(new DownloadUrlTask(_context, _baseUrl + "/issue.zave", _dest.getPath(),
                EnumSet.of(ConnectionType.WIFI))) instanceof NoMatchingNetworkException);
        // The refused download leaves no file behind.
        assertFalse(_dest.exists());

        // The mobile network is still active and this task accepts it, so the request reaches the
        // server and gets its 404.
        Exception notFound = failureOf(new DownloadUrlTask(_context, _baseUrl + "/missing.zave", _dest.getPath()));
        assertTrue(notFound.getMessage().endsWith("HTTP Response Error : 404"));

        connectivity.clearAllNetworks();
        // With no network at all, the failure is NoNetworkException rather than the no-match one.
        assertTrue(failureOf(new DownloadUrlTask(_context, _baseUrl + "/issue.zave", _dest.getPath())) instanceof NoNetworkException);
    }

    /**
     * Runs the task and returns what it failed with, checking that its exception listener got it too.
     */
    private Exception failureOf(DownloadUrlTask task) throws InterruptedException {
        List<Exception> reported = new ArrayList<>();
        GenericEvent<Exception> exceptionListener = (Object sender, EventArgs<Exception> args) -> reported.add(args.getValue1());
        task.addWeakExceptionListener(exceptionListener);
        task.execute();
        try {
            task.get();
            fail("the download should have failed");
            // This line is never reached, since fail throws, but the compiler needs a return on
            // this path.
            return null;
        } catch (ExecutionException e) {
            shadowOf(Looper.getMainLooper()).idle();
            // The exception listener gets the same exception that get rethrows, once the main
            // looper has run.
            assertEquals(e.getCause(), reported.get(0));
            return (Exception) e.getCause();
        }
    }
}
