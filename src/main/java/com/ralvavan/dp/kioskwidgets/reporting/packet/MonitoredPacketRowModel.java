package com.ralvavan.dp.kioskwidgets.reporting.packet;

import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;

import java.util.LinkedList;

/**
 * A row of the packet report: an exchange and the columns shown.
 */
public class MonitoredPacketRowModel {

	private final MonitoredPacket _monitoredPacket;
	private final LinkedList<PacketHeader> _headers;

	/**
	 * @param headers The columns shown, a list the view model changes in place.
	 */
	public MonitoredPacketRowModel(MonitoredPacket monitoredPacket, LinkedList<PacketHeader> headers) {
		_monitoredPacket = monitoredPacket;
		// Kept by reference, not copied: a column added or removed in the view model shows on the
		// row's next update.
		_headers = headers;
	}

	public MonitoredPacket getMonitoredPacket() {
		return _monitoredPacket;
	}

	public LinkedList<PacketHeader> getHeaders() {
		return _headers;
	}

	/**
	 * @return The text of the exchange in that column.
	 */
	public String getValue(PacketHeader header) {
		switch (header) {
			case ID:
				return String.valueOf(_monitoredPacket.getRequestId());
			case URL:
				return _monitoredPacket.getUrl();
			case DATA:
				return _monitoredPacket.getData();
			case SOURCE:
				return _monitoredPacket.getSource();
			case CODE:
				return String.valueOf(_monitoredPacket.getCode());
			case TARGET:
				return _monitoredPacket.getTarget();
			case RESPONSE:
				return _monitoredPacket.getResponse();
			// Any header without a case shows the date, and that includes a new PacketHeader until
			// it gets its own case.
			default:
				return String.valueOf(_monitoredPacket.getDate());
		}
	}
}
