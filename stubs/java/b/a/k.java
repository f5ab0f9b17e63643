// Stand-in for the xAPI (TinCan) client library, under its shrunk names: InteractionType.
package b.a;

/**
 * The kind of question an activity is.
 */
public enum k {
	CHOICE("choice"), FILL_IN("fill-in"), MATCHING("matching"), OTHER("other");

	private final String _text;

	k(String text) {
		_text = text;
	}

	@Override
	public String toString() {
		return _text;
	}
}
