/*
 * Checks DeviceUtils under Robolectric: the device type, orientation, density and sizes it reports
 * for set screen qualifiers; that its device id is made once, cached and saved to shared
 * preferences; and that its network clock difference follows the clock host and gives zero when
 * the host can't be reached. State outside each test, the static cached id and the JVM-wide
 * default ProxySelector, is reset by the tests so their order doesn't matter.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;

import com.codesrousseau.run.ClockHost;
import com.ralvavan.utils.crypto.MD5;

import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    /**
     * One hour in milliseconds, the unit of the clock difference.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * JUnit makes a new instance per test, so this holds the default selector as it was before
     * each test.
     */
    private final ProxySelector _defaultProxySelector = ProxySelector.getDefault();

    @After
    public void restoreProxy() {
        // The default selector is JVM-wide, so a change made by a test would reach every later
        // test.
        ProxySelector.setDefault(_defaultProxySelector);
    }

    @Test
    public void tellsTheDeviceFactsAndKeepsOneDeviceId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
        assertEquals(DeviceUtils.DeviceType.PHONE, DeviceUtils.getDeviceType(context));
        assertTrue(DeviceUtils.isPhone(context));
        assertTrue(DeviceUtils.isInPortrait(context));
        // xhdpi is 2 pixels per dp, so density 320 and 360x640 dp give 720x1280 pixels.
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
        // The field is static, so the target object is null.
        cachedId.set(null, null);
        String id = DeviceUtils.getOpenUDID(context);
        assertNotNull(id);
        // the wifi MAC of Android 6 and later is the same placeholder on every device: it makes no device id
        assertNotEquals(MD5.getHashString("02:00:00:00:00:00"), id);
        assertEquals(id, DeviceUtils.getOpenUDID(context));
        // The id is saved under this preference file and key, so it outlives the static cache.
        assertEquals(id, context.getSharedPreferences("AFDeviceUtilsData", Context.MODE_PRIVATE).getString("deviceID", null));
    }

    @Test
    public void measuresTheClockDifferenceAndFallsBackToZero() throws Exception {
        // The clock host is answered on this machine, one hour ahead.
        ClockHost.answerWithOffset(HOUR);
        long difference = DeviceUtils.getNetworkDateDifferenceSync();
        // Allows 5 seconds for the round trip and for timing between the host's reading and the
        // local clock.
        assertTrue("difference " + difference, Math.abs(difference - HOUR) < 5000);

        // Nothing listens on that port any more: the clock host can't be reached.
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket at the end of the block
        // leaves that port refusing connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ClockHost.proxyTo(closedPort);
        // The cast picks the assertEquals overload for two longs.
        assertEquals(0L, (long) DeviceUtils.getNetworkDateDifferenceSync());
    }
}
