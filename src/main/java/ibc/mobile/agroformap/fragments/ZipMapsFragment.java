/*
 * Lists installed map rows from the content provider and lets the user choose the base-map tile
 * image type. A CursorLoader queries IbcProvider.TILEMAP_URI for rows whose download_id is 0, and
 * the resulting cursor goes into ZipMapsAdapter. Long-pressing a row opens a context menu whose
 * uninstall item passes the row id to the host activity through OnZipMapsFragmentListener. The
 * JPG/PNG choice is kept as the boolean "baseMapType" in the "baseMapSetting" preferences, where
 * false means JPG. The total size of the tile store folder is measured off the main thread and
 * measured again whenever an "added_tiles" or "cleared_tiles" broadcast arrives. The host activity
 * must implement both OnZipMapsFragmentListener and ITripActivity, because the code casts to each.
 */
package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.ZipMapsAdapter;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.utils.Constants;

import java.io.File;
import java.math.BigDecimal;

import org.apache.commons.io.FileUtils;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class ZipMapsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces this fragment's
     * query instead of adding a second loader.
     */
    public static final int ZIPS_LOADER_ID = 3;

    private ZipMapsAdapter zipsAdapter;

    /**
     * Set in onAttach and cleared in onDetach, so uninstallZip checks it for null before calling
     * it.
     */
    public OnZipMapsFragmentListener mCallback;

    // Container Activity must implement this interface
    public interface OnZipMapsFragmentListener {

        /**
         * Receives the long-pressed row's id, narrowed from long to int.
         */
        public void onUninstallZip(int _id);

    }


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ZipMapsFragment.
     */
    public static ZipMapsFragment newInstance() {
        return new ZipMapsFragment();
    }

    public ZipMapsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For the cursor adapter, specify which columns go into which views
        String[] fromColumns = {"name"};
        int[] toViews = {R.id.nameView}; // The TextView in fragment_zipfile_item.xml

        // The adapter starts with no cursor and shows nothing until onLoadFinished swaps in the
        // loaded one.
        zipsAdapter = new ZipMapsAdapter(getActivity(), R.layout.fragment_zipfile_item, null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(zipsAdapter);

        // initLoader reuses a loader already registered under this id, such as one kept across a
        // configuration change, and only otherwise calls onCreateLoader.
        getLoaderManager().initLoader(ZIPS_LOADER_ID, null, this);
    }

    private RadioGroup baseTypeRadio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_zip_list, container, false);

        //XML SETTING PREFERENCES CONTANTS
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("baseMapSetting", Context.MODE_PRIVATE);
        // Values written through this wrapper are only persisted when save() is called, as the
        // radio listener below does.
        baseMapPrefs = new AndroidPreferences(sharedPreferences);

        rightMenuButton = layout.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ITripActivity)getActivity()).openRightDrawer();
            }
        });

        // Selecting Base Type
        baseTypeRadio = layout.findViewById(R.id.baseTypeRadio);
        // A missing key reads as false, so JPG is selected on first use.
        boolean baseType = baseMapPrefs.getBoolean("baseMapType", false);
        if(!baseType) {baseTypeRadio.check(R.id.jpgTypeRadio);}
        else {baseTypeRadio.check(R.id.pngTypeRadio);}

        // The listener is attached after the initial check(), so restoring the saved choice does
        // not write it back.
        baseTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if(i == R.id.jpgTypeRadio) { baseMapPrefs.putBoolean("baseMapType", false); }
                else if(i == R.id.pngTypeRadio) { baseMapPrefs.putBoolean("baseMapType", true); }

                baseMapPrefs.save();
            }
        });

        // Setting Cache Size
        tileCountView = layout.findViewById(R.id.tileCountView);
        new SetCacheSizeLabelTask().execute();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("added_tiles");
        intentFilter.addAction("cleared_tiles");
        getActivity().registerReceiver(tReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        return layout;
    }

    /**
     * Matches ".jpg." or ".png." anywhere in the line, ignoring case; for example "area.PNG.zip"
     * selects PNG. Changing the checked radio fires the listener above, which saves the
     * preference. A line matching neither leaves the selection unchanged.
     */
    public void refreshTileImageType(String line) {
        if(line.toLowerCase().indexOf(".jpg.") != -1) { baseTypeRadio.check(R.id.jpgTypeRadio); return; }
        if(line.toLowerCase().indexOf(".png.") != -1) { baseTypeRadio.check(R.id.pngTypeRadio); return; }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver( tReceiver );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Long-pressing a list row now opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnZipMapsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnZipMapsFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_zips_map_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.action_uninstall_zip) {
            // info.id is the adapter's id for the long-pressed row, which is forwarded to the
            // host.
            uninstallZip(info.id); return true;
        }

        return super.onContextItemSelected(item);
    }

    private void uninstallZip(long _id) {
        // Ids above Integer.MAX_VALUE would wrap in this cast.
        if (mCallback != null)   {  mCallback.onUninstallZip((int)_id); }
    }

    /**
     * Discards the current cursor and runs onCreateLoader's query again, for example after the
     * host has changed the table.
     */
    public void restartLoader(){ getLoaderManager().restartLoader(ZipMapsFragment.ZIPS_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Query and load data in background
        return new CursorLoader(
                getActivity(),  		        // Context
                IbcProvider.TILEMAP_URI,    // URI
                new String[]{ "_id", "name", "size", "stamp", "showing", "downloaded", "download_id" }, // Projection
                "download_id = ?",           // Selection
                new String[]{"0"},           // Selection arguments
                "_id DESC"                  // Sort order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        ListView listView = getListView();

        // The background is set again on every load, so it follows the activity's current invert
        // setting.
        if(((ITripActivity)getActivity()).isInvertEnabled()) {
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
        } else {
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
        }

        // Swap the new cursor in. (The framework will take care of closing the old cursor, if any.)
        zipsAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        zipsAdapter.swapCursor(null);
    }

    //XML SETTING PREFERENCES

    private PreferencesFacade baseMapPrefs;

    private ImageView rightMenuButton;

    private TextView tileCountView;

    /**
     * Either registered action triggers a new size measurement. Each broadcast starts its own
     * task, and the last one to finish sets the label.
     */
    private final BroadcastReceiver tReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SetCacheSizeLabelTask task = new SetCacheSizeLabelTask();
            task.execute();
        }
    };

    private class SetCacheSizeLabelTask extends AsyncTask<Void, Void, Double> {

        @Override
        protected Double doInBackground(Void... v) {
            // If measuring throws, for example because the folder is missing, the size stays 0 and
            // the label shows "0.0 B".
            double size = 0;
            try {
                File dir = new File(Constants.TILESTORES_FOLDER);
                // The size is the recursive byte total of every file under the folder.
                size = FileUtils.sizeOf(dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return size;
        }

        @Override
        protected void onPostExecute(Double result) {
            // The unit is chosen by the byte count, and the value is rounded half-up to one
            // decimal. For example, 512 gives "512.0 B", 1536 gives 1536/1024 = "1.5 KB", and
            // 5,000,000 gives 4.768… which shows as "4.8 MB".
            String sizeTxt = new BigDecimal(result).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " B";
            if(result >= 1024 && result < 1024 * 1024) {
                sizeTxt = new BigDecimal( result / 1024 ).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " KB";
            } else if (result >= 1024 * 1024 && result < 1024 * 1024 * 1024) {
                sizeTxt = new BigDecimal( result / (1024 * 1024) ).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " MB";
            } else if (result >= 1024 * 1024 * 1024) {
                sizeTxt = new BigDecimal( result / (1024 * 1024 * 1024) ).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " GB"; }
            // The task can finish before the view exists, so the label is only set when it is
            // present.
            if(tileCountView != null) { tileCountView.setText(sizeTxt); }

        }
    }

}
