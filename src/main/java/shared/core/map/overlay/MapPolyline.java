/*
 * A single map line that holds the given waypoint list itself, not a copy.
 */
package shared.core.map.overlay;

import java.util.ArrayList;

import shared.core.map.geo.Waypoint;

/**
 * A line of the map.
 */
public class MapPolyline {
	public final ArrayList<Waypoint> points;

	public MapPolyline(ArrayList<Waypoint> points) {
		this.points = points;
	}
}
