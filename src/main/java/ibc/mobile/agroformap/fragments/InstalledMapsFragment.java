/*
 * Lists installed maps from the provider's map table through a CursorLoader and lets the user
 * uninstall one from a long-press context menu. onCreate builds the adapter with no cursor and
 * starts loader 3. onLoadFinished tints the list for the host's invert mode and swaps in the query
 * result, and onLoaderReset swaps it out. Uninstall requests are not carried out here; they go to
 * the host activity, which must implement both OnInstalledMapsFragmentListener and ITripActivity.
 * restartLoader lets callers run the query again after a change.
 */
package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.database.Cursor;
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

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.InstalledMapsAdapter;
import ibc.mobile.agroformap.database.IbcProvider;

public class InstalledMapsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id shared by initLoader and restartLoader, so a restart replaces the query started in
     * onCreate rather than adding a second one.
     */
    public static final int INSTALLED_LOADER_ID = 3;
    private ImageView rightMenuButton;
    private InstalledMapsAdapter installedAdapter;
    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, uninstallMap does
     * nothing.
     */
    public OnInstalledMapsFragmentListener mCallback;

    /**
     * @return A new instance of fragment InstalledMapsFragment.
     */
    public static InstalledMapsFragment newInstance() {
        return new InstalledMapsFragment();
    }

    public InstalledMapsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] fromColumns = {"name"};
        int[] toViews = {R.id.nameView};
        // Starts with a null cursor, so rows appear only once onLoadFinished swaps one in. The
        // flag makes the adapter register a content observer on the cursor it holds. The name
        // column fills nameView in each fragment_mapfile_item row.
        installedAdapter = new InstalledMapsAdapter(
                getActivity(), R.layout.fragment_mapfile_item,
                null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(installedAdapter);

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(INSTALLED_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_installed_list, container, false);

        rightMenuButton = view.findViewById(R.id.rightMenuButton);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Requires the host to implement ITripActivity; any other activity throws
                // ClassCastException here on click.
                ITripActivity parentActivity = (ITripActivity) getActivity();
                parentActivity.openRightDrawer();

            }
        });
        return view;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreate because getListView needs the view built in
        // onCreateView; a long-press on a row then opens the menu from onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, naming the activity in the message, if the host does not
            // implement the listener, instead of failing later at the first uninstall.
            mCallback = (InstalledMapsFragment.OnInstalledMapsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInstalledMapsFragmentListener");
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
        inflater.inflate(R.menu.menu_installed_map_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.action_uninstall_map) {
            // info.id is the adapter's id for the long-pressed row; it is narrowed to int before
            // it reaches the host.
            uninstallMap(info.id);
        }

        return super.onContextItemSelected(item);
    }

    private void uninstallMap(long mapId){
        if (mCallback != null) {
            mCallback.onUninstallMap((int) mapId);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnInstalledMapsFragmentListener {
        public void onUninstallMap(int id);
    }

    public void restartLoader(){
        getLoaderManager().restartLoader(INSTALLED_LOADER_ID, null, this);
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Rows whose download_id equals 0 are selected, newest _id first; _id is projected because
        // cursor adapters read row ids from it.
        String[] projection = { "_id"
                , "name"
                , "size"
                , "stamp"
                , "showing"
                , "downloaded"
                , "download_id"};
        return new CursorLoader(getActivity(), IbcProvider.MAP_URI,
                projection,
                "download_id = ?",
                new String[] {"0"},
                "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ListView listView = getListView();

        // The background follows the host's invert setting on every load, so a restart after the
        // setting changes repaints the list.
        if(((ITripActivity)getActivity()).isInvertEnabled()){
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
        }else{
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
        }
        installedAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader's cursor is released.
        installedAdapter.swapCursor(null);
    }
}
