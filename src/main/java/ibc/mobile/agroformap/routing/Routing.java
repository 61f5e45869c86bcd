/*
 * Shared constants that name the routing modes (none, route, single point), the direction of
 * travel along a route, and the NavToPoint string.
 */
package ibc.mobile.agroformap.routing;

public class Routing {
	public static final int TYPE_NO_ROUTING = -1;
	public static final int TYPE_ROUTE = 0;
	public static final int TYPE_POINT = 1;
	public static final int DIRECTION_ASC = 0;
	public static final int DIRECTION_DESC = 1;
	public static final String NAV_TO_POINT = "NavToPoint";
}
