/*
 * Defines the content URI, MIME types, default sort order and column names for waypoint rows in
 * the app's content provider.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class WayPoint {

    private WayPoint() {
    }

    public static final class WayPointColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.agroformap.provider.Ibc/waypoints");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/waypoints";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/waypoints";
        /**
         * Lists waypoints by stamp; the order follows the stored stamp values, not the name.
         */
        public static final String DEFAULT_SORT_ORDER = "stamp COLLATE NOCASE ASC";

        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String STAMP = "stamp";
        public static final String NAME = "name";
        public static final String NOTES = "notes";
        /**
         * IMAGEFILE is a plain text column; this class does not say what the file reference looks
         * like.
         */
        public static final String IMAGEFILE = "imagefile";
        public static final String SHOWING = "showing";
    }
}
