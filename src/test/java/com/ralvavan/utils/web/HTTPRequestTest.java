/*
 * Checks the blocking and the background HTTP request against a local echo server. The server
 * answers with the request method, a colon and the request body. It uses status 202 instead of 200
 * whenever the URL has a query, so a test can get an answer that does not count as success. Other
 * failures are made with a port that nothing listens on and with a URL that has no protocol.
 */
package com.ralvavan.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestTest {

    private HttpServer _server;
    private String _url;

    @Before
    public void startServer() throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/echo", exchange -> {
            byte[] body;
            // Reading the whole body in try-with-resources closes the request stream before the
            // reply is sent.
            try (InputStream in = exchange.getRequestBody()) {
                body = (exchange.getRequestMethod() + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
            }
            int status = exchange.getRequestURI().getQuery() == null ? 200 : 202;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
        _url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        _server.stop(0);
    }

    @Test
    public void postSendsItsArgumentsAndReadsTheAnswer() {
        HashMap<String, String> args = new HashMap<>();
        args.put("a", "1");
        HTTPRequest request = new HTTPRequest(_url, AsyncHTTPRequest.HTTPRequestMethodType.POST, args);
        request.connect();

        assertTrue(request.isSuccess());
        // The argument arrives as "&a=1": the pair a=1 is sent with a leading ampersand.
        assertEquals("POST:&a=1", request.getResponseResult());
        assertEquals(200, request.getHttpResponseCode());
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        HTTPRequest accepted = new HTTPRequest(_url + "?accepted", AsyncHTTPRequest.HTTPRequestMethodType.POST, null);
        accepted.connect();
        assertFalse(accepted.isSuccess());
        // A 202 still comes with a full answer but counts as a failure with the unknown error
        // code.
        assertEquals(HTTPRequest.ERROR_UNKNOW, accepted.getError());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed on leaving the block, so nothing listens on that port
            // afterwards.
            closedPort = socket.getLocalPort();
        }
        HTTPRequest refused = new HTTPRequest("http://127.0.0.1:" + closedPort + "/", AsyncHTTPRequest.HTTPRequestMethodType.GET, null);
        refused.connect();
        assertEquals(HTTPRequest.ERROR_CONNECTION, refused.getError());

        // Without a protocol, the text is not a URL.
        HTTPRequest malformed = new HTTPRequest("nowhere", AsyncHTTPRequest.HTTPRequestMethodType.GET, null);
        malformed.connect();
        assertEquals(HTTPRequest.ERROR_MALFORMED_URL, malformed.getError());
    }

    @Test
    public void asyncRequestReportsToItsListenerWithItsTag() throws Exception {
        // An AtomicReference lets the anonymous listener store the outcome through a final local.
        AtomicReference<Object> succeeded = new AtomicReference<>();
        AsyncHTTPRequest request = new AsyncHTTPRequest(_url, AsyncHTTPRequest.HTTPRequestMethodType.GET, null, "tag");
        request.setAsyncHTTPRequestListener(new AsyncHTTPRequest.AsyncHTTPRequestListener() {
            @Override
            public void onHTTPRequestSucceed(Object tag, HTTPRequest httpRequest) {
                succeeded.set(tag + "=" + httpRequest.getResponseResult());
            }

            @Override
            public void onHTTPRequestFailed(Object tag, HTTPRequest httpRequest) {
                succeeded.set("failed");
            }
        });

        // get waits for the background work, and idling the main looper then delivers the listener
        // call.
        request.execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        // A GET with no arguments sends an empty body, so the echo is "GET:", with the tag in
        // front.
        assertEquals("tag=GET:", succeeded.get());
    }
}
