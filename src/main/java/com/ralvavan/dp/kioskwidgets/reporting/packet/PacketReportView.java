/*
 * Builds the packet report screen by inflating its layout into this LinearLayout. It then places
 * three child views, for the filters, the packet list and the packet detail, into containers taken
 * from that layout. It also holds the column labels that the controller hands to the column choice
 * dialog. When the detail changes, it shows or hides the detail container.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.debug.MonitoredReportDetailView;
import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;
import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;

import java.util.LinkedHashMap;

public class PacketReportView extends LinearLayout {

	/**
	 * The map iterates in insertion order, ID, DATE, URL, DATA, SOURCE, CODE, TARGET, RESPONSE,
	 * which differs from the enum's declaration order.
	 */
	public final LinkedHashMap<PacketHeader, String> _headerToLabel = new LinkedHashMap<PacketHeader, String>();

	LinearLayout _detailContainer = null;
	LinearLayout _filterContainer = null;
	LinearLayout _mainContainer = null;

	PacketMainView _mainView = null;
	PacketFilterView _filterView = null;
	MonitoredReportDetailView _detailView = null;

	public PacketReportView(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the layout's views become children of this view;
		// init has to run afterwards because it finds the containers with findViewById.
		layoutInflater.inflate(R.layout.afdpkw_monitoring_report_layout, this, true);

		init();
	}

	private void init() {
		Resources resources = getResources();
		_headerToLabel.put(PacketHeader.ID, resources.getString(R.string.af_monitoring_report_packet_model_header_label_id));
		_headerToLabel.put(PacketHeader.DATE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_date));
		_headerToLabel.put(PacketHeader.URL, resources.getString(R.string.af_monitoring_report_packet_model_header_label_url));
		_headerToLabel.put(PacketHeader.DATA, resources.getString(R.string.af_monitoring_report_packet_model_header_label_data));
		_headerToLabel.put(PacketHeader.SOURCE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_source));
		_headerToLabel.put(PacketHeader.CODE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_code));
		_headerToLabel.put(PacketHeader.TARGET, resources.getString(R.string.af_monitoring_report_packet_model_header_label_target));
		_headerToLabel.put(PacketHeader.RESPONSE, resources.getString(R.string.af_monitoring_report_packet_model_header_label_response));

		_filterContainer = (LinearLayout) findViewById(R.id.monitoring_report_filter_container);
		_filterView = new PacketFilterView(getContext());
		_filterContainer.addView(_filterView);

		_mainContainer = (LinearLayout) findViewById(R.id.monitoring_report_main_container);
		_mainView = new PacketMainView(getContext());
		_mainContainer.addView(_mainView);

		_detailView = new MonitoredReportDetailView(getContext());
		_detailContainer = (LinearLayout) findViewById(R.id.monitoring_report_detail_container_bibu);
		_detailContainer.addView(_detailView);
	}

	public PacketMainView getMainView() {
		return _mainView;
	}

	public PacketFilterView getFilterView() {
		return _filterView;
	}

	public MonitoredReportDetailView getDetailView() {
		return _detailView;
	}

	public LinkedHashMap<PacketHeader, String> getHeaderTolabel() {
		return _headerToLabel;
	}

	public void showDetail(Monitored monitored) {
		if (monitored == null) {
			// Only VISIBLE and GONE are switched; a container set to INVISIBLE elsewhere keeps
			// that state in both branches.
			if (_detailContainer.getVisibility() == View.VISIBLE) {
				_detailContainer.setVisibility(View.GONE);
			}
		}
		else {
			// The detail view receives the new packet before its container is made visible.
			_detailView.update(monitored);
			if (_detailContainer.getVisibility() == View.GONE) {
				_detailContainer.setVisibility(View.VISIBLE);
			}
		}
	}
}
