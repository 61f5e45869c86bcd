/*
 * Names the photo table's columns in PhotoColumns, which inherits _ID from BaseColumns;
 * IbcProvider uses PhotoColumns._ID to build photo id filters.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class Photo {

	private Photo() {
	}

	public static final class PhotoColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://ibc.mobile.agroformap.provider.Ibc/photos");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/photos";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/photos";

		/**
		 * Orders rows by _id; the NOCASE collation affects only text values, so numeric ids still
		 * sort numerically.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id COLLATE NOCASE ASC";

		public static final String POI_ID = "poi_id"; // POI identifier

		public static final String FILENAME = "filename";

		public static final String COMMENT = "comment";

		public static final String LONGITUDE = "longitude";

		public static final String LATITUDE = "latitude";

	}
}
