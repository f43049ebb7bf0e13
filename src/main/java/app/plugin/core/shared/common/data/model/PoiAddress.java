package app.plugin.core.shared.common.data.model;

import org.json.JSONException;
import org.json.JSONObject;

import base.common.core.plugin.main.data.model.Trek;

/**
 * The address of a POI: its street and city, either of which may be unknown.
 */
public class PoiAddress {
	public static class Street {
		public String name;
	}

	public Street street = new Street();
	public String city;

	public static PoiAddress fromJson(JSONObject json) throws JSONException {
		PoiAddress address = new PoiAddress();
		if (json != null) {
			JSONObject street = json.optJSONObject("street");
			address.street.name = street == null ? null : Trek.optString(street, "name");
			address.city = Trek.optString(json, "city");
		}
		return address;
	}
}
