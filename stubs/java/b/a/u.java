// Stand-in for the xAPI (TinCan) client library, under its shrunk names: TCAPIVersion.
package b.a;

/**
 * The version of the xAPI a statement is written in and sent with.
 */
public enum u {
	V100("1.0.0");

	private final String _text;

	u(String text) {
		_text = text;
	}

	@Override
	public String toString() {
		return _text;
	}
}
