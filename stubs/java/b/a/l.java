// Stand-in for the xAPI (TinCan) client library, under its shrunk names: LanguageMap.
package b.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text in one or more languages, by language tag.
 */
public class l {

	private final Map<String, String> _texts = new LinkedHashMap<String, String>();

	public void a(String languageTag, String text) {
		_texts.put(languageTag, text);
	}

	JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> text : _texts.entrySet()) {
			json.put(text.getKey(), text.getValue());
		}
		return json;
	}
}
