/*
 * Defines the app's SQLite schema, which holds tracks and routes with their points, waypoints with
 * photos, raw AIS messages, and map and tile-map records. onCreate builds every table in its
 * current shape for a fresh install, while onUpgrade moves an older database forward one step at a
 * time. Both paths must be changed together when the schema changes. Downgrades only write a log
 * entry.
 */
package ibc.mobile.agroformap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class IbcDatabaseHelper extends SQLiteOpenHelper {
	
	public final String TAG = "IbcDatabaseHelper";
	public static final String DATABASE_NAME = "agroformap.db";
	private Context context;

	public IbcDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	/**
	 * When this number rises, SQLiteOpenHelper calls onUpgrade with the stored version. A new step
	 * goes in as the case for the previous number, and onCreate must be updated to match.
	 */
	public static final int DATABASE_VERSION = 13;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite enforces these foreign keys only when foreign key support is turned on for the
		// connection.
		db.execSQL("CREATE TABLE track (_id INTEGER PRIMARY KEY, name TEXT, stamp_ini TEXT, stamp_end TEXT, showing INTEGER);");
		db.execSQL("CREATE TABLE trackpoint (_id INTEGER PRIMARY KEY, stamp TEXT, latitude REAL, longitude REAL, speed REAL, span_length REAL, track_id INTEGER NOT NULL, FOREIGN KEY(track_id) REFERENCES track(_id))");
		db.execSQL("CREATE TABLE waypoint (_id INTEGER PRIMARY KEY, stamp TEXT, name TEXT, imagefile TEXT, latitude REAL, longitude REAL, notes TEXT, showing INTEGER);");
		db.execSQL("CREATE TABLE route (_id INTEGER PRIMARY KEY, name TEXT, stamp_ini TEXT, stamp_end TEXT, showing INTEGER);");
		db.execSQL("CREATE TABLE routepoint (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, bearing_prev REAL, bearing_next REAL, distance_next REAL, span_length REAL, route_id INTEGER NOT NULL, FOREIGN KEY(route_id) REFERENCES route(_id))");
		db.execSQL("CREATE TABLE aisraw (_id INTEGER PRIMARY KEY, stamp TEXT, message TEXT, ip TEXT, port TEXT);");
		db.execSQL("CREATE TABLE map (_id INTEGER PRIMARY KEY, name TEXT, downloaded INTEGER, size INTEGER, stamp TEXT, download_id INTEGER, showing INTEGER);");
		db.execSQL("CREATE TABLE photo(_id INTEGER PRIMARY KEY, filename TEXT, comment TEXT, latitude REAL, longitude REAL, poi_id INTEGER, FOREIGN KEY(poi_id) REFERENCES waypoint(_id))");        
		db.execSQL("CREATE TABLE tilemap (_id INTEGER PRIMARY KEY, name TEXT, downloaded INTEGER, tilecount INTEGER, size INTEGER, stamp TEXT, download_id INTEGER, showing INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		//
		// Cambios para cada version: cada caso continua en el siguiente
		// hasta la version actual.
		//
		switch (oldVersion) {
		// Each case falls through into the next, so an old version starts at its own case and runs
		// every later step. For example, version 9 adds the map download columns, creates photo,
		// adds waypoint.imagefile, creates tilemap, and then empties map.
		case 3:
			db.execSQL("ALTER TABLE track ADD COLUMN name TEXT");
			// Fills in names for existing rows, so row 5 becomes 'Track 5'.
			db.execSQL("UPDATE track SET name = 'Track ' || _id");
		case 4:
			// Created without imagefile. The version 10 step adds that column, which gives the
			// shape onCreate builds.
			db.execSQL("CREATE TABLE waypoint (_id INTEGER PRIMARY KEY, stamp TEXT, name TEXT, latitude REAL, longitude REAL, notes TEXT, showing INTEGER);");
		case 5:
			db.execSQL("CREATE TABLE route (_id INTEGER PRIMARY KEY, name TEXT, stamp_ini TEXT, stamp_end TEXT, showing INTEGER);");
			db.execSQL("CREATE TABLE routepoint (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, bearing_prev REAL, bearing_next REAL, distance_next REAL, span_length REAL, route_id INTEGER NOT NULL, FOREIGN KEY(route_id) REFERENCES route(_id))");
		case 7:
			db.execSQL("CREATE TABLE aisraw (_id INTEGER PRIMARY KEY, stamp TEXT, message TEXT, ip TEXT, port TEXT);");
		case 8:
			// Starts with three columns. The version 9 step then adds the download columns.
			db.execSQL("CREATE TABLE map (_id INTEGER PRIMARY KEY, name TEXT, showing INTEGER);");
		case 9:
			db.execSQL("ALTER TABLE map ADD COLUMN downloaded INTEGER");
			db.execSQL("ALTER TABLE map ADD COLUMN size INTEGER");
			db.execSQL("ALTER TABLE map ADD COLUMN stamp TEXT");
			db.execSQL("ALTER TABLE map ADD COLUMN download_id INTEGER");
		case 10:
			db.execSQL("CREATE TABLE photo(_id INTEGER PRIMARY KEY, filename TEXT, comment TEXT, latitude REAL, longitude REAL, poi_id INTEGER, FOREIGN KEY(poi_id) REFERENCES waypoint(_id))");        
			db.execSQL("ALTER TABLE waypoint ADD COLUMN imagefile TEXT");
		case 11:
			db.execSQL("CREATE TABLE tilemap (_id INTEGER PRIMARY KEY, name TEXT, downloaded INTEGER, tilecount INTEGER, size INTEGER, stamp TEXT, download_id INTEGER, showing INTEGER);");
		case 12:
			// Any upgrade that enters the switch ends here and clears the stored map rows, while
			// the other tables keep their data.
			db.execSQL("DELETE FROM map;");
		}
	}
	
	/**
	 * Only writes a log entry and leaves the schema and data as they are.
	 */
	@Override   
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.w(TAG, "Downgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
	}
}
