// Stand-in for the xAPI (TinCan) client library, under its shrunk names: ActivityDefinition.
package b.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What an activity is: its type, name and description, and for a question its kind, its right
 * answers and its components.
 */
public class b_2 {

	private final JSONObject _json = new JSONObject();

	public b_2() {
	}

	b_2(String name, String description) {
		a(language(name));
		b(language(description));
	}

	private static l language(String text) {
		l texts = new l();
		texts.a("und", text);
		return texts;
	}

	private void put(String key, Object value) {
		try {
			_json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	private void putComponents(String key, List<j> components) {
		JSONArray array = new JSONArray();
		try {
			for (j component : components) {
				array.put(component.toJSON());
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
		put(key, array);
	}

	public void a(String type) {
		put("type", type);
	}

	public void a(l name) {
		try {
			put("name", name.toJSON());
		} catch (JSONException e) {
			throw new IllegalArgumentException("name", e);
		}
	}

	public void b(l description) {
		try {
			put("description", description.toJSON());
		} catch (JSONException e) {
			throw new IllegalArgumentException("description", e);
		}
	}

	public void a(k interactionType) {
		put("interactionType", interactionType.toString());
	}

	public void a(ArrayList<String> correctResponsesPattern) {
		put("correctResponsesPattern", new JSONArray(correctResponsesPattern));
	}

	public void b(ArrayList<j> choices) {
		putComponents("choices", choices);
	}

	public void c(ArrayList<j> scale) {
		putComponents("scale", scale);
	}

	public void d(ArrayList<j> source) {
		putComponents("source", source);
	}

	public void e(ArrayList<j> target) {
		putComponents("target", target);
	}

	public void f(ArrayList<j> steps) {
		putComponents("steps", steps);
	}

	JSONObject toJSON() {
		return _json;
	}
}
