package shared.core.map.overlay;

import java.util.ArrayList;

import shared.core.map.geo.Waypoint;

/**
 * A line of the map made of several fragments, in their order.
 */
public class MapMultiPolyline {
	public final ArrayList<ArrayList<Waypoint>> fragments = new ArrayList<>();
}
