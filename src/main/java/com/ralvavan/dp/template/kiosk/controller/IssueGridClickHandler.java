/*
 * Passes taps on issue grid cells to a selection listener and shows an error dialog for kiosk
 * connection errors. The constructor fetches the shared KioskPagePosition and KioskSessionManager,
 * and the class answers both kiosk initialization and session state callbacks; refresh calls do
 * nothing here.
 */
package com.ralvavan.dp.template.kiosk.controller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.moodstocklibrary.R;
import com.ralvavan.utils.DialogUtils;

public class IssueGridClickHandler implements AdapterView.OnItemClickListener,
		OnKioskKitInitializedListener, KioskSessionManager.KioskStateListener {

	private Context context;

	private IssueSelectionListener listener;

	private KioskPagePosition storeManager;

	private KioskSessionManager kioskController;

	public enum ShelfMode {
		STORE,
		LIBRARY;
	}

	public IssueGridClickHandler(Context context) {
		this.context = context;
		storeManager = KioskPagePosition.getInstance(context);
		kioskController = KioskSessionManager.getInstance(context);
	}

	@Override
	public void onKioskKitInitialized(boolean succeed) {
		// Initialization is treated as a refresh whether it succeeded or not.
		onRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Expects each clicked view to be an IssueGridCellView; the issue is passed on only when a
		// listener is set.
		IssueKiosk issue = ((IssueGridCellView) view).getIssue();
		if (listener != null) {
			listener.onIssueSelected(issue);
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onConnectionError(ConnectionError error) {
		// No-issues, no-titles and no-connection errors stay silent; any other type opens an alert
		// dialog with the error message.
		if (error.getType() != ConnectionError.ConnectionErrorType.NoIssuesError
				&& error.getType() != ConnectionError.ConnectionErrorType.NoTitlesError
				&& error.getType() != ConnectionError.ConnectionErrorType.NoConnectionError) {
			DialogUtils.showSimpleDialog(context,
					android.R.drawable.ic_dialog_alert,
					context.getString(R.string.afdpreaderengine_dialog_title_error),
					error.getMessage(),
					null);
		}
	}

	public interface IssueSelectionListener {
		public void onIssueSelected(IssueKiosk issue);
	}
}
