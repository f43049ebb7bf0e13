package shared.core.kml;

import java.util.ArrayList;

import shared.core.map.geo.LatLon;
import shared.core.map.geo.Waypoint;

/**
 * The placemarks of a KML file (or of the KML inside a KMZ archive when zipped), as KmlParser
 * reads them.
 */
public class KmlDocument {
	/** A Placemark: a Point, a LineString, or a MultiGeometry of LineStrings. */
	public static class Placemark {
		public String name;
		public String description;
		public LatLon point;
		public final ArrayList<ArrayList<Waypoint>> lines = new ArrayList<>();
		public boolean multiGeometry;
	}

	public final boolean zipped;
	public final ArrayList<Placemark> placemarks = new ArrayList<>();

	public KmlDocument(boolean zipped) {
		this.zipped = zipped;
	}
}
