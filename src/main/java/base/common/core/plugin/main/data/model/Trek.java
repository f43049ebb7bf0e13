/*
 * Parses a trek's JSON into a Trek, mapping snake_case keys to fields; only "id" is required. The
 * optional scalars go through optString, optDouble and optBoolean. These give null for a missing
 * key or a JSON null, and let getString, getDouble and getBoolean throw JSONException on a value
 * they can't convert. Duration and level entries and steps are appended in array order to lists
 * that start empty, so a missing array leaves an empty list, not null.
 */
package base.common.core.plugin.main.data.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * A trek of the user's IGN Rando space, as synced to treks/&lt;id&gt;/trek.json. Unknown values are
 * null (a routeType of 0 is unknown).
 */
public class Trek {
	public String id;
	public String title;
	public String description;
	public Double distance;
	public int routeType;
	public Double minAltitude;
	public Double maxAltitude;
	public Double positiveHeightDifference;
	public Double negativeHeightDifference;
	public Boolean isAccessibleToDisabledPersons;
	public Boolean isAccessibleByPublicTransport;
	public Boolean isPaid;
	public Date expirationDate;
	public ArrayList<DurationAndLevel> durationsAndLevels = new ArrayList<>();
	public ArrayList<Step> steps = new ArrayList<>();

	public static Trek fromJson(JSONObject json) throws JSONException {
		Trek trek = new Trek();
		trek.id = json.getString("id");
		trek.title = optString(json, "title");
		trek.description = optString(json, "description");
		trek.distance = optDouble(json, "distance");
		// optInt gives 0 when the key is missing or not numeric. Callers must check for 0 before
		// calling RouteTypes.getName or getIcon, which index routeType - 1.
		trek.routeType = json.optInt("route_type", 0);
		trek.minAltitude = optDouble(json, "min_altitude");
		trek.maxAltitude = optDouble(json, "max_altitude");
		trek.positiveHeightDifference = optDouble(json, "positive_height_difference");
		trek.negativeHeightDifference = optDouble(json, "negative_height_difference");
		trek.isAccessibleToDisabledPersons = optBoolean(json, "accessible_to_disabled_persons");
		trek.isAccessibleByPublicTransport = optBoolean(json, "accessible_by_public_transport");
		trek.isPaid = optBoolean(json, "paid");
		// milliseconds since 1970
		trek.expirationDate = json.isNull("expiration_date") ? null : new Date(json.getLong("expiration_date"));
		JSONArray durations = json.optJSONArray("durations_and_levels");
		// An element that is not an object makes getJSONObject throw, and then the whole trek
		// fails to parse.
		for (int i = 0; durations != null && i < durations.length(); i++) {
			trek.durationsAndLevels.add(DurationAndLevel.fromJson(durations.getJSONObject(i)));
		}
		JSONArray steps = json.optJSONArray("steps");
		for (int i = 0; steps != null && i < steps.length(); i++) {
			trek.steps.add(Step.fromJson(steps.getJSONObject(i)));
		}
		return trek;
	}

	public static String optString(JSONObject json, String key) throws JSONException {
		// isNull is true both for a missing key and for an explicit JSON null, so both read as
		// null.
		return json.isNull(key) ? null : json.getString(key);
	}

	public static Double optDouble(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getDouble(key);
	}

	public static Boolean optBoolean(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getBoolean(key);
	}
}
