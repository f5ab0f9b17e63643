// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Statement.
package b.a;

import b.a.d.c;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An xAPI statement: who (actor) did what (verb) to which activity (object), with what result, in
 * which context and when; built from its parts or read from its JSON.
 */
public class q {

	private final JSONObject _json;

	/** The statement of that JSON, whose verb must have an IRI for id. */
	public q(c json) throws JSONException, URISyntaxException {
		_json = new JSONObject(json.toString());
		new URI(_json.getJSONObject("verb").getString("id"));
	}

	public q(c_2 actor, v verb, a_2 object, o result, f context) throws JSONException {
		_json = new JSONObject().put("actor", actor.toJSON()).put("verb", verb.toJSON()).put("object", object.toJSON())
				.putOpt("result", result != null ? result.toJSON() : null).putOpt("context", context != null ? context.toJSON() : null);
	}

	private void put(String key, Object value) {
		try {
			_json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	public void b(u version) {
		put("version", version.toString());
	}

	public void b(DateTime timestamp) {
		put("timestamp", timestamp.toString());
	}

	public void a(DateTime stored) {
		put("stored", stored.toString());
	}

	/** The statement's JSON in that version of the xAPI, indented if asked. */
	public String a(u version, boolean pretty) throws JSONException {
		JSONObject json = new JSONObject(_json.toString()).put("version", version.toString());
		return pretty ? json.toString(2) : json.toString();
	}
}
