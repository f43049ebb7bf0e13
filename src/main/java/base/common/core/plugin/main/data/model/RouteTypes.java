package base.common.core.plugin.main.data.model;

import com.at.ewalk.plugin.ign.R;

/**
 * The route types of a trek (Trek.routeType): 1 a loop, 2 a return trip, 3 one way; 0 is unknown
 * and has neither name nor icon.
 */
public class RouteTypes {
	private static final int[] NAMES = {R.string.route_type_loop, R.string.route_type_return_trip, R.string.route_type_one_way};
	private static final int[] ICONS = {R.drawable.ic_route_type_loop, R.drawable.ic_route_type_return_trip, R.drawable.ic_route_type_one_way};

	/** The string resource of the route type's name. */
	public static int getName(int routeType) {
		return NAMES[routeType - 1];
	}

	/** The drawable resource of the route type's icon. */
	public static int getIcon(int routeType) {
		return ICONS[routeType - 1];
	}
}
