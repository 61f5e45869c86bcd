/*
 * Retained fragment that, once created, runs a background task to prepare the app's storage.
 * Folders are created on the UI thread; then, if any bundled map under the assets maps folder is
 * missing from a Maps folder in the app's external Documents directory, the maps are copied there.
 * Progress percentages, cancellation and completion reach the attached activity through
 * InitTaskCallbacks. That reference is set in onAttach and cleared in onDetach, so events arriving
 * while no activity is attached are dropped.
 */
package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import ibc.mobile.agroformap.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class InitTaskFragment extends Fragment {
	private static final String VERSION_NAME = "versionName";
	private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";
	private static final String ITRIP_VALID = "iTripValid";
	private static final String SERIAL_VALID = "serialValid";
	private static final String ITRIP_NAME = "nombre";
	private static final String IS_VALID = "isValid";
	private static final String BREAK_DAY = "20";
	
	/**
	 * Null while detached; every task callback checks it first.
	 */
	private InitTaskCallbacks mCallbacks;
	private InitTask mTask;
	
    public interface InitTaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(int percent);
        void onCancelled();
        void onPostExecute();
        void onNotAuthorized(int errorcode);
        void onChangePost();
        void onOutdatedWarning(String version);
    }
    
    private class InitTask extends AsyncTask<Void, Integer, Void> {
    	private Integer partialcount;
    	private Integer totalcount;
    	private File mapFolder; 
    	private File zipFolder;
    	private AssetManager assets;
    	
    	/**
    	 * Runs on the UI thread before doInBackground, so the folders exist and the asset manager
    	 * and target folders are ready when copying starts.
    	 */
    	protected void onPreExecute(){
    		if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
    		
        	new File(Constants.APP_FOLDER).mkdirs();
        	new File(Constants.MAPS_FOLDER).mkdirs();
        	new File(Constants.TEMP_FOLDER).mkdirs();
        	
        	// Taken here, as the background thread may run while a rotation leaves no activity.
        	assets = requireActivity().getAssets();
        	mapFolder = new File(requireActivity().getExternalFilesDir(
                    Environment.DIRECTORY_DOCUMENTS) + "/Maps");
        	mapFolder.mkdirs();
        	
        	zipFolder = new File(requireActivity().getExternalFilesDir(
                    Environment.DIRECTORY_DOCUMENTS) + "/TileStore");
        	zipFolder.mkdirs();
        	
        	new File(Constants.PICTURES_FOLDER).mkdirs();
        	new File(Constants.THUMBS_FOLDER).mkdirs();
    	}

        protected Void doInBackground(Void... params) {
        	boolean mapsavailable = true;
        	File copying = null;
        	try {
        		partialcount = 0; 
        		totalcount = 0;
        		String[] maps = assets.list("maps");
        		for(String m:maps){
            		// The count covers every asset, and one missing file is enough to clear
            		// mapsavailable.
            		if(!(new File(mapFolder.getAbsolutePath() + "/" + m).exists()))
            			mapsavailable = false;
        			totalcount += 1;
        		}
        		// Copy the bundled maps only when at least one is missing.
        		if (!mapsavailable){
	            	// Every bundled map is copied, overwriting any copy already present, not just
	            	// the missing ones.
	            	for(String m:maps){
	            		// Set before the copy and reset after its streams close, so the catch
	            		// deletes only a file whose copy was interrupted.
	            		copying = new File(mapFolder.getAbsolutePath() + "/" + m);
	            		try (InputStream in = assets.open("maps/" + m);
	                	     FileOutputStream out = new FileOutputStream(copying)) {
	                		byte[] buffer = new byte[1024];
	                		int len = 0;
	                		while ((len = in.read(buffer)) > 0)
	                			out.write(buffer, 0, len);
	                		out.flush();
	            		}
	            		copying = null;
	                	// Progress
	                	partialcount += 1;
	                	// Multiplying before dividing keeps integer precision: with 4 maps the
	                	// third copy reports 3*100/4 = 75, and the last reports 100.
	                	publishProgress(partialcount * 100/totalcount);
	            	}
        		}else{
    				// Also reached when the maps asset folder is empty, since totalcount then
    				// stays 0 and no division happens.
    				publishProgress(100);
        		}
	        } catch (Exception e) {
	            // Any failure ends the copy without notice; onPostExecute still runs. A map cut
	            // short is deleted, so it is not taken as present and the next start copies it again.
	            e.printStackTrace();
	            if (copying != null) {
	            	copying.delete();
	            }
	        }
        	return null;
        }
        
        protected void onProgressUpdate(Integer... values){
        	if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(values[0]);
            }
        }
        
        protected void onCancelled(){
        	if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }
        
        protected void onPostExecute(Void result) {
        	if (mCallbacks != null) {
                mCallbacks.onPostExecute();
            }
        }
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement InitTaskCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (InitTaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retener instancia.
        setRetainInstance(true);

        // Ejecutar tarea en segundo plano.
        mTask = new InitTask();
        // Runs once per fragment instance; because the instance is retained, a rotation does not
        // start a second task.
        mTask.execute();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
