// Stand-in for the xAPI (TinCan) client library, under its shrunk names: StringOfJSON, a JSON text.
package b.a.d;

/**
 * A JSON text, as read from a file or written by hand.
 */
public class c {

	private final String _json;

	public c(String json) {
		_json = json;
	}

	@Override
	public String toString() {
		return _json;
	}
}
