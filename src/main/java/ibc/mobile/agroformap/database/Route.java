/*
 * Declares the route table's column names in RouteColumns, with _ID inherited from BaseColumns;
 * IbcProvider uses RouteColumns._ID for its route id filters.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class Route {

	private Route() {
	}

	public static final class RouteColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://ibc.mobile.agroformap.provider.Ibc/routes");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/routes";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/routes";

		/**
		 * Routes sort by start timestamp ascending, not by _id.
		 */
		public static final String DEFAULT_SORT_ORDER = "stamp_ini COLLATE NOCASE ASC";

		// Start timestamp
		public static final String STAMP_INI = "stamp_ini";

		// End timestamp
		public static final String STAMP_END = "stamp_end";
		
		public static final String SHOWING = "showing";
		
		public static final String NAME = "name"; 

	
	}
}
