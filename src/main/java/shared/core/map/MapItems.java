/*
 * Holds, for one source file, the map items that MapItemsBuilder makes from its KML placemarks:
 * markers from Points, polylines from LineStrings and multi-polylines from MultiGeometries, in
 * lists filled in place.
 */
package shared.core.map;

import java.util.ArrayList;

import shared.core.map.overlay.MapMarker;
import shared.core.map.overlay.MapMultiPolyline;
import shared.core.map.overlay.MapPolyline;
import shared.core.map.source.UriFileSource;

/**
 * The markers and lines read from one source file.
 */
public class MapItems {
	public final UriFileSource source;
	public final ArrayList<MapMarker> markers = new ArrayList<>();
	public final ArrayList<MapPolyline> polylines = new ArrayList<>();
	public final ArrayList<MapMultiPolyline> multiPolylines = new ArrayList<>();

	public MapItems(UriFileSource source) {
		this.source = source;
	}
}
