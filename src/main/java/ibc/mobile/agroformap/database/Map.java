/*
 * Provides the map table's column names and URI/MIME strings as constants in MapColumns, which
 * also inherits _ID and _COUNT from BaseColumns. The private constructor leaves the outer class as
 * a plain namespace.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class Map {

	private Map() {
	}

	public static final class MapColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://ibc.mobile.agroformap.provider.Ibc/maps");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/maps";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/maps";

		/**
		 * Sorts by _id ascending; NOCASE changes only how text values compare.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id COLLATE NOCASE ASC";

		public static final String DOWNLOAD_ID = "download_id"; // Identifier for
																// long
																// operation
		public static final String STAMP = "stamp"; // Timestamp

		public static final String NAME = "name"; // Map name

		public static final String SIZE = "size"; // Raw file size

		public static final String DOWNLOADED = "downloaded"; // Download yes
																// or not

		public static final String SHOWING = "showing"; 
	}
}
