package com.ralvavan.dp.kioskwidgets.monitoring.packet;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionResponse;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.web.HTTPRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records the HTTP exchanges of the kiosk kit with the publishing server, for the packet report:
 * each as HTML, or all in a report file.
 */
public class RequestMonitor implements OnRequestSentListener {

	private static RequestMonitor sInstance;

	/**
	 * Copy-on-write lets the report and callers iterate while exchanges are added from other
	 * threads, each iteration seeing a snapshot. Nothing is ever removed.
	 */
	private final List<MonitoredPacket> _monitored = new CopyOnWriteArrayList<MonitoredPacket>();
	/**
	 * getAndIncrement gives unique, increasing ids even across threads: #1, #2, and so on.
	 */
	private final AtomicLong _nextRequestId = new AtomicLong(1);

	/**
	 * Records, from now on, the exchanges of the kiosk kit, once it is created.
	 */
	public static void initWhenKioskControllerIsReady(KioskKitController kioskKitController) {
		kioskKitController.setOnRequestSentListener(getInstance());
	}

	/**
	 * Synchronized so that two threads asking first cannot create two monitors.
	 */
	public static synchronized RequestMonitor getInstance() {
		if (sInstance == null) {
			sInstance = new RequestMonitor();
		}
		return sInstance;
	}

	@Override
	public void onRequestSent(HTTPRequest request, ConnectionResponse response, Map<String, Object> tagInfoMap, String pattern, String service) {
		// The pattern is kept as the packet's source and the service as its target.
		_monitored.add(new MonitoredPacket(_nextRequestId.getAndIncrement(), new Date(), request.getURL(), request.getRequestData(), pattern,
				request.getHttpResponseCode(), service, request.getResponseResult()));
	}

	public Collection<MonitoredPacket> getMonitored() {
		// The live list, not a copy: later exchanges appear in it.
		return _monitored;
	}

	public String toHTML(MonitoredPacket packet) {
		// String.valueOf turns null parts into "null" before they are HTML-encoded. The code is an
		// int and needs no encoding.
		return "<p><b>#" + packet.getRequestId() + "</b> " + packet.getDate() + "<br/>"
				+ "<b>URL:</b> " + TextUtils.htmlEncode(String.valueOf(packet.getUrl())) + "<br/>"
				+ "<b>Source:</b> " + TextUtils.htmlEncode(String.valueOf(packet.getSource()))
				+ " <b>Target:</b> " + TextUtils.htmlEncode(String.valueOf(packet.getTarget()))
				+ " <b>Code:</b> " + packet.getCode() + "<br/>"
				+ "<b>Data:</b> " + TextUtils.htmlEncode(String.valueOf(packet.getData())) + "<br/>"
				+ "<b>Response:</b> " + TextUtils.htmlEncode(String.valueOf(packet.getResponse())) + "</p>";
	}

	/**
	 * @return A file of every exchange recorded, as HTML, in the temporary folder; null when it
	 *         cannot be written.
	 */
	public File getReport() {
		StringBuilder html = new StringBuilder("<html><body>");
		for (MonitoredPacket packet : _monitored) {
			html.append(toHTML(packet));
		}
		html.append("</body></html>");
		// A fixed name, so each report overwrites the one before.
		File report = new File(System.getProperty("java.io.tmpdir"), "request-report.html");
		try {
			OutputStream output = new FileOutputStream(report);
			try {
				output.write(html.toString().getBytes(Charset.forName("UTF-8")));
			} finally {
				// Closed even when the write fails. Any IOException from opening, writing or
				// closing yields null.
				output.close();
			}
			return report;
		} catch (IOException e) {
			return null;
		}
	}
}
