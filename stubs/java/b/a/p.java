// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Score.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The score of a result: raw, minimum and maximum.
 */
public class p {

	private Double _raw;
	private Double _min;
	private Double _max;

	public void b(double raw) {
		_raw = raw;
	}

	public void c(double min) {
		_min = min;
	}

	public void d(double max) {
		_max = max;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().putOpt("raw", _raw).putOpt("min", _min).putOpt("max", _max);
	}
}
