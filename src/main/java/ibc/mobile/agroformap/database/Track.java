/*
 * Defines the content URI, MIME types, default sort order and column names for track rows in the
 * app's content provider.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class Track {

    private Track() {
    }

    public static final class TrackColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.agroformap.provider.Ibc/tracks");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tracks";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tracks";
        /**
         * Sorts tracks by start stamp, so the default order is chronological only if stamps are
         * stored in a sortable form.
         */
        public static final String DEFAULT_SORT_ORDER = "stamp_ini COLLATE NOCASE ASC";

        public static final String NAME = "name";
        public static final String SHOWING = "showing";
        /**
         * STAMP_INI and STAMP_END hold a track's two stamps; the names come from this class.
         */
        public static final String STAMP_INI = "stamp_ini";
        public static final String STAMP_END = "stamp_end";
    }
}
