/*
 * Parses the XML carried by a generic action into a list of attribute maps, one for each
 * actionData start tag, in document order. doInBackground does the parsing and postExecute hands
 * the action and the list to the listener, if one is set. execute only calls run, so Task decides
 * the thread each step runs on.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.util.Log;
import android.util.Xml;

import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.os.Task;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the data of a generic action, the attributes of each actionData child of its XML (the
 * number a quiz gives each of its questions), and hands them to its listener on the main thread.
 */
public class QuizIdentifierTask extends Task<AveGenAction, List<Map<String, String>>> {

	private ActionDataListener<Map<String, String>> _listener;

	public QuizIdentifierTask(AveGenAction action) {
		super(action);
	}

	public void setActionDataListener(ActionDataListener<Map<String, String>> listener) {
		_listener = listener;
	}

	public void execute() {
		run();
	}

	@Override
	public List<Map<String, String>> doInBackground() {
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		// Without XML the result is an empty list rather than null, so postExecute never gets null
		// from this method.
		if (_data.getActionXml() == null) {
			return data;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(_data.getActionXml()));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "actionData".equals(parser.getName())) {
					Map<String, String> attributes = new HashMap<String, String>();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// If one tag repeats an attribute name, the last value wins, because the
						// map overwrites earlier entries.
						attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					data.add(attributes);
				}
			}
		} catch (Exception e) {
			// A parse error keeps the maps already read: the list comes back partly filled instead
			// of being dropped.
			Log.w("QuizIdentifierTask", "Unreadable action data " + _data.getActionXml(), e);
		}
		return data;
	}

	@Override
	public void postExecute(List<Map<String, String>> result) {
		if (_listener != null) {
			_listener.onActionData(_data, result);
		}
	}
}
