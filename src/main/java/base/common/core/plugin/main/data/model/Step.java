package base.common.core.plugin.main.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A numbered step of a trek; its photo, when it has one, is treks/&lt;trek id&gt;/steps/&lt;id&gt;.jpg.
 */
public class Step {
	public String id;
	public String title;
	public String description;

	public static Step fromJson(JSONObject json) throws JSONException {
		Step step = new Step();
		step.id = json.getString("id");
		step.title = Trek.optString(json, "title");
		step.description = Trek.optString(json, "description");
		return step;
	}
}
