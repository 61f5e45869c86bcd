/*
 * Declares the routepoint table's column names in RoutePointColumns, with _ID inherited from
 * BaseColumns. IbcProvider uses RoutePointColumns._ID for routepoint id filters, and ROUTE_ID ties
 * each point to a row of the route table through that row's _id.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class RoutePoint {

	private RoutePoint() {
	}

	public static final class RoutePointColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://ibc.mobile.agroformap.provider.Ibc/routepoints");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routepoints";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routepoints";

		/**
		 * Orders points by _id ascending; NOCASE affects only text comparison.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id COLLATE NOCASE ASC";
		
		/**
		 * The _id of the route that the point belongs to.
		 */
		public static final String ROUTE_ID = "route_id";

		/**
		 * SPAN_LENGTH, the two bearings and DISTANCE_NEXT are plain column names; nothing in this
		 * class computes their values.
		 */
		public static final String SPAN_LENGTH = "span_length";

		public static final String BEARING_PREV = "bearing_prev";

		public static final String BEARING_NEXT = "bearing_next";

		public static final String DISTANCE_NEXT = "distance_next";

		public static final String NAME = "name";

		// location
		public static final String LONGITUDE = "longitude";

		// location
		public static final String LATITUDE = "latitude";
	}
}
