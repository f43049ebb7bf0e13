package app.plugin.core.shared.common.data.model;

import org.json.JSONException;
import org.json.JSONObject;

import base.common.core.plugin.main.data.model.Trek;

/**
 * A point of interest of the user's IGN Rando space, as synced to pois/&lt;id&gt;/poi.json.
 */
public class Poi {
	public String id;
	public String name;
	public PoiAddress address;
	public Double altitude;
	public String description;

	public static Poi fromJson(JSONObject json) throws JSONException {
		Poi poi = new Poi();
		poi.id = json.getString("id");
		poi.name = Trek.optString(json, "name");
		poi.address = PoiAddress.fromJson(json.optJSONObject("address"));
		poi.altitude = Trek.optDouble(json, "altitude");
		poi.description = Trek.optString(json, "description");
		return poi;
	}
}
