package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the content URI, MIME types and column names for the aisraw table; the private constructor
 * prevents instances.
 */
public class AisRaw {

	private AisRaw() {
    }

	/**
	 * AisRaw columns
	 *
	 */
	public static final class AisRawColumns implements BaseColumns {

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.agroformap.provider.Ibc/aisraws");

        /**
         * The mime type of {@link #CONTENT_URI} providing a directory of messages.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/aisraws";

        /**
         * The mime type of a {@link #CONTENT_URI} sub-directory of a single message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/aisraws";

        /**
		 * The default sort order for this table.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id COLLATE NOCASE ASC";

        /**
         * These must match the aisraw columns created in IbcDatabaseHelper; _id comes from
         * BaseColumns.
         */
        public static final String STAMP = "stamp";
        public static final String MESSAGE = "message";
		public static final String IP = "ip";
		public static final String PORT = "port";

	}


}
