/*
 * Browses a map server listing delivered by HttpListTaskLoader, opens a download dialog for a
 * chosen file, and deletes a local copy through a context menu. The server folder is stored in the
 * map_server_setting preferences under SERVER_FOLDER. The text field, refresh button and default
 * button each save it and call refreshList, which restarts loader 6. Directory and back clicks
 * instead send an httpListChangeSignal broadcast and block the list until onLoadFinished
 * re-enables it. Deletions here set the download state of an application-scoped DataViewModel, and
 * the observer added in onResume redraws the list when that state turns true.
 */
package ibc.mobile.agroformap.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.ITripApplication;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.MapfilesHttpAdapter;
import ibc.mobile.agroformap.dialogs.MapfileDownloadDialogFragment;
import ibc.mobile.agroformap.loaders.HttpListTaskLoader;
import ibc.mobile.agroformap.utils.HttpFileHolder;
import ibc.mobile.agroformap.viewmodels.DataViewModel;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class MapFilesHttpFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<HttpFileHolder>> {
    public static final String MAPPATH = "mapPath";
    public static final String MAPNAME = "mapName";
    public static final String MAPSIZE = "mapSize";
    public static final String MAPRAWSIZE = "mapRawSize";
    public static final String MAPSTAMP = "mapStamp";
    public static final String MAPBASEPATH = "mapBasePath";
    public static final String MAPSTATUS = "mapStatus";
    /**
     * Name of the SharedPreferences file that holds the chosen server folder.
     */
    public static final String MAP_SERVER_SETTING = "map_server_setting";
    public static final String SERVER_FOLDER = "server_folder";
    private static final String MAP_DOWNLOAD_DIALOG_TAG = "dialog_map_download";
    public static final String MAP_SERVER_HTTP = "https://maps.example/maps/";
    /**
     * Folder used when nothing has been saved yet; the default button restores it.
     */
    public static final String DEFAULT_FOLDER = "sample";
    /**
     * Used by both initLoader and restartLoader, so a refresh replaces the running load instead of
     * adding a second one.
     */
    private static final int MAPFILESLOADER_ID = 6;
    private ImageView rightMenuButton;
    private ProgressBar progressBar;
    private EditText folderField;
    private ImageButton refreshButton;
    private Button defaultButton;
    private LinearLayout backButtonLayout;
    private DataViewModel dataViewModel;
    /**
     * Wraps the map_server_setting preferences; each putString here is followed by save.
     */
    private PreferencesFacade mapServerPrefs;

    MapfilesHttpAdapter mAdapter;

    /**
     * @return A new instance of fragment MapFilesHttpFragment.
     */
    public static MapFilesHttpFragment newInstance() {
        return new MapFilesHttpFragment();
    }

    /**
     * Empty constructor needed by Android.
     */
    public MapFilesHttpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mapfiles_http, container, false);
        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        ViewModelProvider.Factory factory = app.getViewModelFactory();
        // With the application as store owner, every caller that asks the same way gets one shared
        // DataViewModel, which outlives this fragment.
        dataViewModel = new ViewModelProvider(app, factory).get(DataViewModel.class);
        SharedPreferences mapServerSharedPrefs = getActivity().getSharedPreferences(MAP_SERVER_SETTING, Context.MODE_PRIVATE);
        mapServerPrefs = new AndroidPreferences(mapServerSharedPrefs);
        folderField = view.findViewById(R.id.folderField);
        refreshButton = view.findViewById(R.id.refreshButton);
        defaultButton = view.findViewById(R.id.defaultButton);
        rightMenuButton = view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ITripActivity parentActivity = (ITripActivity) getActivity();
                parentActivity.openRightDrawer();

            }
        });
        progressBar = view.findViewById(R.id.loadProgressBar);
        backButtonLayout = view.findViewById(R.id.backButtonLayout);

        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("httpListChangeSignal");
                intent.putExtra("currentDirectory", "..");
                progressBar.setVisibility(View.VISIBLE);
                getListView().setEnabled(false);
                backButtonLayout.setEnabled(false);
                getActivity().sendBroadcast(intent);
            }
        });

        // Shows the saved folder, or DEFAULT_FOLDER on first use.
        folderField.setText(mapServerPrefs.getString(SERVER_FOLDER, DEFAULT_FOLDER));
        folderField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action saves the current text and reloads. Returning false leaves the
                // event unconsumed, so default handling still runs.
                mapServerPrefs.putString(SERVER_FOLDER, folderField.getText().toString());
                mapServerPrefs.save();
                ITripActivity.hideKeyboardFrom(getContext(), v);
                refreshList();
                return false;
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapServerPrefs.putString(SERVER_FOLDER, folderField.getText().toString());
                mapServerPrefs.save();
                ITripActivity.hideKeyboardFrom(getContext(), v);
                refreshList();
            }
        });

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both the stored folder and the field to DEFAULT_FOLDER before reloading.
                mapServerPrefs.putString(SERVER_FOLDER, DEFAULT_FOLDER);
                mapServerPrefs.save();
                ITripActivity.hideKeyboardFrom(getContext(), v);
                folderField.setText(DEFAULT_FOLDER);
                refreshList();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the list view from onCreateView; enables long-press on rows for the uninstall
        // menu.
        registerForContextMenu(getListView());
        mAdapter = new MapfilesHttpAdapter(getActivity());
        setListAdapter(mAdapter);
        // Kept disabled until the first load finishes.
        getListView().setEnabled(false);
        backButtonLayout.setEnabled(false);
        getLoaderManager().initLoader(MAPFILESLOADER_ID, null, this);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TextView updateView = v.findViewById(R.id.updateView);
        HttpFileHolder file = (HttpFileHolder) l.getItemAtPosition(position);
        // Type 1 is a directory, type 0 a regular file
        if(file.getType() == 1){
            Intent intent = new Intent();
            intent.setAction("httpListChangeSignal");
            // Only the entry's name is sent, so the target directory is relative to the current
            // one.
            intent.putExtra("currentDirectory", file.getName());
            progressBar.setVisibility(View.VISIBLE);
            getListView().setEnabled(false);
            backButtonLayout.setEnabled(false);
            getActivity().sendBroadcast(intent);
        }else if(file.getType() == 0){
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(MAP_DOWNLOAD_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }

            MapfileDownloadDialogFragment mapDownloadFragment = MapfileDownloadDialogFragment.newInstance();
            Bundle arguments = new Bundle();
            arguments.putString(MAPNAME, file.getName());
            // Bytes are divided into mebibytes and rounded half-up to one decimal: 10,485,760
            // bytes gives 10.0, stored as "10.0mb".
            arguments.putString(MAPSIZE, Double.toString(new BigDecimal(file.getSize()/1048576.0).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue())+"mb");
            arguments.putLong(MAPRAWSIZE, file.getSize());
            arguments.putString(MAPSTAMP, new SimpleDateFormat("yyyy-MM-dd").format(file.getModifiedDate()));
            arguments.putString(MAPPATH, file.getAbsPath());
            arguments.putString(MAPBASEPATH, MAP_SERVER_HTTP);
            // The row's status text must be an integer or parseInt throws here.
            arguments.putInt(MapFilesHttpFragment.MAPSTATUS, Integer.parseInt(updateView.getText().toString()));

            mapDownloadFragment.setArguments(arguments);

            mapDownloadFragment.show(ft, MAP_DOWNLOAD_DIALOG_TAG);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        mAdapter.notifyDataSetChanged();
        // The observer is tied to this fragment's lifecycle. A true state is reset to false after
        // handling, so each download or deletion triggers one redraw. The one added at the last
        // resume is removed first, so they do not pile up.
        dataViewModel.getDownloadState().removeObservers(MapFilesHttpFragment.this);
        dataViewModel.getDownloadState().observe(MapFilesHttpFragment.this, isDownloaded -> {
            if (isDownloaded) {
                // Las acciones que deseas realizar cuando se completa la descarga
                mAdapter.notifyDataSetChanged();
                dataViewModel.setDownloadedState(false);
            }
        });
    }

    public void refreshList(){
        //Paso  uno, colectar los mapas locales
        mAdapter.setInstalledMaps();
        // Unlike directory navigation, the list and back button stay enabled during this reload;
        // onLoadFinished hides the bar again.
        progressBar.setVisibility(View.VISIBLE);
        //Paso dos, llamar al loader para que realice la lectura de archivos desde servidor
        getLoaderManager().restartLoader(MAPFILESLOADER_ID, null, this);
        //Paso tres, pintar la lista ( sucede en el loader)
    }

    public void refreshDataSet(){
        // Redraws against the current local maps without asking the server again.
        mAdapter.setInstalledMaps();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause(){
        super.onPause();
    }


    @Override
    public Loader<List<HttpFileHolder>> onCreateLoader(int id, Bundle args){
        // A new loader is created on each restartLoader from refreshList, and once by the first
        // initLoader.
        return new HttpListTaskLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<HttpFileHolder>> loader, List<HttpFileHolder> data) {
        ListView listView = getListView();

        if(((ITripActivity)getActivity()).isInvertEnabled()){
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
        }else{
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
        }
        // Installed maps are refreshed before setData hands over the new listing.
        mAdapter.setInstalledMaps();
        mAdapter.setData(data);
        progressBar.setVisibility(View.GONE);
        getListView().setEnabled(true);
        backButtonLayout.setEnabled(true);
    }


    @Override
    public void onLoaderReset(Loader<List<HttpFileHolder>> loader) {
        // Clears the adapter's list when the loader is reset.
        mAdapter.setData(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // Reuses the installed-maps context menu, so its uninstall item applies to rows of this
        // listing.
        inflater.inflate(R.menu.menu_installed_map_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.action_uninstall_map) {
            // Passes the row position rather than its id, because the file is found through the
            // adapter's item at that position.
            uninstallMap(info.position);
        }

        return super.onContextItemSelected(item);
    }

    private void uninstallMap(int mapPosition){
        try {
            HttpFileHolder map = mAdapter.getItem(mapPosition);
            // Local maps live under the app's external Documents/Maps folder; a null directory
            // here ends in the generic catch below.
            File dir = this.requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/Maps");
            File mapFile = new File(dir.getAbsolutePath() + "/" + map.getName());
            String dirPath = dir.getCanonicalPath() + File.separator;
            // Deletes only a name whose canonical path stays inside that folder; a name that
            // resolves elsewhere, for example through ".." segments, returns with nothing changed.
            if (!mapFile.getCanonicalPath().startsWith(dirPath)) {
                return;
            }
            if (mapFile.exists()) {
                // The state is set only when the file existed and was removed, so a missing file
                // causes no redraw.
                if(mapFile.delete()){
                    // True makes the observer added in onResume redraw the list and then reset the
                    // state to false.
                    dataViewModel.setDownloadedState(true);
                }
            }
        } catch (SecurityException e) {
            // No hay permisos suficientes para borrar el archivo
            System.out.println("Permisos insuficientes para borrar el archivo: " + e.getMessage());
        } catch (Exception e) {
            // Otros errores
            System.out.println("Ocurri\u00f3 un error inesperado: " + e.getMessage());
        }
    }
}
