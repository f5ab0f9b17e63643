package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ralvavan.dp.kioskwidgets.R;

/**
 * The filters of the packet report: the choice of the columns, and of the exchanges by annotation
 * (any, annotated, not annotated: the positions PacketReportController reads).
 */
public class PacketFilterView extends LinearLayout {

	private final Button _columnButton;
	private final Spinner _annotatedSpinner;

	public PacketFilterView(Context context) {
		super(context);
		_columnButton = new Button(context);
		_columnButton.setId(R.id.monitoring_report_filter_columns);
		_columnButton.setText(R.string.af_monitoring_report_filter_columns);
		addView(_columnButton);
		_annotatedSpinner = new Spinner(context);
		_annotatedSpinner.setId(R.id.monitoring_report_filter_annoted);
		// PacketReportController reads the selected position, so the array must keep the order
		// any, annotated, not annotated.
		_annotatedSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				context.getResources().getStringArray(R.array.af_monitoring_report_filter_annotation)));
		addView(_annotatedSpinner);
	}

	public Button getColumnButton() {
		return _columnButton;
	}

	public Spinner getAnnotatedSpinner() {
		return _annotatedSpinner;
	}
}
