/*
 * Lists saved waypoints, highest id first, from a CursorLoader on the waypoint content URI. A long
 * press lets the user edit, share or delete one waypoint, and the options menu shares or removes
 * all of them. The retained fragment starts its loader once in onCreate. Each new view builds a
 * fresh adapter that receives the loader's cursor in onLoadFinished. The host must implement
 * OnWayPointListener, checked in onAttach, and also ITripActivity, which provides the drawer, the
 * theme setting and the edit dialog. A single delete goes straight to the content provider, while
 * sharing and delete-all go through the host.
 */
package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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
import ibc.mobile.agroformap.adapters.WayPointListAdapter;
import ibc.mobile.agroformap.database.IbcProvider;

public class WayPointListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private WayPointListAdapter waypointAdapter;
    /**
     * Set in onAttach and cleared in onDetach; every use checks it for null first.
     */
    private OnWayPointListener mCallback;
    /**
     * Scoped to this fragment's LoaderManager. restartLoader reuses this id to replace the loader
     * made in onCreate.
     */
    private static final int WAYPOINTLOADER_ID = 3;
    private static final String WAYPOINT_RENAME_DIALOG_TAG = "fragment_rename_waypoint_dialog";
    private ImageView rightMenuButton;

    public static WayPointListFragment newInstance() {
        return new WayPointListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained instance: the loader is created once and survives configuration changes.
        setRetainInstance(true);
        LoaderManager.getInstance(this).initLoader(WAYPOINTLOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waypoint_list, container, false);
        // Each row binds the waypoint name into nameView; the cursor arrives later from the
        // loader. The adapter is made for the current activity each time the view is, as the
        // retained fragment outlives it, and takes over the cursor already loaded.
        String[] from = {"name"};
        int[] to = {R.id.nameView};
        waypointAdapter = new WayPointListAdapter(getActivity(), R.layout.fragment_waypoint_list_item, waypointAdapter != null ? waypointAdapter.swapCursor(null) : null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(waypointAdapter);

        rightMenuButton = view.findViewById(R.id.rightMenuButton);
        // The drawer belongs to the host, so the host must be an ITripActivity.
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ITripActivity)getActivity()).openRightDrawer();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Registering the list view makes a long press on a row open menu_waypointlist_context.
        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnWayPointListener fails here on attach, with a
            // message naming it.
            mCallback = (OnWayPointListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWayPointListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view makes its own adapter, which releases its binding with it.
        waypointAdapter.unbind();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_waypointlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both list-wide actions go to the host and count as handled even when no callback is
     * attached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share_pois) {
            if (mCallback != null) {
                mCallback.onWayPointsShare();
            }
            return true;
        } else if (id == R.id.action_waypoint_remove_all)
        {
            if (mCallback != null) {
                mCallback.onWayPointDeleteAll();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_waypointlist_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row id that the CursorAdapter takes from the cursor's _id column, so it
        // is the waypoint id, not the list position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        if (id == R.id.action_waypoint_edit) {
            editPoi((int)info.id);
            return true;
        }
        else if (id == R.id.action_waypoint_share) {
            if (mCallback != null) {
                // Sharing one waypoint is left to the host; if no callback is attached, the item
                // is still reported as handled.
                mCallback.onWayPointShare((int)info.id);
            }
            return true;
        }
        else if (id == R.id.action_waypoint_delete) {
            deleteWayPoint(info.id);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Editing is delegated to the host's marker dialog, keyed by the waypoint id.
     */
    private void editPoi(int poiId) {
        ((ITripActivity)getActivity()).showMarkerDialog(poiId, null);
    }

    private void deleteWayPoint(long pid)
    {
        // Appends the id to the collection URI, so id 7 gives WAYPOINT_URI + "/7". The provider
        // then deletes only that row, since no selection is passed.
        getActivity().getContentResolver().delete(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + pid), null, null);
    }

    private void deleteAllWaypoints() {
        getActivity().getContentResolver().delete(IbcProvider.WAYPOINT_URI, null, null);
    }

    //WAYPOINT LOADER
    public void restartLoader() {
        // Discards the current query and runs onCreateLoader again, so a fresh cursor arrives
        // through onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(WAYPOINTLOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // _id is what the CursorAdapter uses as the row id, and name feeds each row's label. Rows
        // are ordered by highest id first.
        String[] projection = {
                "_id",
                "name",
                "stamp",
                "latitude",
                "longitude",
                "notes",
                "showing",
        };

        String sortOrder = "_id DESC";
        return new CursorLoader(getActivity(), IbcProvider.WAYPOINT_URI, projection, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ListView listView = getListView();
        // The background is set again on every load, so a change to the invert setting shows the
        // next time data arrives.
        if (((ITripActivity)getActivity()).isInvertEnabled()) {
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
        } else {
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
        }
        // swapCursor hands back the previous cursor without closing it, since the loader owns its
        // cursors.
        waypointAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        waypointAdapter.swapCursor(null);
    }

    /**
     * Waypoint actions left to the host: sharing all, sharing one by id, and deleting all. Single
     * deletes do not pass through it.
     */
    public interface OnWayPointListener {
        void onWayPointsShare();
        void onWayPointShare(int wayPointId);
        void onWayPointDeleteAll();
    }
}
