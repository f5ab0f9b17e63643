/*
 * Checks that the request monitor records the kiosk kit's exchanges with the local server, and
 * that the packet report lists and shares them. The monitor is hooked to the controller before a
 * titles request, so that request is captured. The report controller then refreshes its view,
 * whose adapter rows wrap the monitored packets. Sending the whole report starts a chooser around
 * a send intent, and the file attached to it must contain the request URL.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketReportTest {

    @Test
    public void listsTheExchangesWithTheServerAndSharesTheReport() throws Exception {
        Connections.server();
        Connections.helper();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KioskKitController kioskKitController = KioskKitController.getInstance(activity);
        // Installed before requestAllTitles so the titles exchange is among the recorded packets.
        RequestMonitor.initWhenKioskControllerIsReady(kioskKitController);
        AtomicReference<Object> titles = new AtomicReference<>();
        kioskKitController.requestAllTitles((list, error) -> titles.set(list));
        await(titles);

        PacketReportView view = new PacketReportView(activity);
        PacketReportController controller = new PacketReportController(new PacketReportViewModel(), view, activity, activity);
        controller.refresh();
        // The test polls until the refresh has put at least one row in the adapter.
        await(() -> view.getMainView().getAdapter().getCount() > 0);

        MonitoredPacketRowModel row = (MonitoredPacketRowModel) view.getMainView().getAdapter().getItem(0);
        MonitoredPacket packet = row.getMonitoredPacket();
        assertEquals("http://127.0.0.1:18231/applicationController.php", packet.getUrl());
        assertEquals(200, packet.getCode());
        // A row's ID column shows the packet's request id as a string.
        assertEquals(String.valueOf(packet.getRequestId()), row.getValue(PacketReportViewModel.PacketHeader.ID));

        controller.sendWholeReport();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // sendWholeReport starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream URI's path is opened as a local file, so the report is expected to be written
        // to disk.
        File report = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("http://127.0.0.1:18231/applicationController.php"));
    }
}
