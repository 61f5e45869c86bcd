/*
 * Defines the content URI, MIME types, default sort order and column names for track point rows in
 * the app's content provider.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class TrackPoint {

    private TrackPoint() {
    }

    public static final class TrackPointColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.agroformap.provider.Ibc/trackpoints");

        /**
         * The dir type describes a query over many rows and the item type describes a single row,
         * following Android's cursor MIME convention.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/trackpoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/trackpoints";
        public static final String DEFAULT_SORT_ORDER = "stamp COLLATE NOCASE ASC";

        /**
         * TRACK_ID is the column a track point uses to refer to a track.
         */
        public static final String TRACK_ID = "track_id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String SPEED = "speed";
        public static final String STAMP = "stamp";
        public static final String SPAN_LENGTH = "span_length";
    }
}
