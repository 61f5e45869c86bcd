/*
 * Browses a map server listing, delivered as FTPFileHolder items by FtpListTaskLoader, and opens a
 * download dialog for a chosen file. Loader 2 starts in onActivityCreated after the adapter is
 * set. Each finished load tints the list, refreshes the adapter's installed maps, sets the data
 * and re-enables input. Picking a directory or the back row sends an ftpListChangeSignal broadcast
 * with the target directory, then blocks the list and back button and shows a progress bar until
 * onLoadFinished runs again. Picking a file passes its name, size, date and paths to
 * MapfileDownloadDialogFragment as arguments.
 */
package ibc.mobile.agroformap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.MapfilesAdapter;
import ibc.mobile.agroformap.dialogs.MapfileDownloadDialogFragment;
import ibc.mobile.agroformap.loaders.FtpListTaskLoader;
import ibc.mobile.agroformap.utils.FTPFileHolder;
import it.sauronsoftware.ftp4j.FTPFile;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

public class MapFilesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FTPFileHolder>> {
    /**
     * Bundle keys for the arguments handed to MapfileDownloadDialogFragment.
     */
    public static final String MAPPATH = "mapPath";
    public static final String MAPNAME = "mapName";
    public static final String MAPSIZE = "mapSize";
    public static final String MAPRAWSIZE = "mapRawSize";
    public static final String MAPSTAMP = "mapStamp";
    public static final String MAPBASEPATH = "mapBasePath";
    public static final String MAPSTATUS = "mapStatus";
    /**
     * Tag the download dialog is shown under; an earlier dialog with this tag is removed before a
     * new one is shown.
     */
    private static final String MAP_DOWNLOAD_DIALOG_TAG = "dialog_map_download";
    /**
     * Sent as MAPBASEPATH alongside each file's absolute path.
     */
    public static final String MAP_SERVER_HTTP = "http://ftp-stud.hs-esslingen.de/";
    private static final int MAPFILESLOADER_ID = 2;
    private ImageView rightMenuButton;
    private ProgressBar progressBar;
    private LinearLayout backButtonLayout;
    MapfilesAdapter mAdapter;

    /**
     * @return A new instance of fragment MapFilesFragment.
     */
    public static MapFilesFragment newInstance() {
        return new MapFilesFragment();
    }

    /**
     * Empty constructor needed by Android.
     */
    public MapFilesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mapfiles, container, false);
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
                intent.setAction("ftpListChangeSignal");
                // ".." asks for the parent of the current directory.
                intent.putExtra("currentDirectory", "..");
                // Input stays blocked until onLoadFinished, the only place in this class that
                // hides the bar and re-enables the list and back button.
                progressBar.setVisibility(View.VISIBLE);
                getListView().setEnabled(false);
                backButtonLayout.setEnabled(false);
                getActivity().sendBroadcast(intent);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new MapfilesAdapter(getActivity());
        setListAdapter(mAdapter);
        // Disabled until the first load finishes; backButtonLayout is already set because
        // onCreateView runs before this callback.
        getListView().setEnabled(false);
        backButtonLayout.setEnabled(false);
        getLoaderManager().initLoader(MAPFILESLOADER_ID, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Holds the row's status number, which is parsed below as MAPSTATUS; its text must be an
        // integer or parseInt throws.
        TextView updateView = v.findViewById(R.id.updateView);
        FTPFileHolder file = (FTPFileHolder) l.getItemAtPosition(position);
        // Type 1 is a directory, type 0 a regular file
        if(file.getFTPFile().getType() == FTPFile.TYPE_DIRECTORY){
            Intent intent = new Intent();
            intent.setAction("ftpListChangeSignal");
            // Only the entry's name is sent, so the target directory is relative to the current
            // one.
            intent.putExtra("currentDirectory", file.getFTPFile().getName());
            progressBar.setVisibility(View.VISIBLE);
            getListView().setEnabled(false);
            backButtonLayout.setEnabled(false);
            getActivity().sendBroadcast(intent);
        }else if(file.getFTPFile().getType() == FTPFile.TYPE_FILE){
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Removing the earlier dialog in the same transaction keeps at most one download
            // dialog under the tag.
            Fragment prev = getFragmentManager().findFragmentByTag(MAP_DOWNLOAD_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }

            MapfileDownloadDialogFragment mapDownloadFragment = MapfileDownloadDialogFragment.newInstance();
            Bundle arguments = new Bundle();
            arguments.putString(MAPNAME, file.getFTPFile().getName());
            // Bytes are divided into mebibytes and rounded half-up to one decimal: 1,600,000 bytes
            // gives 1.5259, stored as "1.5mb".
            arguments.putString(MAPSIZE, Double.toString(new BigDecimal(file.getFTPFile().getSize()/1048576.0).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue())+"mb");
            arguments.putLong(MAPRAWSIZE, file.getFTPFile().getSize());
            arguments.putString(MAPSTAMP, new SimpleDateFormat("yyyy-MM-dd").format(file.getFTPFile().getModifiedDate()));
            arguments.putString(MAPPATH, file.getAbsPath());
            arguments.putString(MAPBASEPATH, MAP_SERVER_HTTP);
            arguments.putInt(MapFilesFragment.MAPSTATUS, Integer.parseInt(updateView.getText().toString()));

            mapDownloadFragment.setArguments(arguments);

            // show adds the dialog through ft and commits the transaction.
            mapDownloadFragment.show(ft, MAP_DOWNLOAD_DIALOG_TAG);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Redraws rows from the data already held, without reloading the listing.
        mAdapter.notifyDataSetChanged();
    }

    public void refreshList(){
        // Re-reads installed maps and redraws without contacting the server.
        mAdapter.setInstalledMaps();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public Loader<List<FTPFileHolder>> onCreateLoader(int id, Bundle args){
        return new FtpListTaskLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<FTPFileHolder>> loader, List<FTPFileHolder> data) {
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
    public void onLoaderReset(Loader<List<FTPFileHolder>> loader) {
        // Clears the adapter's list when the loader is reset.
        mAdapter.setData(null);
    }
}
