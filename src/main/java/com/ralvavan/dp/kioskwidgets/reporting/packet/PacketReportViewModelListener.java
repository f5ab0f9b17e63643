/*
 * Callbacks a PacketReportViewModel makes on its listener, one for each part that changed: the
 * list of exchanges, the exchange detailed, the columns, or the filter.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

/**
 * Told the changes of a PacketReportViewModel.
 */
public interface PacketReportViewModelListener {

	void onPacketReportViewModelListChanged(PacketReportViewModel packetReportViewModel);

	void onPacketReportViewModelMonitoredDetailChanged(PacketReportViewModel packetReportViewModel);

	void onPacketReportViewModelHeaderChanged(PacketReportViewModel packetReportViewModel);

	void onPacketReportViewModelFilterChanged(PacketReportViewModel packetReportViewModel);
}
