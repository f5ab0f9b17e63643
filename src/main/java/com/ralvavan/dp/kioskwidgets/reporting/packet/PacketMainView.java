/*
 * Shows the packet report as a list whose first row is a non-selectable header of column names,
 * followed by one row per exchange from the adapter. refreshHeader rebuilds that header and makes
 * the rows rebind so they match it.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.LinkedList;

/**
 * The list of the packet report: a header row of the columns shown (the list's first row), then
 * a row for each exchange.
 */
public class PacketMainView extends LinearLayout {

	private final ListView _monitoredPacketsListView;
	private final LinearLayout _header;
	private AFGenAdapter<?> _adapter;

	public PacketMainView(Context context) {
		super(context);
		_monitoredPacketsListView = new ListView(context);
		_monitoredPacketsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_header = new LinearLayout(context);
		// Passing false makes the header unselectable. It takes list position 0, so list positions
		// are one more than adapter positions.
		_monitoredPacketsListView.addHeaderView(_header, null, false);
		addView(_monitoredPacketsListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(AFGenAdapter<?> adapter) {
		_adapter = adapter;
		_monitoredPacketsListView.setAdapter(adapter);
	}

	public AFGenAdapter<?> getAdapter() {
		return _adapter;
	}

	public void refreshHeader(LinkedList<PacketHeader> headers) {
		_header.removeAllViews();
		for (PacketHeader header : headers) {
			TextView cell = new TextView(getContext());
			cell.setText(header.name());
			_header.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Rows read the column list when they are bound, so telling the adapter makes them rebind
		// with the new columns; before setAdapter there are no rows to refresh.
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	public ListView getMonitoredPacketsListView() {
		return _monitoredPacketsListView;
	}
}
