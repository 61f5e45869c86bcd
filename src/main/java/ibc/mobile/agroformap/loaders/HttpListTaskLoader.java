/*
 * Lists one folder of a map server over HTTP for a file browser, sorted by name. The server
 * answers with JSON whose "files" array gives each entry's name, type, modification time and size
 * as strings, and each becomes an HttpFileHolder. The folder path in currentDirectory starts at
 * the root folder stored in shared preferences and moves up or down when
 * BROADCAST_HTTP_LIST_SIGNAL arrives; each signal marks the content changed so a new listing
 * loads. The last listing is cached in httpFiles and redelivered when loading restarts.
 */
package ibc.mobile.agroformap.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.loader.content.AsyncTaskLoader;

import ibc.mobile.agroformap.utils.HttpFileHolder;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class HttpListTaskLoader extends AsyncTaskLoader<List<HttpFileHolder>> {
    public static final String BROADCAST_HTTP_LIST_SIGNAL = "httpListChangeSignal";
    public static final String CURRENT_DIRECTORY = "currentDirectory";
    public static final String ROOT_FOLDER = "rootFolder";
    private static final String BASE_DIRECTORY = "http://maps.example/list.php?f=";
    /**
     * Uses the default locale's Collator on the display name, so ordering follows locale rules
     * rather than raw character codes.
     */
    public static final Comparator<HttpFileHolder> ALPHA_COMPARATOR = new Comparator<HttpFileHolder>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(HttpFileHolder object1, HttpFileHolder object2) {
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };

    List<HttpFileHolder> httpFiles;
    private IntentFilter signalFilter;
    private HttpListBroadcastReceiver mObserver;
    /**
     * Holds a path with a leading slash such as "/sample/europe"; the constructor replaces this
     * starting value from preferences.
     */
    private String currentDirectory = "/sample";
    private PreferencesFacade mapServerPrefs;

    public HttpListTaskLoader(Context context) {
        super(context);

        signalFilter = new IntentFilter();
        signalFilter.addAction(BROADCAST_HTTP_LIST_SIGNAL);

        // The root folder is stored under key "server_folder" in the private "map_server_setting"
        // preferences, defaulting to "sample".
        mapServerPrefs = new AndroidPreferences(context.getSharedPreferences("map_server_setting", Context.MODE_PRIVATE));
        resetCurrentDirectory();

    }

    public void resetCurrentDirectory(){
        // Re-reads the preference and returns the browser to the root folder, e.g. a stored
        // "europe" gives "/europe"; it does not itself trigger a reload.
        currentDirectory = "/"+mapServerPrefs.getString("server_folder", "sample");
    }

    /**
     * Gives the request prefix plus the unencoded path, unlike the encoded form loadInBackground
     * sends.
     */
    public String getCurrentDirectory(){
        synchronized (currentDirectory){
            return BASE_DIRECTORY+currentDirectory;
        }
    }

    @Override
    public List<HttpFileHolder> loadInBackground() {
        List<HttpFileHolder> fileList = new ArrayList<>();
        // A new client is made for each load; its connection manager is shut down in the finally
        // block whatever the outcome.
        HttpClient httpClient = new DefaultHttpClient();
        try {

            // The URL is BASE_DIRECTORY + the encoded currentDirectory, e.g.
            // "...list.php?f=%2Fsample%2Feurope".
            HttpResponse response = httpClient.execute(new HttpGet(BASE_DIRECTORY + URLEncoder.encode(currentDirectory, "UTF-8")));
            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                // The whole body is buffered and turned into a String with the platform default
                // charset before parsing.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);

                out.close();
                String salida = out.toString();

                JSONObject jsonObject = new JSONObject(salida);
                JSONArray jsonArray = jsonObject.getJSONArray("files");

                for (int i=0; i<jsonArray.length();i++ )
                {
                    JSONObject child = jsonArray.getJSONObject(i);


                    // The holder's path is the folder without its leading slash plus the name: in
                    // "/sample/europe", entry "a.map" gets "sample/europe/a.map". The modified
                    // string is read as milliseconds for Date, and type and size must also be
                    // numeric strings or the load stops at that entry.
                    fileList.add(new HttpFileHolder(
                            currentDirectory.substring(1) + "/" + child.getString("name"),
                            child.getString("name"),
                            Integer.parseInt(child.getString("type")),
                            new Date(Long.parseLong(child.getString("modified"))),
                            Long.parseLong(child.getString("size"))));
                }
            }
            else{
                // The body is closed unread before the status text is raised as an IOException,
                // which the catch below only logs, so a non-200 answer yields an empty list.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (Exception e) {

            // Network, JSON and number-format failures are all only logged; entries parsed before
            // the failure are still returned, sorted.
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        Collections.sort(fileList, ALPHA_COMPARATOR);
        return fileList;
    }

    @Override
    public void deliverResult(List<HttpFileHolder> data) {
        if (isReset() && data != null) {
            onReleaseResources(data);
        }

        List<HttpFileHolder> oldList = httpFiles;
        httpFiles = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldList != null) {
            onReleaseResources(oldList);
        }
    }

    @Override
    protected void onStartLoading() {
        if (httpFiles != null) {
            deliverResult(httpFiles);
        }

        if (mObserver == null) {
            mObserver = new HttpListBroadcastReceiver();
            getContext().registerReceiver(mObserver, signalFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        // takeContentChanged also consumes a change flagged while the loader was stopped, so a
        // folder change made then loads once here.
        if (takeContentChanged() || httpFiles == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<HttpFileHolder> data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (httpFiles != null) {
            onReleaseResources(httpFiles);
            httpFiles = null;
        }

        if (mObserver != null) {
            getContext().unregisterReceiver(mObserver);
            mObserver = null;
        }
    }

    protected void onReleaseResources(List<HttpFileHolder> data) {
        // at this point we can release the resources associated with 'data' if needed
    }

    private class HttpListBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra(CURRENT_DIRECTORY)){
                String dirName = intent.getStringExtra(CURRENT_DIRECTORY);
                if(dirName.equals("..")) {
                    // ".." stops at the root folder read from preferences at this moment: at
                    // "/sample" it does nothing, while "/sample/europe" becomes "/sample".
                    if (!currentDirectory.equals("/"+mapServerPrefs.getString("server_folder", "sample"))){
                    int foundIndex = currentDirectory.lastIndexOf("/");
                    if(foundIndex != -1)
                        currentDirectory = currentDirectory.substring(0,foundIndex);
                    }
                }
                else
                    currentDirectory = currentDirectory+"/"+dirName;

            }
            // Runs for every signal, so one without the extra just reloads the current folder.
            onContentChanged();
        }
    }

    private class HttpListTask extends AsyncTask<String,String,String>{


        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(new HttpGet(strings[0]));
                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    result = out.toString();
                }
                else{
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (IOException e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                JSONArray jsonArray = jsonObject.getJSONArray("files");
                List<HttpFileHolder> fileList = new ArrayList<>();
                for (int i=0; i<jsonArray.length();i++)
                {
                    JSONObject child = jsonArray.getJSONObject(i);

                    HttpFileHolder file = new HttpFileHolder(
                            "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/" + child.getString("name"),
                            child.getString("name"),
                            Integer.parseInt(child.getString("type")),
                            Integer.parseInt(child.getString("type")) == 0?
                                    new Date(Long.parseLong(child.getString("modified"))):
                                    null,
                            Long.parseLong(child.getString("size")));

                    fileList.add(file);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
