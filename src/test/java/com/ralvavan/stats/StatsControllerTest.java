/*
 * Tests StatsController against the publishing server reached through Connections, a local
 * HttpServer for URL-based events, and the retry queue saved as "statistics.stat". Before each
 * test a session connects, and the controller singleton is released and created again, so every
 * test starts with a new instance. The server keeps all stats received so far, so tests note its
 * size first and read only the entries that come after it. Tests that take a service down restore
 * it in a finally block, so later tests see it up.
 */
package com.ralvavan.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.codesrousseau.server.PublishingServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * StatsController and its operations: the own server (the publishing-server stand-in), a URL-based
 * service and the retry queue.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsControllerTest {

    private Application _application;
    private PublishingServer _server;
    private StatsController _stats;
    private HttpServer _urlServer;
    /**
     * This flag is volatile because the server's handler thread reads it while the test thread
     * sets it.
     */
    private volatile boolean _urlServerDown;
    /**
     * A copy-on-write list lets the handler thread add entries while the test thread reads them.
     */
    private final List<String> _requested = new CopyOnWriteArrayList<>();

    @Before
    public void startWithASession() throws Exception {
        _application = RuntimeEnvironment.getApplication();
        _server = Connections.server();
        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        // The callback stores the connection result, and await blocks until it has been set.
        Connections.helper().connect(connected::set);
        Connections.await(connected);
        // Releasing first discards any instance left by an earlier test.
        StatsController.releaseInstance();
        _stats = StatsController.getInstance(_application);
    }

    @After
    public void stopUrlServer() {
        // Only the tests that called urlServer() have one to stop.
        if (_urlServer != null) {
            _urlServer.stop(0);
        }
    }

    /** A server that keeps the path and query of each request it answers, or answers 503 while down. */
    private String urlServer() throws Exception {
        // Port 0 picks a free port, and the returned base URL reads back the one actually bound.
        _urlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _urlServer.createContext("/", exchange -> {
            // While down, a request is not recorded and gets 503 with no body, since -1 means no
            // response body.
            if (!_urlServerDown) {
                _requested.add(exchange.getRequestURI().toString());
            }
            exchange.sendResponseHeaders(_urlServerDown ? 503 : 200, -1);
            exchange.close();
        });
        _urlServer.start();
        return "http://127.0.0.1:" + _urlServer.getAddress().getPort();
    }

    private List<JsonObject> statsSince(int count) {
        List<JsonElement> stats = _server.getStats();
        // For example, with count 5 and 12 stats, this returns the last 7 as objects.
        return stats.subList(count, stats.size()).stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    private static String field(JsonObject stat, String name) {
        // This returns null for a missing field, which lets the link test compare an absent
        // pageId.
        return stat.has(name) ? stat.get(name).getAsString() : null;
    }

    /** @return The number of events in the saved queue. */
    private int saved() {
        // The file holds one serialized collection; a missing file counts as an empty queue, and
        // an unreadable one fails the test.
        File file = _application.getFileStreamPath("statistics.stat");
        if (!file.exists()) {
            return 0;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return ((Collection<?>) in.readObject()).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theOwnServerGetsTheEventsOfAnIssueWithTheirFields() {
        int before = _server.getStats().size();
        _stats.setApplicationName("Codes Rousseau");
        _stats.register("i101", 1);
        // events without an issue are not the own server's
        _stats.launchApp("com.codesrousseau.codesrousseau");
        _stats.pageViewed("store");
        _stats.loginUser("reader");
        _stats.logoutUser("reader");

        // Moving from p1 to p2 sends a single READ for p1, with a duration and a date, and the
        // following link carries the current page, p2.
        _stats.isAtPage("p1", "", "Cover");
        _stats.isAtPage("p2", "", "Contents");
        _stats.selectLink("http://example.com/road", "link");
        _stats.readIssue("i101", "Issue 101");
        _stats.downloadIssue("i101", "Issue 101");
        _stats.removeIssue("i101", "Issue 101");
        _stats.validateBuyOrder("i101", "order1", "sku101", "Google Play", "Issue 101", "4.99");
        _stats.cancelBuyOrder("i101", "order2");
        // The test waits until all seven events have arrived, since sending is asynchronous.
        Connections.await(() -> _server.getStats().size() >= before + 7);

        List<JsonObject> sent = statsSince(before);
        assertEquals(Arrays.asList("READ", "LINK", "KIOSKREADISSUE", "KIOSKDOWNLOADISSUE", "KIOSKREMOVEISSUE", "KIOSKBUYCOMPLETED", "KIOSKBUYCANCELED"),
                sent.stream().map(stat -> field(stat, "type")).collect(Collectors.toList()));
        for (JsonObject stat : sent) {
            assertEquals("i101", field(stat, "issueId"));
            assertEquals("Codes Rousseau", field(stat, "applicationName"));
            assertEquals("Android", field(stat, "os"));
        }
        JsonObject page = sent.get(0);
        assertEquals(Arrays.asList("p1", "Cover"), Arrays.asList(field(page, "pageId"), field(page, "title")));
        assertTrue(page.has("dur") && page.has("date"));
        assertEquals(Arrays.asList("p2", "http://example.com/road"), Arrays.asList(field(sent.get(1), "pageId"), field(sent.get(1), "link")));
        assertEquals("Issue 101", field(sent.get(2), "issueName"));
        JsonObject purchase = sent.get(5);
        assertEquals(Arrays.asList("order1", "sku101", "Google Play", "Issue 101", "4.99"), Arrays.asList(field(purchase, "transactionId"),
                field(purchase, "sku"), field(purchase, "storeName"), field(purchase, "itemName"), field(purchase, "price")));
        assertEquals("order2", field(sent.get(6), "transactionId"));
    }

    @Test
    public void aLinkSelectedBeforeAnyPageIsSentWithoutAPage() {
        int before = _server.getStats().size();
        _stats.register("i101", 1);
        _stats.selectLink("http://example.com/road", "link");
        Connections.await(() -> _server.getStats().size() >= before + 1);
        JsonObject link = statsSince(before).get(0);
        assertEquals(Arrays.asList("LINK", "http://example.com/road", null), Arrays.asList(field(link, "type"), field(link, "link"), field(link, "pageId")));
    }

    @Test
    public void aUrlBasedEventRequestsItsUrl() throws Exception {
        String url = urlServer();
        _stats.register("i101", 7);
        // The "&amp;" in the event's URL is requested as a plain "&", as the assertion shows.
        _stats.triggerAction(StatEventType.LINK, url + "/hit?page=p1&amp;issue=i101");
        Connections.await(() -> _requested.size() == 1);
        assertEquals("/hit?page=p1&issue=i101", _requested.get(0));
    }

    @Test
    public void aFailedSendIsSavedRestoredAtTheNextStartAndSent() throws Exception {
        int before = _server.getStats().size();
        String url = urlServer() + "/hit?page=p2&amp;issue=i101";
        _server.setDown(true);
        _urlServerDown = true;
        try {
            _stats.register("i101", 1);
            // With both services down, the own-server event and the URL event both fail, so two
            // events end up saved.
            _stats.register("i101", 7);
            _stats.triggerAction(StatEventType.LINK, url);
            Connections.await(() -> saved() == 2);

            // a start while both services are still down: the restored events fail again and are kept
            StatsController.releaseInstance();
            StatsController.getInstance(_application);
            Connections.await(() -> saved() == 2);
        } finally {
            _server.setDown(false);
            _urlServerDown = false;
        }

        // A start after both services are back sends the two saved events and deletes the queue
        // file.
        StatsController.releaseInstance();
        StatsController.getInstance(_application);
        Connections.await(() -> _requested.size() == 1 && _server.getStats().size() == before + 1);
        assertEquals("/hit?page=p2&issue=i101", _requested.get(0));
        JsonObject stat = statsSince(before).get(0);
        assertEquals(Arrays.asList("LINK", "i101"), Arrays.asList(field(stat, "type"), field(stat, "issueId")));
        assertFalse(_application.getFileStreamPath("statistics.stat").exists());
    }
}
