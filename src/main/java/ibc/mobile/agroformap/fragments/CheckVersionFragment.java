package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class CheckVersionFragment extends Fragment {
	private CheckVersionTask checkTask;
	private CheckVersionTaskCallbacks mCallbacks;
	private static final String VERSION_NAME = "versionName";
	/**
	 * Day of month appended to each MM_yyyy version name, so both versions can be compared as
	 * dates.
	 */
	private static final String BREAK_DAY = "20";

    public interface CheckVersionTaskCallbacks {
        void onNewVersion(String version);
        void onCurrentVersion();
    }
    
    private class CheckVersionTask extends AsyncTask<Void, Void, Boolean> {
    	private String serverVersion = null;
    	private Date baseDate;
    	
    	/**
    	 * Returns true only when the server version parses to a strictly later date than the
    	 * installed one. Any network, JSON or parsing failure yields false.
    	 */
    	protected Boolean doInBackground(Void... voids){
    		HttpParams httpParameters = new BasicHttpParams();
    		// Timeouts are in milliseconds: 2 s to connect and 4 s waiting for data.
    		int timeoutConnection = 2000;
    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    		int timeoutSocket = 4000;
    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    		HttpClient client = new DefaultHttpClient(httpParameters);
    		HttpGet request = new HttpGet("http://versions.example:8081/iTrip/web/index.php/usuarios/version");
    		boolean updateRequired = false;
    		request.setParams(httpParameters);
    		try{
    			// Version names have the form "MM_yyyy..."
    			String currentVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
    			String[] currentVersion_a = currentVersion.split("_");
    			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    			// The second part is the year and the first is the month, so "MM_yyyy" becomes
    			// yyyy-MM-20. A name without "_" throws before any request is made.
    			baseDate = df.parse(currentVersion_a[1] + "-" + currentVersion_a[0] + "-" + BREAK_DAY);
    			
    			request.setHeader("Accept-Charset", "UTF-8");
    			HttpResponse response = client.execute(request);
    			StringBuilder builder = new StringBuilder();
    			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    			String line;
    			while ((line = reader.readLine())!= null){
    				builder.append(line);
    			}
    			JSONObject jsonResult = new JSONObject(builder.toString());
    			// A response without versionName throws here and leaves serverVersion null.
    			serverVersion = jsonResult.getString(VERSION_NAME);
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			// Closes the connection and its response stream, read or not.
    			client.getConnectionManager().shutdown();
    		}
    		try{
    			if (serverVersion!=null){
	    			String[] serverVersion_a = serverVersion.split("_");
	    			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    			Date date = df.parse(serverVersion_a[1] + "-" + serverVersion_a[0] + "-" + BREAK_DAY);
	    			// The same month and year compare equal, so they do not trigger an update.
	    			if ((date.compareTo(baseDate)>0)){
	    				updateRequired = true;
	    			} else {
	    				updateRequired = false;
	    			}
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		return updateRequired;
    	}
    	protected void onPostExecute(Boolean ret) {
    		// Callbacks are null after onDetach, e.g. once the splash has been left, so the
    		// result is then dropped.
    		if (mCallbacks != null) {
    			if(ret){
    				mCallbacks.onNewVersion(serverVersion);
    			} else {
    				mCallbacks.onCurrentVersion();
    			}
    		}
        }

		protected void onPreExecute(){
        }
    }
	
	/**
     * Hold a reference to the parent Activity so we can report the
     * task's current progress and results. The Android framework
     * will pass us a reference to the newly created Activity after
     * each configuration change.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement CheckVersionTaskCallbacks, or this cast throws
        // ClassCastException.
        mCallbacks = (CheckVersionTaskCallbacks) activity;
    }

    /**
     * This method will only be called once when the retained
     * Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Create and execute the background task.
        checkTask = new CheckVersionTask();
        checkTask.execute();
    }

    /**
     * Set the callback to null so we don't accidently leak the
     * Activity instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
