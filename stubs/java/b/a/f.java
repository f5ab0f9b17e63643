// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Context.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a statement happened: its context activities and platform.
 */
public class f {

	private g _contextActivities;
	private String _platform;

	public void a(g contextActivities) {
		_contextActivities = contextActivities;
	}

	public void b(String platform) {
		_platform = platform;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().putOpt("contextActivities", _contextActivities != null ? _contextActivities.toJSON() : null)
				.putOpt("platform", _platform);
	}
}
