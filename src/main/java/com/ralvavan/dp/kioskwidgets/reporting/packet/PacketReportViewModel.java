/*
 * Holds the packet report's state: the packet list, the row models built from it, the shown
 * columns, the annotation filter and the packet in the detail pane. Each setter stores its value
 * and then calls the single registered listener, which is how the controller learns to reload,
 * redraw or show the detail. On every setPackets the row models are rebuilt from the packets and
 * the current headers, into the same list object the controller's adapter was built over.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PacketReportViewModel {

	public enum PacketHeader {
		ID,
		URL,
		DATA,
		SOURCE,
		CODE,
		TARGET,
		RESPONSE,
		DATE
	}

	public enum AnnotationState {
		ANNOTATED,
		UNANNOTATED,
		ANY
	}

	// Attributes ===================================================

	private MonitoredPacket _detail = null;
	/**
	 * Starts as ANY, so a fresh model keeps every packet until the filter changes.
	 */
	private AnnotationState _annoted;
	private ArrayList<MonitoredPacket> _packets = new ArrayList<MonitoredPacket>();
	private LinkedList<PacketHeader> _headers = new LinkedList<PacketHeader>();
	private ArrayList<MonitoredPacketRowModel> _packetsRowModels;

	// Listener
	private PacketReportViewModelListener _packetReportViewModelListener;

	/**
	 * Default columns are ID, URL and DATA, and the empty row-model list is created here, so
	 * getPacketsRowModels returns a list from construction on.
	 */
	public PacketReportViewModel() {
		_headers.add(PacketHeader.ID);
		_headers.add(PacketHeader.URL);
		_headers.add(PacketHeader.DATA);
		_annoted = AnnotationState.ANY;

		// Default
		populatePacketsRowModels();
	}

	private void populatePacketsRowModels() {
		if (_packetsRowModels == null) {
			_packetsRowModels = new ArrayList<MonitoredPacketRowModel>();
		}
		else {
			_packetsRowModels.clear();
		}

		for (MonitoredPacket packet : _packets) {
			// Every row model receives the same _headers list object.
			_packetsRowModels.add(new MonitoredPacketRowModel(packet, _headers));
		}
	}

	/**
	 * Monitored request shown with details
	 */
	public MonitoredPacket getDetail() {
		return _detail;
	}

	public void setDetail(MonitoredPacket detail) {
		_detail = detail;

		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelMonitoredDetailChanged(this);
		}
	}

	/**
	 * Annotated, unannotated or both?
	 */
	public AnnotationState getAnnoted() {
		return _annoted;
	}

	public void setAnnoted(AnnotationState annoted) {
		_annoted = annoted;

		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelFilterChanged(this);
		}
	}

	public ArrayList<MonitoredPacket> getPackets() {
		return _packets;
	}

	/**
	 * setPackets and addPackets are both synchronized on this model, so the two exclude each
	 * other. Copying into the existing list keeps references from getPackets valid.
	 */
	public synchronized void setPackets(ArrayList<MonitoredPacket> packets) {
		_packets.clear();
		_packets.addAll(packets);

		populatePacketsRowModels();

		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelListChanged(this);
		}
	}

	public void addPackets(MonitoredPacket packet) {
		// Takes the same lock as setPackets, but neither rebuilds the row models nor notifies the
		// listener, so the shown rows do not change.
		synchronized (this) {
			_packets.add(packet);
		}
	}

	/**
	 * Which info will be shown in the main view
	 * 
	 * @param headers
	 */
	public void setHeaders(final LinkedList<PacketHeader> headers) {
		// Changes the list in place, so holders of the getHeaders list and the row models given
		// that list see the new columns; the row models themselves are not rebuilt here.
		_headers.clear();
		_headers.addAll(headers);

		if (_packetReportViewModelListener != null) {
			_packetReportViewModelListener.onPacketReportViewModelHeaderChanged(this);
		}
	}

	public LinkedList<PacketHeader> getHeaders() {
		return _headers;
	}

	public void addHeader(final PacketHeader packetHeader) {
		_headers.add(packetHeader);
	}

	public List<MonitoredPacketRowModel> getPacketsRowModels() {
		return _packetsRowModels;
	}
	
	// ==============================
	// Listener
	
	public void setPacketReportViewModelListener(PacketReportViewModelListener packetReportViewModelListener) {
		_packetReportViewModelListener = packetReportViewModelListener;
	}
}
