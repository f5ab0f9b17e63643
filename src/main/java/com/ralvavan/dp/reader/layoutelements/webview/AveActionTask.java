package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.parser.AVEMagDocumentParser;
import com.ralvavan.utils.os.Task;

import java.util.List;

/**
 * Runs the actions that a web page sends as XML, in the document's action format: read on the
 * calling thread, run on the main thread by the reader as the web view's actions. A generic action
 * with no target, or the target "self", is aimed at the web view itself.
 */
public class AveActionTask extends Task<String, List<AveActionDescription>> {

	private LEWebView webView;

	public AveActionTask(String xml) {
		super(xml);
	}

	/**
	 * Must be called before execute: both steps use the web view.
	 */
	public void attachTo(LEWebView webView) {
		this.webView = webView;
	}

	public void execute() {
		run();
	}

	@Override
	public List<AveActionDescription> doInBackground() {
		return AVEMagDocumentParser.parseActions(webView.getContext(), _data);
	}

	@Override
	public void postExecute(List<AveActionDescription> actions) {
		for (AveActionDescription action : actions) {
			// Only generic actions are retargeted; others keep their own target.
			if (action instanceof AveGenAction && (action.getContentID() == null || "self".equals(action.getContentID()))) {
				action.setContentId(webView.getLayoutElementDescription().getID());
			}
		}
		webView.performOnAveActions(actions);
	}
}
