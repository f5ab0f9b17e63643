package com.ralvavan.dp.reader.layoutelements;

import android.util.Log;

import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.os.Task;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the data of a generic action: the attributes of each actionData tag of its XML (as
 * &lt;actionData number="2"/&gt;), one map per tag, handed to the listener's data slot on the
 * main thread.
 */
public class QuizIdentifierTask extends Task<AveGenAction, List<Map<String, String>>> {

	private ActionDataListener<Map<String, String>> listener;

	public QuizIdentifierTask(AveGenAction action) {
		super(action);
	}

	public void setActionDataListener(ActionDataListener<Map<String, String>> listener) {
		this.listener = listener;
	}

	/** Reads the data on the calling thread; the listener gets it on the main thread. */
	public void execute() {
		run();
	}

	@Override
	public List<Map<String, String>> doInBackground() {
		final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		if (_data.getActionXml() == null) {
			return data;
		}
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(_data.getActionXml())), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("actionData")) {
						Map<String, String> values = new HashMap<String, String>();
						for (int i = 0; i < attributes.getLength(); i++) {
							values.put(attributes.getQName(i), attributes.getValue(i));
						}
						data.add(values);
					}
				}
			});
		} catch (Exception e) {
			Log.w("QuizIdentifierTask", "Cannot read the data of " + _data, e);
		}
		return data;
	}

	@Override
	public void postExecute(List<Map<String, String>> data) {
		if (listener != null) {
			listener.onActionData(_data, data);
		}
	}
}
