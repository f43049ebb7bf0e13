package shared.core.map;

import java.util.ArrayList;

import shared.core.kml.KmlDocument;
import shared.core.map.geo.Waypoint;
import shared.core.map.overlay.MapMarker;
import shared.core.map.overlay.MapMultiPolyline;
import shared.core.map.overlay.MapPolyline;

/**
 * Turns the placemarks of a KML document into map items: a Point gives a marker, a LineString a
 * polyline and a MultiGeometry's LineStrings the fragments of a multi-polyline.
 */
public class MapItemsBuilder {
	public static void fill(KmlDocument document, MapItems items) {
		for (KmlDocument.Placemark placemark : document.placemarks) {
			if (placemark.point != null) {
				items.markers.add(new MapMarker(placemark.name, placemark.description, placemark.point));
			}
			if (placemark.multiGeometry) {
				if (!placemark.lines.isEmpty()) {
					MapMultiPolyline multiPolyline = new MapMultiPolyline();
					multiPolyline.fragments.addAll(placemark.lines);
					items.multiPolylines.add(multiPolyline);
				}
			} else {
				for (ArrayList<Waypoint> line : placemark.lines) {
					items.polylines.add(new MapPolyline(line));
				}
			}
		}
	}
}
