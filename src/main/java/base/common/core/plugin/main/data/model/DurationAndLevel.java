package base.common.core.plugin.main.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How long a trek takes and how hard it is for one way of travelling (on foot, by bike...).
 */
public class DurationAndLevel {
	public String locomotion;
	/** in minutes; null when unknown */
	public Integer duration;
	public String level;

	public static DurationAndLevel fromJson(JSONObject json) throws JSONException {
		DurationAndLevel durationAndLevel = new DurationAndLevel();
		durationAndLevel.locomotion = Trek.optString(json, "locomotion");
		durationAndLevel.duration = json.isNull("duration") ? null : json.getInt("duration");
		durationAndLevel.level = Trek.optString(json, "level");
		return durationAndLevel;
	}
}
