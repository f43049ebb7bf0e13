package shared.core.map.geo;

/**
 * A point of a line on the map.
 */
public class Waypoint {
	public final LatLon location;

	public Waypoint(LatLon location) {
		this.location = location;
	}
}
