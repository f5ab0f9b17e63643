package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private static final long HOUR = 3600 * 1000L;

    private final ProxySelector _defaultProxySelector = ProxySelector.getDefault();

    @After
    public void restoreProxy() {
        ProxySelector.setDefault(_defaultProxySelector);
    }

    @Test
    public void tellsTheDeviceFactsAndKeepsOneDeviceId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
        assertEquals(DeviceUtils.DeviceType.PHONE, DeviceUtils.getDeviceType(context));
        assertTrue(DeviceUtils.isPhone(context));
        assertTrue(DeviceUtils.isInPortrait(context));
        assertEquals(320, DeviceUtils.getDensity(context));
        assertEquals(new Point(720, 1280), DeviceUtils.getDisplaySize(context));
        assertEquals(360, DeviceUtils.getSmallestScreenWithDP(context));

        RuntimeEnvironment.setQualifiers("w500dp-h800dp");
        assertEquals(DeviceUtils.DeviceType.TWENNER_TABLET, DeviceUtils.getDeviceType(context));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-land");
        assertEquals(DeviceUtils.DeviceType.TABLET, DeviceUtils.getDeviceType(context));
        assertEquals("Tablet", DeviceUtils.getDeviceType(context).toString());

        // the id is kept in a static once made: forget one made by an earlier test of this run
        java.lang.reflect.Field cachedId = DeviceUtils.class.getDeclaredField("universalDeviceID");
        cachedId.setAccessible(true);
        cachedId.set(null, null);
        String id = DeviceUtils.getOpenUDID(context);
        assertNotNull(id);
        assertEquals(id, DeviceUtils.getOpenUDID(context));
        assertEquals(id, context.getSharedPreferences("AFDeviceUtilsData", Context.MODE_PRIVATE).getString("deviceID", null));
    }

    @Test
    public void measuresTheClockDifferenceAndFallsBackToZero() throws Exception {
        // The clock host is reached through a proxy on this machine that answers one hour ahead.
        try (ServerSocket clock = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> answerWithDate(clock, new Date(System.currentTimeMillis() + HOUR)));
            answer.start();
            proxyTo(clock.getLocalPort());
            long difference = DeviceUtils.getNetworkDateDifferenceSync();
            answer.join(5000);
            assertTrue("difference " + difference, Math.abs(difference - HOUR) < 5000);
        }

        // Nothing listens on that port any more: the clock host can't be reached.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        proxyTo(closedPort);
        assertEquals(0L, (long) DeviceUtils.getNetworkDateDifferenceSync());
    }

    private static void proxyTo(int port) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static void answerWithDate(ServerSocket server, Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            int last = 0;
            int matched = 0;
            // read the request up to its empty line
            while (matched < 4 && (last = in.read()) != -1) {
                matched = (last == '\r' || last == '\n') ? matched + 1 : 0;
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nDate: " + format.format(date) + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
