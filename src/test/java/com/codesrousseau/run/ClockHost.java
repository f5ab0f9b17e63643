package com.codesrousseau.run;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The hosts outside this machine, as the app sees them in runs and tests: every request to one of
 * them (the clock host of the splash screen) is answered here with the date of this machine's
 * clock, moved by the offset given.
 */
public final class ClockHost {

    /**
     * Created on the first call only; its thread then serves it for the rest of the run.
     */
    private static ServerSocket sServer;
    /**
     * Volatile because it is written under the class lock but read by the serving thread without
     * it. A new offset applies from the next answer on.
     */
    private static volatile long sOffset;

    private ClockHost() {
    }

    /**
     * Sends the requests to outside hosts here from now on; each is answered with a date that far
     * ahead of this machine's (behind when negative).
     */
    public static synchronized void answerWithOffset(long offsetMillis) throws IOException {
        sOffset = offsetMillis;
        if (sServer == null) {
            // Port 0 lets the system pick a free port. Binding to loopback keeps it reachable from
            // this machine only.
            sServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(ClockHost::serve, "ClockHost");
            // A daemon thread, as serve never returns; it would otherwise keep the JVM alive after
            // the tests.
            thread.setDaemon(true);
            thread.start();
        }
        proxyTo(sServer.getLocalPort());
    }

    /** Sends the requests to outside hosts to that port of this machine from now on. */
    public static void proxyTo(int port) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Requests to this machine itself, or with no host, go direct, so the local
                // servers are never routed through this one.
                boolean local = uri.getHost() == null || uri.getHost().equals("127.0.0.1") || uri.getHost().equals("localhost");
                return Collections.singletonList(local ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static void serve() {
        // The HTTP date form: US locale for the English day and month names, and GMT whatever the
        // machine's zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        while (true) {
            try (Socket socket = sServer.accept()) {
                InputStream in = socket.getInputStream();
                // the request, up to its empty line
                for (int matched = 0, read; matched < 4 && (read = in.read()) != -1; ) {
                    // Counts CR and LF bytes in a row; four is the blank line ending the headers.
                    // A request body is never read, and end of stream also stops the loop.
                    matched = (read == '\r' || read == '\n') ? matched + 1 : 0;
                }
                String date = format.format(new Date(System.currentTimeMillis() + sOffset));
                // With no body and Connection: close, the client reads just these headers. The
                // socket is closed by the try after this one answer.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // the next request is answered
            }
        }
    }
}
