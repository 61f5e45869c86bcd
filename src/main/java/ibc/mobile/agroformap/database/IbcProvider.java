/*
 * Exposes the app's SQLite tables (route, routepoint, track, trackpoint, waypoint, aisraw, map,
 * tilemap, photo) through content URIs under one authority. onCreate builds a UriMatcher that maps
 * each table path, and its numeric "/#" item path, to an int code. getType and every CRUD method
 * switch on that code to pick the table and, for item URIs, an _id filter taken from the last path
 * segment. delete, insert and update notify observers after writing, so cursors registered in
 * query can refresh. A URI that matches nothing throws IllegalArgumentException in every method.
 */
package ibc.mobile.agroformap.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import ibc.mobile.agroformap.database.Map.MapColumns;
import ibc.mobile.agroformap.database.Photo.PhotoColumns;
import ibc.mobile.agroformap.database.Route.RouteColumns;
import ibc.mobile.agroformap.database.RoutePoint.RoutePointColumns;

public class IbcProvider extends ContentProvider {

	/**
	 * Created in onCreate and used by every other method, so those methods rely on the framework
	 * calling onCreate first.
	 */
	private IbcDatabaseHelper dbHelper;

	// used for the UriMatcher
	private static final int TRACK = 1;
	/**
	 * Each table has a directory code (odd) and an item code (the next even number) for its "/#"
	 * path. The values only need to be distinct, because they are only compared in the switch
	 * statements below.
	 */
	private static final int TRACK_ID = 2;
	private static final int TRACKPOINT = 3;
	private static final int TRACKPOINT_ID = 4;
	private static final int WAYPOINT = 5;
	private static final int WAYPOINT_ID = 6;
	private static final int TRACK_TRACKPOINT = 7; // Used for INNER JOIN
	private static final int TRACK_TRACKPOINT_ID = 8; // Used for INNER JOIN
	private static final int ROUTE = 9;
	private static final int ROUTE_ID = 10;
	private static final int ROUTEPOINT = 11;
	private static final int ROUTEPOINT_ID = 12;
	private static final int AISRAW = 13;
	private static final int AISRAW_ID = 14;
	private static final int MAP = 15;
	private static final int MAP_ID = 16;
	private static final int PHOTO = 17;
	private static final int PHOTO_ID = 18;
	private static final int TILEMAP = 19;
	private static final int TILEMAP_ID = 20;

	/**
	 * Base URIs of each table. insert appends the new row id to one of these to build its result,
	 * e.g. ROUTE_URI with id 5 becomes .../route/5, which the matcher resolves to ROUTE_ID.
	 */
	public static final Uri ROUTE_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/route");

	public static final Uri ROUTEPOINT_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/routepoint");

	public static final Uri TRACK_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/track");

	public static final Uri TRACKPOINT_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/trackpoint");
	
	public static final Uri WAYPOINT_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/waypoint");
	
	/**
	 * Only query and getType handle this join path; delete, insert and update have no case for it
	 * and throw.
	 */
	public static final Uri TRACK_TRACKPOINT_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/track_trackpoint");
	
	public static final Uri AISRAW_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/aisraw");

	public static final Uri MAP_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/map");

	public static final Uri TILEMAP_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/tilemap");
	
	public static final Uri PHOTO_URI = Uri
			.parse("content://ibc.mobile.agroformap.provider.Ibc/photo");

	/**
	 * MIME types returned by getType. The dir form "vnd.android.cursor.dir/route" describes a
	 * table URI, and the item form "vnd.android.cursor.item/route" describes a single-row URI.
	 */
	private static final String ROUTE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/route";
	private static final String ROUTE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/route";

	private static final String ROUTEPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/routepoint";
	private static final String ROUTEPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/routepoint";

	private static final String TRACK_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/track";
	private static final String TRACK_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/track";

	private static final String TRACKPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/trackpoint";
	private static final String TRACKPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/trackpoint";

	private static final String WAYPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/waypoint";
	private static final String WAYPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/waypoint";
	
	private static final String TRACK_TRACKPOINT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/track_trackpoint";
	private static final String TRACK_TRACKPOINT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/track_trackpoint";
	
	private static final String AISRAW_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/aisraw";
	private static final String AISRAW_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/aisraw";
	
	private static final String MAP_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/map";
	private static final String MAP_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/map";

	private static final String TILEMAP_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/tilemap";
	private static final String TILEMAP_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/tilemap";
	
	private static final String PHOTO_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/photo";
	private static final String PHOTO_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/photo";

	/**
	 * Filled in onCreate. match returns NO_MATCH (-1) for unregistered URIs, and no case handles
	 * -1, so those URIs reach the default branch.
	 */
	private UriMatcher uriMatcher;

	/**
	 * Table URIs pass the caller's selection straight to SQLiteDatabase.delete, so a null
	 * selection removes every row of that table. Item URIs ignore selection and selectionArgs and
	 * delete by the id in the URI. This method opens no explicit transaction, and it returns the
	 * row count that delete reports.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int affectedRows = 0;
		switch (uriMatcher.match(uri)) {
		case TRACK:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("track", selection,
					selectionArgs);
			break;
		// The id is bound through "_id=?" instead of being concatenated, e.g. track/7 binds the
		// string "7".
		case TRACK_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("track", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case TRACKPOINT:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("trackpoint",
					selection, selectionArgs);
			break;
		case TRACKPOINT_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("trackpoint", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case WAYPOINT:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("waypoint", selection,
					selectionArgs);
			break;
		case WAYPOINT_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("waypoint", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case ROUTE:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("route", selection,
					selectionArgs);
			break;
		case ROUTE_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("route", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case ROUTEPOINT:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("routepoint",
					selection, selectionArgs);
			break;
		case ROUTEPOINT_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("routepoint", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case AISRAW:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("aisraw", selection,
					selectionArgs);
			break;
		case AISRAW_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("aisraw", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case MAP:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("map", selection,
					selectionArgs);
			break;
		case MAP_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("map", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		case TILEMAP:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("tilemap", selection,
					selectionArgs);
			break;
		case TILEMAP_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("tilemap", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
			
		case PHOTO:
			// delete all rows that match the selection and selection args
			affectedRows = db.delete("photo", selection,
					selectionArgs);
			break;
		case PHOTO_ID:
			// delete one row, given by the ID in the URI
			affectedRows = db.delete("photo", "_id=?",
					new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the exact request URI are notified even when affectedRows is 0. An unknown
		// URI never reaches this line, because the default case throws first.
		getContext().getContentResolver().notifyChange(uri, null);
		return affectedRows;
	}

	/**
	 * Answers from the matcher code alone, without opening the database. Every code registered in
	 * onCreate has a type here, the two join codes included.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case TRACK:
			return TRACK_CONTENT_TYPE;
		case TRACK_ID:
			return TRACK_CONTENT_ITEM_TYPE;
		case TRACKPOINT:
			return TRACKPOINT_CONTENT_TYPE;
		case TRACKPOINT_ID:
			return TRACKPOINT_CONTENT_ITEM_TYPE;
		case WAYPOINT:
			return WAYPOINT_CONTENT_TYPE;
		case WAYPOINT_ID:
			return WAYPOINT_CONTENT_ITEM_TYPE;
		case TRACK_TRACKPOINT:
			return TRACK_TRACKPOINT_CONTENT_TYPE;
		case TRACK_TRACKPOINT_ID:
			return TRACK_TRACKPOINT_CONTENT_ITEM_TYPE;
		case ROUTE:
			return ROUTE_CONTENT_TYPE;
		case ROUTE_ID:
			return ROUTE_CONTENT_ITEM_TYPE;
		case ROUTEPOINT:
			return ROUTEPOINT_CONTENT_TYPE;
		case ROUTEPOINT_ID:
			return ROUTEPOINT_CONTENT_ITEM_TYPE;
		case AISRAW:
			return AISRAW_CONTENT_TYPE;
		case AISRAW_ID:
			return AISRAW_CONTENT_ITEM_TYPE;
		case MAP:
			return MAP_CONTENT_TYPE;
		case MAP_ID:
			return MAP_CONTENT_ITEM_TYPE;
		case TILEMAP:
			return TILEMAP_CONTENT_TYPE;
		case TILEMAP_ID:
			return TILEMAP_CONTENT_ITEM_TYPE;
		case PHOTO:
			return PHOTO_CONTENT_TYPE;
		case PHOTO_ID:
			return PHOTO_CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only table URIs are accepted; item URIs such as route/3 and the join URI throw.
	 * insertOrThrow raises SQLException when the row can't be inserted. The finally block then
	 * ends the transaction without setTransactionSuccessful, so the insert is rolled back and no
	 * notification is sent.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// beginTransactionNonExclusive starts an IMMEDIATE-mode transaction, which takes the write
		// lock at the start. The row is committed only if setTransactionSuccessful is reached.
		db.beginTransactionNonExclusive();
		try {
			long lastId = 0L;
			switch (uriMatcher.match(uri)) {
			case ROUTE:
				lastId = db.insertOrThrow("route", null,
						values);
				resultUri = ContentUris.withAppendedId(ROUTE_URI, lastId);
				break;
			case ROUTEPOINT:
				lastId = db.insertOrThrow("routepoint",
						null, values);
				resultUri = ContentUris.withAppendedId(ROUTEPOINT_URI, lastId);
				break;
			case TRACK:
				lastId = db.insertOrThrow("track", null,
						values);
				resultUri = ContentUris.withAppendedId(TRACK_URI, lastId);
				break;
			case TRACKPOINT:
				lastId = db.insertOrThrow("trackpoint",
						null, values);
				resultUri = ContentUris.withAppendedId(TRACKPOINT_URI, lastId);
				break;
			case WAYPOINT:
				lastId = db.insertOrThrow("waypoint",
						null, values);
				resultUri = ContentUris.withAppendedId(WAYPOINT_URI, lastId);
				break;
			case AISRAW:
				lastId = db.insertOrThrow("aisraw",
						null, values);
				resultUri = ContentUris.withAppendedId(AISRAW_URI, lastId);
				break;
			case MAP:
				lastId = db.insertOrThrow("map",
						null, values);
				resultUri = ContentUris.withAppendedId(MAP_URI, lastId);
				break;
			case TILEMAP:
				lastId = db.insertOrThrow("tilemap",
						null, values);
				resultUri = ContentUris.withAppendedId(TILEMAP_URI, lastId);
				break;
			case PHOTO:
				lastId = db.insertOrThrow("photo",
						null, values);
				resultUri = ContentUris.withAppendedId(PHOTO_URI, lastId);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// Observers are notified with the new item URI, such as .../photo/9, not with the
			// table URI that was passed in.
			getContext().getContentResolver().notifyChange(resultUri, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Never null on a normal return, because every case that leaves the switch without
		// throwing assigns resultUri.
		return resultUri;
	}

	/**
	 * Every path is registered before the helper is created. Returning true tells the framework
	 * that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// add all the URIs we know and match them to constants

		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "route", ROUTE);
		// "#" matches only a numeric path segment, so route/12 maps to ROUTE_ID while route/abc
		// matches nothing. The item branches below therefore only ever see digits from
		// getLastPathSegment.
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "route/#", ROUTE_ID);

		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "routepoint", ROUTEPOINT);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "routepoint/#", ROUTEPOINT_ID);

		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "track", TRACK);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "track/#", TRACK_ID);

		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "trackpoint", TRACKPOINT);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "trackpoint/#", TRACKPOINT_ID);

		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "waypoint", WAYPOINT);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "waypoint/#", WAYPOINT_ID);

		// These join paths are registered so that getType and query can recognise them.
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "track_trackpoint", TRACK_TRACKPOINT);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "track_trackpoint/#",
				TRACK_TRACKPOINT_ID);
		
		// AIS raw sentences
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "aisraw", AISRAW);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "aisraw/#", AISRAW_ID);

		// Map logs
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "map", MAP);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "map/#", MAP_ID);
		
		// Tile maps
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "tilemap", TILEMAP);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "tilemap/#", TILEMAP_ID);

		// Photos
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "photo", PHOTO);
		uriMatcher.addURI("ibc.mobile.agroformap.provider.Ibc", "photo/#", PHOTO_ID);


		dbHelper = new IbcDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Sets the table or join and, for item URIs, adds an _id condition with appendWhere.
	 * SQLiteQueryBuilder then ANDs the caller's selection onto that condition: route/4 with
	 * selection "showing=1" runs WHERE (_id=4) AND (showing=1). No groupBy or having clause is
	 * used.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		dbHelper.getWritableDatabase();
		// the SQLiteQueryBuilder is a helper class that creates the
		// proper SQL syntax for us
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case ROUTE_ID:
			qBuilder.setTables("route");
			// The id is concatenated, not bound. The "#" pattern in onCreate limits it to digits.
			qBuilder.appendWhere(RouteColumns._ID + "="
					+ uri.getLastPathSegment());
			break;
		case ROUTEPOINT_ID:
			qBuilder.setTables("routepoint");
			qBuilder.appendWhere(RoutePointColumns._ID + "="
					+ uri.getLastPathSegment());
			break;
		case ROUTE:
			qBuilder.setTables("route");
			break;
		case ROUTEPOINT:
			qBuilder.setTables("routepoint");
			break;
		case TRACK:
			qBuilder.setTables("track");
			break;
		case TRACK_ID:
			qBuilder.setTables("track");
			// BaseColumns._ID is "_id", so this literal and the RouteColumns, RoutePointColumns,
			// MapColumns and PhotoColumns constants name the same column.
			qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case TRACKPOINT:
			qBuilder.setTables("trackpoint");
			break;
		case TRACKPOINT_ID:
			qBuilder.setTables("trackpoint");
			qBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case WAYPOINT:
			qBuilder.setTables("waypoint");
			break;
		case WAYPOINT_ID:
			qBuilder.setTables("waypoint");
			qBuilder.appendWhere("_id="
					+ uri.getLastPathSegment());
			break;
		case TRACK_TRACKPOINT:
			// Both tables have an _id column, so a projection that asks for it must prefix it,
			// e.g. track._id; otherwise SQLite reports the column as ambiguous. Only the table
			// form of the join URI has a case here.
			qBuilder.setTables("track INNER JOIN trackpoint ON track._id=trackpoint.track_id");
			break;

		case AISRAW:
			qBuilder.setTables("aisraw");
			break;
		case AISRAW_ID:
			qBuilder.setTables("aisraw");
			qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case MAP:
			qBuilder.setTables("map");
			break;
		case MAP_ID:
			qBuilder.setTables("map");
			qBuilder.appendWhere(MapColumns._ID + "=" + uri.getLastPathSegment());
			break;
		case TILEMAP:
			qBuilder.setTables("tilemap");
			break;
		case TILEMAP_ID:
			qBuilder.setTables("tilemap");
			qBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case PHOTO:
			qBuilder.setTables("photo");
			break;
		case PHOTO_ID:
			qBuilder.setTables("photo");
			qBuilder.appendWhere(PhotoColumns._ID + "=" + uri.getLastPathSegment());
			break;
		// track_trackpoint/# has no case above, so it lands here and throws, although getType
		// accepts it.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// execute the query. Pass null to groupBy and having.
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		database.beginTransactionNonExclusive();
		try {
			Cursor c = qBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);
			// Ties the cursor to the request URI, so that the notifyChange calls in delete, insert
			// and update for this URI mark it for refresh.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			database.setTransactionSuccessful();
			return c;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Table URIs pass selection and selectionArgs through unchanged. Item URIs put "_id=<id>" in
	 * front of the caller's selection, or use it alone when the selection is empty. All work runs
	 * in one transaction, and the join URIs throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransactionNonExclusive();
		int rowsUpdated = 0;
		try {
			switch (uriMatcher.match(uri)) {
			case ROUTE:
				rowsUpdated = db.update("route",
						values, selection, selectionArgs);
				break;
			case ROUTE_ID:
				String id = uri.getLastPathSegment();
				// TextUtils.isEmpty is true for both null and "", and either one takes the id-only
				// branch with null args: route/12 with no selection updates WHERE _id=12, and any
				// selectionArgs are dropped.
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("route",
							values, RouteColumns._ID + "=" + id,
							null);
				} else {
					// Builds e.g. "_id=12 and (showing=?)" from route/12 plus the caller's
					// selection. The selectionArgs still bind the caller's placeholders, since the
					// id is inlined.
					rowsUpdated = db.update("route",
							values, RouteColumns._ID + "=" + id
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
			case TRACK:
				rowsUpdated = db.update("track", values,
						selection, selectionArgs);
				break;
			case TRACK_ID:
				// Same id handling as the route case, but with the literal "_id" column name.
				String id2 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("track", values,
							"_id=" + id2, null);
				} else {
					rowsUpdated = db.update("track", values,
							"_id=" + id2 + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case TRACKPOINT:
				rowsUpdated = db.update("trackpoint", values,
						selection, selectionArgs);
				break;
			case TRACKPOINT_ID:
				String id3 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("trackpoint", values,
							"_id=" + id3, null);
				} else {
					rowsUpdated = db.update("trackpoint", values,
							"_id=" + id3 + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case WAYPOINT:
				rowsUpdated = db.update("waypoint", values,
						selection, selectionArgs);
				break;
			case WAYPOINT_ID:
				String id4 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("waypoint", values,
							"_id=" + id4, null);
				} else {
					rowsUpdated = db.update("waypoint", values,
							"_id=" + id4 + " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			case ROUTEPOINT:
				rowsUpdated = db.update("routepoint",
						values, selection, selectionArgs);
				break;
			case ROUTEPOINT_ID:
				String id5 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("routepoint",
							values, RoutePointColumns._ID + "=" + id5,
							null);
				} else {
					rowsUpdated = db.update("routepoint",
							values, RoutePointColumns._ID + "=" + id5
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
			case AISRAW:
				rowsUpdated = db.update("aisraw",
						values, selection, selectionArgs);
				break;
			case AISRAW_ID:
				// The id-only and id-plus-selection branches repeat in every item case below; only
				// the table name changes.
				String id6 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("aisraw",
							values, "_id=" + id6,
							null);
				} else {
					rowsUpdated = db.update("aisraw",
							values, "_id=" + id6
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
			case MAP:
				rowsUpdated = db.update("map",
						values, selection, selectionArgs);
				break;
			case MAP_ID:
				String id7 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("map",
							values, MapColumns._ID + "=" + id7,
							null);
				} else {
					rowsUpdated = db.update("map",
							values, MapColumns._ID + "=" + id7
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
			case TILEMAP:
				rowsUpdated = db.update("tilemap",
						values, selection, selectionArgs);
				break;
			case TILEMAP_ID:
				String id8 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("tilemap",
							values, "_id=" + id8,
							null);
				} else {
					rowsUpdated = db.update("tilemap",
							values, "_id=" + id8
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
			case PHOTO:
				rowsUpdated = db.update("photo",
						values, selection, selectionArgs);
				break;
			case PHOTO_ID:
				String id9 = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("photo",
							values, PhotoColumns._ID + "=" + id9,
							null);
				} else {
					rowsUpdated = db.update("photo",
							values, PhotoColumns._ID + "=" + id9
									+ " and (" + selection + ")", selectionArgs);
				}
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// The request URI is notified even when rowsUpdated is 0. The transaction is marked
			// successful after this call.
			getContext().getContentResolver().notifyChange(uri, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// rowsUpdated keeps its initial 0 only when no row matched, since every case that doesn't
		// throw assigns it.
		return rowsUpdated;
	}
}
