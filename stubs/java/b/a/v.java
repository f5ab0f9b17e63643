// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Verb.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What was done: its id (an IRI) and its display text.
 */
public class v {

	private String _id;
	private l _display;

	public void a(String id) {
		_id = id;
	}

	public void a(l display) {
		_display = display;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("id", _id).putOpt("display", _display != null ? _display.toJSON() : null);
	}
}
