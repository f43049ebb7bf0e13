/*
 * Reads a trek address from JSON. The city name comes from a nested "city" object, and the region
 * is null when absent. The json argument must not be null.
 */
package base.common.core.plugin.main.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address of a trek: its city and region.
 */
public class Address {
	public static class City {
		public String name;
	}

	public City city = new City();
	public String region;

	public static Address fromJson(JSONObject json) throws JSONException {
		Address address = new Address();
		JSONObject city = json.optJSONObject("city");
		// optJSONObject gives null when "city" is missing or is not an object, which leaves the
		// name null.
		address.city.name = city == null ? null : Trek.optString(city, "name");
		address.region = Trek.optString(json, "region");
		return address;
	}
}
