/*
 * Ties the packet report screen to its view model. User actions on the filter, list and detail
 * views become view-model changes, and the view model's listener callbacks come back here to
 * redraw the list, the header and the detail pane. Changing the annotation filter, or toggling a
 * packet's annotation, starts retrievePackets. That method filters RequestMonitor's monitored
 * packets on a worker thread and posts the result through SafeHandler into setPackets. The
 * activity is held weakly, and actions that need it do nothing once it is gone.
 */
package com.ralvavan.dp.kioskwidgets.reporting.packet;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.debug.ColumnChoiceDialog;
import com.ralvavan.dp.kioskwidgets.debug.ColumnChoiceProvider;
import com.ralvavan.dp.kioskwidgets.monitoring.Monitored;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.MonitoredPacket;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;
import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.AnnotationState;
import com.ralvavan.dp.kioskwidgets.reporting.packet.PacketReportViewModel.PacketHeader;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.FilterUtils;
import com.ralvavan.utils.FilterUtils.Filter;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.ShareServiceFactory;
import com.ralvavan.utils.share.ShareServiceFactory.ShareServiceEnum;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PacketReportController implements OnClickListener, AdapterView.OnItemClickListener, OnItemSelectedListener, ColumnChoiceProvider<PacketHeader>, PacketReportViewModelListener {

	Context _context;
	PacketReportView _packetReportView;
	PacketReportViewModel _packetReportViewModel;
	/**
	 * Held weakly so the controller does not keep the activity alive; the column dialog and both
	 * email actions check for null and skip when it has been collected.
	 */
	WeakReference<Activity> _activity;

	public PacketReportController(PacketReportViewModel packetReportViewModel, PacketReportView packetReportView, Context context, Activity current) {
		_packetReportViewModel = packetReportViewModel;
		_context = context;
		_packetReportView = packetReportView;
		_activity = new WeakReference<Activity>(current);

		// From here on every view-model setter calls back into this controller, including the
		// setDetail calls made by the click handlers below.
		_packetReportViewModel.setPacketReportViewModelListener(this);

		init();
	}

	protected void init() {

		// The adapter is given the view model's row-model list, which populatePacketsRowModels
		// refills in place instead of replacing, so onPacketReportViewModelListChanged only has to
		// call notifyDataSetChanged.
		AFGenAdapter<MonitoredPacketRowModel> adapter = new AFGenAdapter<MonitoredPacketRowModel>(_context, _packetReportViewModel.getPacketsRowModels(), MonitoredPacketRowView.class);
		_packetReportView.getMainView().setAdapter(adapter);
		_packetReportView.getMainView().refreshHeader(_packetReportViewModel.getHeaders());
		// listener
		_packetReportView.getMainView().getMonitoredPacketsListView().setOnItemClickListener(this);

		_packetReportView.getFilterView().getColumnButton().setOnClickListener(this);
		_packetReportView.getFilterView().getAnnotatedSpinner().setOnItemSelectedListener(this);

		_packetReportView.getDetailView().getCloseButton().setOnClickListener(this);
		_packetReportView.getDetailView().getAnnotateButton().setOnClickListener(this);
		_packetReportView.getDetailView().getEmailButton().setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Buttons are told apart by resource id, so the four buttons need distinct ids; a click
		// from any other view does nothing.
		if (view.getId() == _packetReportView.getFilterView().getColumnButton().getId()) {
			Activity current = _activity.get();
			if (current != null) {
				ColumnChoiceDialog<PacketHeader> dialog = new ColumnChoiceDialog<PacketHeader>(current, _packetReportView.getHeaderTolabel());
				// The dialog gets this controller as its ColumnChoiceProvider, whose
				// onMultipleChoiceResult stores the chosen columns as the model's headers.
				dialog.showDialog(this, null);
			}
		}
		else if (view.getId() == _packetReportView.getDetailView().getCloseButton().getId()) {
			// Clearing the detail hides the detail pane and removes the row highlight through
			// onPacketReportViewModelMonitoredDetailChanged.
			_packetReportViewModel.setDetail(null);
		}
		else if (view.getId() == _packetReportView.getDetailView().getAnnotateButton().getId()) {
			if (_packetReportViewModel.getDetail() != null) {
				// Flips the flag on the packet object itself, then refresh re-runs the filter. For
				// example, with the filter on UNANNOTATED, a newly annotated packet drops out of
				// the list.
				_packetReportViewModel.getDetail().setAnnotated(!_packetReportViewModel.getDetail().isAnnotated());
				_packetReportView.getDetailView().toggleAnnotationText(_packetReportViewModel.getDetail().isAnnotated());
				refresh();
			}
		}
		else if (view.getId() == _packetReportView.getDetailView().getEmailButton().getId()) {
			if(_packetReportViewModel.getDetail() != null) {
				sendSingleMonitoredEmail(_packetReportViewModel.getDetail());
			}
		}
	}

	@Override
	public void onMultipleChoiceResult(final LinkedList<PacketHeader> choices) {
		_packetReportViewModel.setHeaders(choices);
	}

	@Override
	public List<PacketHeader> provideShownColumn() {
		return _packetReportViewModel.getHeaders();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Any failure to read a row model at the clicked position, such as a failed cast or a null
		// row, clears the detail instead of throwing.
		try {
			MonitoredPacketRowModel rowModel = (MonitoredPacketRowModel) adapter.getItemAtPosition(position);
			_packetReportViewModel.setDetail(rowModel.getMonitoredPacket());
		}
		catch (Exception e) {
			_packetReportViewModel.setDetail(null);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		if (adapter.getId() == R.id.monitoring_report_filter_annoted) {
			// The spinner's item id is narrowed to int and mapped by convertToAnnotationState;
			// setAnnoted then fires onPacketReportViewModelFilterChanged, which reloads the list.
			_packetReportViewModel.setAnnoted(convertToAnnotationState((int) id));
		}
	}

	// DO NOTHING
	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}

	@Override
	public void onPacketReportViewModelListChanged(PacketReportViewModel packetReportViewModel) {
		_packetReportView.getMainView().getAdapter().notifyDataSetChanged();
		// The checked row is cleared and then set again from the detail's request id, because
		// after a reload the detail packet may sit at another position or be filtered out, in
		// which case nothing stays highlighted.
		removeHighLight();

		if (_packetReportViewModel.getDetail() != null) {
			int detailRowPosition = detailRowPosition();
			if (detailRowPosition != -1) {
				highLightRow(detailRowPosition);
			}
		}
	}

	@Override
	public void onPacketReportViewModelMonitoredDetailChanged(PacketReportViewModel packetReportViewModel) {
		_packetReportView.showDetail(packetReportViewModel.getDetail());

		// Only a cleared detail touches the highlight here; a non-null detail leaves the checked
		// row as it is.
		if (packetReportViewModel.getDetail() == null) {
			removeHighLight();
		}
	}

	@Override
	public void onPacketReportViewModelHeaderChanged(PacketReportViewModel packetReportViewModel) {
		_packetReportView.getMainView().refreshHeader(packetReportViewModel.getHeaders());
	}

	@Override
	public void onPacketReportViewModelFilterChanged(PacketReportViewModel packetReportViewModel) {
		retrievePackets();
	}

	public void refresh() {
		retrievePackets();
	}

	public void retrievePackets() {
		// Filtering runs off the calling thread at one below normal priority, and setPackets is
		// called through SafeHandler rather than from the worker.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				final Filter<MonitoredPacket> annotationFilter = new Filter<MonitoredPacket>().addFilter(new Filter<MonitoredPacket>() {
					@Override
					public boolean apply(MonitoredPacket item) {
						// The annotation state is read from the model for each packet while
						// filtering, so a change made during a run affects the packets not yet
						// tested; ANY keeps every packet.
						return _packetReportViewModel.getAnnoted() == AnnotationState.ANY
								|| (_packetReportViewModel.getAnnoted() == AnnotationState.ANNOTATED && item.isAnnotated())
								|| (_packetReportViewModel.getAnnoted() == AnnotationState.UNANNOTATED && !item.isAnnotated());
					}
				});

				Filter<MonitoredPacket> singleFilter = new Filter<MonitoredPacket>().addFilter(annotationFilter).strategy(FilterUtils.FilterStrategy.ALL);
				// The filtered collection is copied into a new ArrayList, and setPackets then
				// copies it again into the model's own list.
				final ArrayList<MonitoredPacket> filtered = new ArrayList<MonitoredPacket>(CollectionsUtils.filter(RequestMonitor.getInstance().getMonitored(),
						singleFilter));
				SafeHandler.getInstance().post(new Runnable() {
					@Override
					public void run() {
						_packetReportViewModel.setPackets(filtered);
					}
				});
			}
		});
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}

	// ======================================
	// Row highlighting

	private void highLightRow(int position) {
		_packetReportView.getMainView().getMonitoredPacketsListView().setItemChecked(position, true);
	}

	/**
	 * Must be called with a non-null detail, as onPacketReportViewModelListChanged does. Finds the
	 * row models whose packet has the detail's request id and returns a position only when exactly
	 * one matches. That position is the row model's index plus one, so a match at index 2 checks
	 * list row 3; no match or several matches give -1.
	 */
	private int detailRowPosition() {

		List<MonitoredPacketRowModel> currentRowModel = new ArrayList<MonitoredPacketRowModel>(CollectionsUtils.filter(_packetReportViewModel.getPacketsRowModels(),
				new Filter<MonitoredPacketRowModel>() {
					@Override
					public boolean apply(MonitoredPacketRowModel rowModel) {
						return rowModel.getMonitoredPacket().getRequestId() == _packetReportViewModel.getDetail().getRequestId();
					}
				}));

		if (currentRowModel.size() == 1 && _packetReportViewModel.getPacketsRowModels().contains(currentRowModel.get(0))) {
			return _packetReportViewModel.getPacketsRowModels().indexOf(currentRowModel.get(0)) + 1;
		}

		return -1;

	}

	private void removeHighLight() {
		int currentCheckedRowPosition = _packetReportView.getMainView().getMonitoredPacketsListView().getCheckedItemPosition();
		// getCheckedItemPosition returns -1 when nothing is checked; position 0 is also left
		// alone, in line with the index-plus-one positions from detailRowPosition.
		if (currentCheckedRowPosition > 0) {
			_packetReportView.getMainView().getMonitoredPacketsListView().setItemChecked(currentCheckedRowPosition, false);
		}
	}

	// ======================================
	// Email

	private void sendSingleMonitoredEmail(final Monitored monitored) {
		Activity current = _activity.get();
		if (current != null) {
			String title = getSubject();

			DefaultShare share = new DefaultShare(current);
			share.addShareService(ShareServiceEnum.GMAIL);
			// The cast holds for the only caller, which passes getDetail, a MonitoredPacket;
			// RequestMonitor's HTML is turned into styled text for the message body.
			share.post(Html.fromHtml(RequestMonitor.getInstance().toHTML((MonitoredPacket)monitored)), title, null, null, null);
		}
	}

	public void sendWholeReport() {
		Activity current = _activity.get();
		if (current != null) {
			String title = getSubject();

			DefaultShare share = new DefaultShare(current);
			share.addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);

			File generatedReport = RequestMonitor.getInstance().getReport();
			Uri attached = null;
			// If RequestMonitor gives no report file, the message is still posted, just without an
			// attachment.
			if (generatedReport != null) {
				attached = Uri.fromFile(generatedReport);
			}

			share.post("Report is in the attachments", title, null, attached, null);
		}
	}

	/**
	 * Builds the mail subject from the app label resource. When labelRes is 0 or the package
	 * lookup fails, the name is empty and the subject is just "Reporting for : ".
	 */
	private String getSubject() {
		String applicationName = "";
		try {
			PackageManager packageManager = _context.getPackageManager();
			Resources resources = _context.getResources();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(_context.getPackageName(), 0);
			if (applicationInfo.labelRes != 0) {
				applicationName = resources.getString(applicationInfo.labelRes);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return "Reporting for : " + applicationName;
	}

	// ==============================
	// Annotation
	public AnnotationState convertToAnnotationState(int position) {
		// Spinner item 1 maps to ANNOTATED, 2 to UNANNOTATED, and 0 or any other value to ANY, so
		// this mapping has to follow the spinner's entry order.
		return position == 1 ? AnnotationState.ANNOTATED : position == 2 ? AnnotationState.UNANNOTATED : AnnotationState.ANY;
	}
}
