// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Agent.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The person a statement is about: a name and a mailbox ("mailto:...").
 */
public class c_2 {

	private String _name;
	private String _mbox;

	public void a(String name) {
		_name = name;
	}

	public void b(String mbox) {
		_mbox = mbox;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("objectType", "Agent").putOpt("name", _name).putOpt("mbox", _mbox);
	}
}
