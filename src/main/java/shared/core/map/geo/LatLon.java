package shared.core.map.geo;

/**
 * A position in degrees (WGS84).
 */
public class LatLon {
	public final double latitude;
	public final double longitude;

	public LatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
