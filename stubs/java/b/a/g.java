// Stand-in for the xAPI (TinCan) client library, under its shrunk names: ContextActivities.
package b.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The activities a statement's activity belongs to: its parents and its groupings.
 */
public class g {

	private List<a_2> _parent;
	private List<a_2> _grouping;

	public void a(List<a_2> parent) {
		_parent = parent;
	}

	public void b(List<a_2> grouping) {
		_grouping = grouping;
	}

	private static JSONArray toJSON(List<a_2> activities) throws JSONException {
		if (activities == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (a_2 activity : activities) {
			array.put(activity.toJSON());
		}
		return array;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().putOpt("parent", toJSON(_parent)).putOpt("grouping", toJSON(_grouping));
	}
}
