package ibc.mobile.agroformap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves itrip.db, copied from assets/databases on first use. onCreate and onUpgrade do nothing,
 * so all tables come from the shipped file.
 */
public class ITripDatabaseHelper extends SQLiteOpenHelper {

	// Variables para la Base de Datos
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "itrip.db";
  	private final Context myContext;
	/**
	 * databaseExist, checkDataBase and copyDataBase all build the file path from this folder, set
	 * to the one the helper opens the database in.
	 */
	private static String DB_PATH = "/data/data/ibc.mobile.agroformap/databases/";

	private static ITripDatabaseHelper mInstance = null;

  	public ITripDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.myContext = context;
		DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
	}

  	/**
	 * Crear la base de datos
	 * 
	 * @throws IOException
	 */
	public void createDataBase() throws IOException {
		// Existence must be checked before getWritableDatabase, which creates an empty itrip.db.
		// The copy then overwrites that empty file.
		boolean dbExist = this.databaseExist();
    	SQLiteDatabase db = this.getWritableDatabase();

    	if (dbExist) {
    		Log.i("DB EXISTE","SI EXISTE DB NUEVO METODO");
    	} else {
    		Log.i("DB EXISTE","NO EXISTE DB NUEVO METODO");
    		try {
        		this.copyDataBase();
    		} catch (IOException e) {
        		throw new Error("Error copiando Base de Datos");
        	}
        }

		db.close();
	}
	
	 /**
     * Check if the database can be opened.
     * 
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		String myPath = DB_PATH + DATABASE_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    		//database does't exist yet.
    	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	// True only if the file opens as a database in read-only mode.
    	return checkDB != null ? true : false;
    }
    
    /**
	 * Verificar si una base de datos existe
	 * 
	 */
	public boolean databaseExist() {
		File dbFile = new File(DB_PATH + DATABASE_NAME);
		// Only tests that the file is present, not that it is a valid database.
		return dbFile.exists();
	}

    /**
	  * Copia la base de datos desde nuestro directorio assets pre construido hacia
	  * el directorio de base de datos en el sistema, desde donde
	  * podemos acceder a ella.
	  * */
	private void copyDataBase() throws IOException{

		String outFileName = DB_PATH + DATABASE_NAME;

		//Abrir el Archivo DB desde assets y la BD
		try (InputStream myInput = myContext.getAssets().open("databases/" + DATABASE_NAME);
			OutputStream myOutput = new FileOutputStream(outFileName)) {

			//Transferir Bytes desde el archivo de entrada hacia el archivo de salida
			byte[] buffer = new byte[1024];
			int length;
			// Copies 1 KB at a time until read returns -1 at the end of the stream.
			while ((length = myInput.read(buffer)) > 0){
				myOutput.write(buffer, 0, length);
			}

			//Cerrar y Limpiar
			myOutput.flush();
		}
	}

 	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


}
