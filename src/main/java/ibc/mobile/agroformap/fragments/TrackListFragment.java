/*
 * Lists saved tracks, highest id first, from a CursorLoader on the track content URI, and routes
 * per-track and list-wide actions to the host activity. The retained fragment starts its loader
 * once in onCreate. Each new view builds a fresh adapter, and onLoadFinished swaps the loader's
 * cursor into it. The host must implement OnTrackListFragmentListener, checked in onAttach, and
 * also ITripActivity, which is cast to for the drawer, tracking state, theme and sharing. While a
 * view exists, location_update broadcasts restart the loader, but only while tracking is on.
 */
package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import ibc.mobile.agroformap.adapters.TrackListAdapter;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.dialogs.TrackNameDialogFragment;

public class TrackListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private TrackListAdapter trackAdapter;
    /**
     * Set in onAttach and cleared in onDetach; every use checks it for null first.
     */
    public OnTrackListFragmentListener trackListCallback;
    /**
     * Loader ids are scoped to this fragment's LoaderManager. restartLoader must use the same id
     * to replace the loader made in onCreate.
     */
    private static final int TRACKLOADER_ID = 2;

    private static final String TRACK_RENAME_DIALOG_TAG = "fragment_rename_track_dialog";

    private ImageView rightMenuButton;

    /**
     * Actions the fragment leaves to its host: sharing all tracks, deleting one track by id, and
     * deleting all tracks.
     */
    public interface OnTrackListFragmentListener {
        void onTracksShare();
        void onTrackListDelete(int trackId);
        void onTrackDeleteAll();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here on attach, with a message
            // naming it, instead of at the first menu action.
            trackListCallback = (OnTrackListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTrackListFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        trackListCallback = null;
    }

    public static TrackListFragment newInstance() {
        return new TrackListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the loader created here is
        // set up once and survives rotation.
        setRetainInstance(true);
        // Passing this as the callbacks means onCreateLoader builds the query, and onLoadFinished
        // and onLoaderReset feed the adapter.
        LoaderManager.getInstance(this).initLoader(TRACKLOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_list, container, false);
        // Each row binds the track's start stamp into nameView. The adapter starts without a
        // cursor until the loader delivers one. It is made for the current activity each time the
        // view is, as the retained fragment outlives it, and takes over the cursor already loaded.
        String[] from = {"stamp_ini"};
        int[] to = {R.id.nameView};
        trackAdapter = new TrackListAdapter(getActivity(), R.layout.fragment_track_list_item, trackAdapter != null ? trackAdapter.swapCursor(null) : null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(trackAdapter);

        rightMenuButton = view.findViewById(R.id.rightMenuButton);
        // The drawer belongs to the host, so the host must be an ITripActivity.
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ITripActivity)getActivity()).openRightDrawer();
            }
        });
        // The receiver is paired with onDestroyView, which unregisters it from the same activity.
        getActivity().registerReceiver(mReceiver, new IntentFilter("location_update"), Context.RECEIVER_NOT_EXPORTED);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered with each view, on the activity of that view.
        getActivity().unregisterReceiver(mReceiver);
        trackAdapter.unbind();
    }

    /**
     * Discards the current query and runs onCreateLoader again, so a new cursor arrives through
     * onLoadFinished. It is public so the host or the receiver can force a refresh.
     */
    public void restartLoader() {
        LoaderManager.getInstance(this).restartLoader(TRACKLOADER_ID, null, this);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActivity() is null once the fragment is detached, and the cast fails for a host
            // without ITripActivity. Both exceptions are caught and printed instead of escaping
            // from onReceive.
            try {
                if (((ITripActivity) getActivity()).isTracking())
                    restartLoader();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering the list view makes a long press on a row open menu_tracklist_context,
        // handled in onContextItemSelected.
        setHasOptionsMenu(true);
        registerForContextMenu(getListView());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tracklist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both list-wide actions go to the host and count as handled even when no callback is
     * attached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share_tracks) {
            if (trackListCallback != null) {
                trackListCallback.onTracksShare();
            }
            return true;
        } else if (id == R.id.action_track_remove_all)
        {
            if (trackListCallback != null) {
                trackListCallback.onTrackDeleteAll();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The per-row menu is inflated with the activity's inflater.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_tracklist_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row id that the CursorAdapter reads from the cursor's _id column, so it
        // is the track id rather than the list position. It is narrowed to int for the callbacks.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        if (id == R.id.action_track_change_name) {
            changeName((int)info.id);
            return true;
        }
        else if (id == R.id.action_track_share) {
            // If the host is not an ITripActivity, sharing does nothing, but the item is still
            // reported as handled.
            if (getActivity() instanceof ITripActivity) {
                ((ITripActivity)getActivity()).onTrackShare((int)info.id);
            }
            return true;
        }
        else if (id == R.id.action_track_delete) {
            // Deletion goes through the host callback; nothing is removed if no callback is
            // attached.
            deleteTrack(info.id);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void deleteAllTracks() {
        getActivity().getContentResolver().delete(IbcProvider.TRACK_URI, null, null);
        getActivity().getContentResolver().delete(IbcProvider.TRACKPOINT_URI, null, null);
    }

    /**
     * Opens the rename dialog for the given track id under a fixed tag.
     */
    private void changeName(int trackId) {
        TrackNameDialogFragment.newInstance(trackId)
                .show(getActivity().getSupportFragmentManager(), TRACK_RENAME_DIALOG_TAG);
    }

    private void deleteTrack(long trackId)
    {
        if (trackListCallback != null) {
            trackListCallback.onTrackListDelete((int)trackId);
        }
    }

    //////////////TRACK-LOADER///////////////////////
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // _id is what the CursorAdapter uses as the row id, and stamp_ini feeds each row's label.
        // Rows are ordered by highest id first.
        String[] projection = {
                "_id",
                "name",
                "stamp_ini",
                "stamp_end",
                "showing",
        };

        String sortOrder = "_id DESC";
        return new CursorLoader(getActivity(), IbcProvider.TRACK_URI, projection, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The background is set again on every load, so a change to the invert setting shows the
        // next time data arrives.
        ListView listView = getListView();
        if (((ITripActivity)getActivity()).isInvertEnabled()) {
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_dark));
        } else {
            listView.setBackgroundColor(getActivity().getResources().getColor(R.color.ui_light));
        }
        // swapCursor returns the previous cursor without closing it, since the loader owns and
        // closes its cursors.
        trackAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        trackAdapter.swapCursor(null);
    }
}
