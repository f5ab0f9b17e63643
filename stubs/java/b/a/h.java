// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Extensions.
package b.a;

import b.a.d.c;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values of a result or context beyond the xAPI's own, by IRI.
 */
public class h {

	private final JSONObject _json;

	public h(c json) throws JSONException {
		_json = new JSONObject(json.toString());
	}

	JSONObject toJSON() {
		return _json;
	}
}
