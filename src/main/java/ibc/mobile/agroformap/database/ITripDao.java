package ibc.mobile.agroformap.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads the gis_usos table of itrip.db. Call open() before any fetch, because database stays null
 * until then.
 */
public class ITripDao {

	// Variables a utilizar.
	private static final String TABLE_NAME = "gis_usos";
	private SQLiteDatabase database;
	private ITripDatabaseHelper dbHelper;

	/**
	 * Constructor de la Clase
	 * 
	 * @param context
	 */
	public ITripDao(Context context) {
		dbHelper = new ITripDatabaseHelper(context);
	}

	/**
	 * Abrir la Base de Datos
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		try {
			// Any failure to open is rethrown as an Error rather than the declared SQLException.
			database = dbHelper.getReadableDatabase();
		} catch (Exception ex) {
			throw new Error("Ha sido imposible crear la Base de Datos");
		}
	}

	/**
	 * Abrir la Base de Datos Escribible
	 * 
	 */
	public void openWriteable() {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Abrir la Base de Datos para Lectura
	 * 
	 */
	public void openReadeable() {
		database = dbHelper.getReadableDatabase();
	}

	/**
	 * Cerrar la Base de Datos
	 */
	public void close() {
		// Closing the helper also closes database, so open again before further fetches.
		dbHelper.close();
	}

 	/**
	 * Consultar todos los POIs
	 * 
	 * @return Cursor
	 */
	public Cursor fetchAll() {
		return database.rawQuery("SELECT * FROM " + TABLE_NAME, null);
	}

	/**
	 * Consultar un POI por ID.
	 * 
	 * @param id
	 * @return Cursor
	 * @throws SQLException
	 */
	public Cursor fetchPOI(long id) throws SQLException {
		// The id is built into the where clause; the caller owns the returned cursor and must
		// close it.
		Cursor mCursor = database.query(true, TABLE_NAME, new String[] {
				"nombre", "description", "km", "latitude","longitude" }, "_id=" + id, null,
				null, null, null, null);
		if (mCursor != null) {
			// If no row has this id, the cursor is empty and moveToFirst returns false.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Consultar todos los Puntos para un dialogo de Punto.
	 * 
	 * @return Cursor
	 */
	public Cursor fetchAllToDialog() {
		return database.rawQuery("SELECT _id, nombre, description, km, latitude, longitude FROM "
				+ TABLE_NAME, null);
	}

	/**
	 * Consultar todas las boyas.
	 *
	 * @return Cursor
	 */
	public Cursor fetchAllBuoys() {
		return database.rawQuery("SELECT * FROM "
				+ TABLE_NAME + " WHERE type = 2 OR (type = 7 AND subtype = 1)", null);
	}

}
