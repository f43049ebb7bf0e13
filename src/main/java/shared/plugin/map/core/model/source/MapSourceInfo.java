package shared.plugin.map.core.model.source;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The definition of a map source (base or overlay), as JSON: the keys are the columns of the
 * plug-in's map-source tables, the id under "id".
 */
public class MapSourceInfo {
	public long id;
	public String name;
	public String urlTemplate;
	public int minZoom;
	public int maxZoom;
	public String attribution;

	public static MapSourceInfo fromJson(JSONObject json) throws JSONException {
		MapSourceInfo source = new MapSourceInfo();
		source.id = json.optLong("id");
		source.name = json.optString("name");
		source.urlTemplate = json.getString("url_template");
		source.minZoom = json.optInt("min_zoom");
		source.maxZoom = json.optInt("max_zoom");
		source.attribution = json.optString("attribution");
		return source;
	}
}
