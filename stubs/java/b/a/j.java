// Stand-in for the xAPI (TinCan) client library, under its shrunk names: InteractionComponent.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A choice, source, target, step or scale entry of a question: its id and its text.
 */
public class j {

	private String _id;
	private l _description;

	public void a(String id) {
		_id = id;
	}

	public void a(l description) {
		_description = description;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("id", _id).putOpt("description", _description != null ? _description.toJSON() : null);
	}
}
