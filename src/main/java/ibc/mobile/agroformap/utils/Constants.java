/*
 * Shared names used across the app: the content provider authority with one path per data kind,
 * the matching database table names, and the folder tree where files are kept. Every folder path
 * is built on APP_FOLDER, so changing that root moves all of them.
 */
package ibc.mobile.agroformap.utils;

import android.os.Environment;

public class Constants {
	public static final String AUTHORITY = "ibc.mobile.agroformap.provider.Ibc";
	public static final String WAYPOINTS = "/waypoints";
	public static final String TRACKS = "/tracks";
	public static final String TRACKPOINTS = "/trackpoints";
	public static final String ROUTES = "/routes";
	public static final String MAPS = "/maps";
	public static final String AISRAWS = "/aisraws";
	public static final String ROUTEPOINTS = "/routepoints";
	public static final String PHOTOS = "/photos";
	public static final String TILEMAPS = "/tilemaps";
	public static final String WAYPOINT_TABLE_NAME = "waypoint";
	public static final String ROUTE_TABLE_NAME = "route";
	public static final String TRACK_TABLE_NAME = "track";
	public static final String TRACKPOINT_TABLE_NAME = "trackpoint";
	/**
	 * Evaluates to "track_trackpoint", so renaming either table also renames the join.
	 */
	public static final String TRACK_TRACKPOINT_JOIN_NAME = TRACK_TABLE_NAME + "_" + TRACKPOINT_TABLE_NAME;
	public static final String MAP_TABLE_NAME = "map";
	public static final String AISRAW_TABLE_NAME = "aisraw";
	public static final String ROUTEPOINT_TABLE_NAME = "routepoint";
	public static final String PHOTO_TABLE_NAME = "photo";
	public static final String TILEMAP_TABLE_NAME = "tilemap";
	public final static String MAP_DOWNLOAD_ID = "downloadId";
	
	public static final String APP_FOLDER_NAME = "AgroforMap";
	/**
	 * Resolved once, when the class loads, from the device's public Documents directory. Later
	 * paths append to it: FOREST_FOLDER is APP_FOLDER + "/Maps/Forest", and THUMBS_FOLDER is
	 * APP_FOLDER + "/Pictures/Thumbs".
	 */
	public static final String APP_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + APP_FOLDER_NAME;
	public static final String MAPS_FOLDER = APP_FOLDER + "/Maps";
	public static final String TILES_FOLDER = APP_FOLDER + "/Tiles";
	public static final String TILESTORES_FOLDER = APP_FOLDER + "/TileStores";
	public static final String FOREST_FOLDER = MAPS_FOLDER + "/Forest";
	public static final String COUNTRIES_FOLDER = MAPS_FOLDER + "/Countries";
	public static final String ROUTES_FOLDER = APP_FOLDER + "/Routes";
	public static final String PICTURES_FOLDER = APP_FOLDER + "/Pictures";
	public static final String THUMBS_FOLDER = PICTURES_FOLDER + "/Thumbs";
	public static final String CAPTURES_FOLDER = PICTURES_FOLDER + "/Captures";
	public static final String PHOTOS_FOLDER = PICTURES_FOLDER + "/Photos";
	public static final String KML_FOLDER = APP_FOLDER + "/Kml";
	public static final String IMPORTS_FOLDER = APP_FOLDER + "/Imports";
	public static final String TEMP_FOLDER = APP_FOLDER + "/Temp";
	
	/**
	 * Equal to the package this code lives in.
	 */
	public static final String APPLICATION_ID = "ibc.mobile.agroformap";
}
