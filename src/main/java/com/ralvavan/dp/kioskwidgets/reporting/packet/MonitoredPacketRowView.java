/*
 * Renders one exchange of the packet report as a row with one single-line text cell for each
 * column currently shown, in the order of the header list.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;
import com.ralvavan.utils.adapter.AFIGenItem;

/**
 * A row of the packet report: one cell of text for each column shown.
 */
public class MonitoredPacketRowView extends LinearLayout implements AFIGenItem<MonitoredPacketRowModel> {

	public MonitoredPacketRowView(Context context) {
		super(context);
	}

	@Override
	public void updateModel(MonitoredPacketRowModel model) {
		// A recycled row may have been built for another set of columns, so its cells are rebuilt.
		// Zero width with weight 1 gives every column an equal share of the row.
		removeAllViews();
		for (PacketHeader header : model.getHeaders()) {
			TextView cell = new TextView(getContext());
			cell.setSingleLine(true);
			cell.setText(model.getValue(header));
			addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
