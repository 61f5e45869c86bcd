/*
 * Defines the content URI, MIME types, default sort order and column names for tile map rows
 * served by the app's content provider. Callers use these constants to build queries and content
 * values instead of literal strings.
 */
package ibc.mobile.agroformap.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class TileMap {

    private TileMap() {
    }

    public static final class TileMapColumns implements BaseColumns {

        /**
         * Shares its authority with the track, track point and waypoint URIs, so only the last
         * path segment selects the table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://ibc.mobile.agroformap.provider.Ibc/tilemaps");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tilemaps";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tilemaps";
        /**
         * _ID comes from BaseColumns, so rows sort by id; NOCASE makes no difference to numeric
         * ids.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " COLLATE NOCASE ASC";

        public static final String NAME = "name";
        public static final String SIZE = "size";
        public static final String DOWNLOAD_ID = "download_id";
        public static final String STAMP = "stamp";
        public static final String DOWNLOADED = "downloaded";
        public static final String SHOWING = "showing";
        public static final String TILECOUNT = "tilecount";
    }
}
