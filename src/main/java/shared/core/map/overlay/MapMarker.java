package shared.core.map.overlay;

import shared.core.map.geo.LatLon;

/**
 * A marker of the map: a titled position.
 */
public class MapMarker {
	public final String title;
	public final String description;
	public final LatLon position;

	public MapMarker(String title, String description, LatLon position) {
		this.title = title;
		this.description = description;
		this.position = position;
	}
}
