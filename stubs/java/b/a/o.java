// Stand-in for the xAPI (TinCan) client library, under its shrunk names: Result.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a statement: the response given, success, completion, score and extensions.
 */
public class o {

	private String _response;
	private Boolean _success;
	private Boolean _completion;
	private p _score;
	private h _extensions;

	public void a(String response) {
		_response = response;
	}

	public void a(boolean success) {
		_success = success;
	}

	public void b(boolean completion) {
		_completion = completion;
	}

	public void a(p score) {
		_score = score;
	}

	public void a(h extensions) {
		_extensions = extensions;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().putOpt("response", _response).putOpt("success", _success).putOpt("completion", _completion)
				.putOpt("score", _score != null ? _score.toJSON() : null).putOpt("extensions", _extensions != null ? _extensions.toJSON() : null);
	}
}
