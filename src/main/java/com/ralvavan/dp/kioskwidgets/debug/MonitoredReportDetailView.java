/*
 * Builds the detail view in code, as a vertical layout with a row of three buttons above a text
 * view. The owner wires the button clicks through the getters. update casts the given Monitored to
 * a MonitoredPacket, shows its HTML from RequestMonitor, and sets the annotate label from the
 * packet's annotated state.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.content.Context;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;

/**
 * The detail of a recorded exchange, with its buttons: close, annotate and e-mail.
 */
public class MonitoredReportDetailView extends LinearLayout {

    private final Button _closeButton;
    private final Button _annotateButton;
    private final Button _emailButton;
    private final TextView _detailText;

    public MonitoredReportDetailView(Context context) {
        super(context);
        // The layout is vertical, so the button row added first sits above the detail text.
        setOrientation(VERTICAL);
        LinearLayout buttons = new LinearLayout(context);
        _closeButton = addButton(buttons, R.id.monitoring_report_detail_close, R.string.af_monitoring_report_detail_close);
        _annotateButton = addButton(buttons, R.id.monitoring_report_detail_annotate, R.string.af_monitoring_report_detail_annotate);
        _emailButton = addButton(buttons, R.id.monitoring_report_detail_email, R.string.af_monitoring_report_detail_email);
        addView(buttons);
        _detailText = new TextView(context);
        addView(_detailText);
    }

    /**
     * This gives the button a fixed resource id and label and appends it to the row. It returns
     * the button so the constructor can keep it in a final field.
     */
    private Button addButton(LinearLayout buttons, int id, int text) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        buttons.addView(button);
        return button;
    }

    public Button getCloseButton() {
        return _closeButton;
    }

    public Button getAnnotateButton() {
        return _annotateButton;
    }

    public Button getEmailButton() {
        return _emailButton;
    }

    /**
     * @param annotated Whether the exchange shown is annotated: the button then removes the
     *            annotation.
     */
    public void toggleAnnotationText(boolean annotated) {
        // update calls this, and a caller can call it again after a click to flip the label
        // without reloading the detail.
        _annotateButton.setText(annotated ? R.string.af_monitoring_report_detail_unannotate : R.string.af_monitoring_report_detail_annotate);
    }

    public void update(Monitored monitored) {
        // Any Monitored that is not a MonitoredPacket throws ClassCastException here.
        MonitoredPacket packet = (MonitoredPacket) monitored;
        // The text view shows the packet's HTML as styled text rather than raw markup.
        _detailText.setText(Html.fromHtml(RequestMonitor.getInstance().toHTML(packet)));
        toggleAnnotationText(packet.isAnnotated());
    }
}
