// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Activity.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object of a statement: an activity by its id, with its definition.
 */
public class a_2 {

	private String _id;
	private b_2 _definition;

	public a_2() {
	}

	public a_2(String id, String name, String description) {
		_id = id;
		_definition = new b_2(name, description);
	}

	public void a(String id) {
		_id = id;
	}

	public void a(b_2 definition) {
		_definition = definition;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("objectType", "Activity").put("id", _id)
				.putOpt("definition", _definition != null ? _definition.toJSON() : null);
	}
}
