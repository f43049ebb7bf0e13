package base.common.core.plugin.main.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The starting point of a trek, with the trek's id and address; all of them are synced to
 * trek_pois.json.
 */
public class TrekPoi {
	public String id;
	public Address address;

	public static TrekPoi fromJson(JSONObject json) throws JSONException {
		TrekPoi poi = new TrekPoi();
		poi.id = json.getString("id");
		poi.address = Address.fromJson(json.getJSONObject("address"));
		return poi;
	}
}
