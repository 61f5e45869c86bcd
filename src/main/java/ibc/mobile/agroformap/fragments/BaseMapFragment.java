/*
 * Hosts the map files screen as a tab host of three child fragments: downloaded map files, tile
 * zips and base layers. checkDbMapsConsistency reconciles the map and tile map rows that still
 * carry a download id with the system DownloadManager. It deletes rows whose download is gone and
 * clears the id once a download has finished with the expected size. The public refresh methods
 * find a child by tag and act only when it exists and, for most of them, only when it is visible.
 */
package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;

public class BaseMapFragment extends Fragment {
	private FragmentTabHost tabHost;
	private Menu mainMenu;
	
	public static BaseMapFragment newInstance() {
		return new BaseMapFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as tabHost outlive the
        // activity and its views, which is why onDestroyView drops the view reference.
        setRetainInstance(true);        
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_base_map, container, false);
        Resources resources = getActivity().getResources();
        
        tabHost = rootView.findViewById(R.id.tabhost);
        // Uses the child fragment manager, so the tab fragments belong to this fragment and the
        // refresh methods look them up through it. Tab content goes in R.id.tabcontent.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent);
        
        // The tags given here are the ones the refresh methods search for, and each tab fragment
        // receives this fragment's own arguments.
        tabHost.addTab(tabHost.newTabSpec("fragment_map_custom_tag").setIndicator(getActivity().getResources().getString(R.string.label_down_folder), resources.getDrawable(R.drawable.itrip_layers_w)),
				MapFilesListFragment.class, getArguments());

        tabHost.addTab(tabHost.newTabSpec("fragment_zips_map_tag").setIndicator(getActivity().getResources().getString(R.string.label_tiles), resources.getDrawable(R.drawable.itrip_layers_w)),
        		ZipsListFragment.class, getArguments());

        tabHost.addTab(tabHost.newTabSpec("fragment_base_layers_tag").setIndicator(getActivity().getResources().getString(R.string.title_base_layers), resources.getDrawable(R.drawable.itrip_layers_w)),
                BaseLayersFragment.class, getArguments());
        
        return rootView;
    }
	public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
        // Asks for onCreateOptionsMenu to be called, which adds menu_mapfiles to the activity
        // menu.
        setHasOptionsMenu(true);
    }
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    inflater.inflate(R.menu.menu_mapfiles, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
	    // No item is handled here; every selection passes to the superclass.
	    switch(item.getItemId()){
	        default:
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the retained fragment holds no view from a destroyed layout.
		tabHost = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	/**
	 * A download_id of 0 marks a finished entry, so only rows still tied to a download are
	 * checked: first in the map table, then in the tile map table.
	 */
	public void checkDbMapsConsistency(){
		DownloadManager dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query downloadQuery = new DownloadManager.Query();
		Cursor cur = getActivity().getContentResolver().query(IbcProvider.MAP_URI,
															   new String[] { "_id", "name", "size", "download_id", "showing" },
															   "download_id <> ?",
															   new String[] {"0"}, null);
		if(cur!=null){
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				int id = cur.getInt(cur.getColumnIndexOrThrow("download_id"));
				String name = cur.getString(cur.getColumnIndexOrThrow("name"));
				int size = cur.getInt(cur.getColumnIndexOrThrow("size"));

				// One query object is reused, and each row replaces its id filter before the
				// DownloadManager is asked.
				downloadQuery.setFilterById(id);
				Cursor c = dm.query(downloadQuery);
				if (c!=null) {
					if (c.getCount()==0) {
						// Download aborted. Remove database entry.
						getActivity().getContentResolver()
											.delete(IbcProvider.MAP_URI,
														"download_id = ?",
														new String[] { Integer.toString(id) });
					} else {
						c.moveToFirst();
						int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						int totalsize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						int soFar = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						// A row is marked done only when the download succeeded and both the
						// reported total and the bytes so far equal the stored size. For example,
						// stored 5000, total 5000 and so far 4000 leaves the row untouched, as
						// does any running, paused or failed download.
						if((status == DownloadManager.STATUS_SUCCESSFUL)&&(totalsize==size)&&(soFar==size)){
							ContentValues cv = new ContentValues();
							cv.put("download_id", 0);
							getActivity().getContentResolver()
												.update(IbcProvider.MAP_URI, cv,
															"download_id = ?",
															new String[]{Integer.toString(id)});
						}
					}
					// Closed after each row, so only one DownloadManager cursor is open at a time.
					c.close();
				} else {
					// Download missing. Remove database entry.
					getActivity().getContentResolver()
										.delete(IbcProvider.MAP_URI,
													"download_id = ?",
													new String[]{Integer.toString(id)});
				}
				cur.moveToNext();
			}
			cur.close();
		}
		// Ahora los tiles.		
		cur = getActivity().getContentResolver().query(IbcProvider.TILEMAP_URI,
															   new String[] { "_id", "name", "download_id", "showing", "size" },
															   "download_id <> ?",
															   new String[] {"0"}, null);
		// Same reconciliation as for maps, applied to TILEMAP_URI rows.
		if(cur!=null){
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				int id = cur.getInt(cur.getColumnIndexOrThrow("download_id"));
				String name = cur.getString(cur.getColumnIndexOrThrow("name"));
				int size = cur.getInt(cur.getColumnIndexOrThrow("size"));
				downloadQuery.setFilterById(id);
				Cursor c = dm.query(downloadQuery);
				if (c!=null) {
					if (c.getCount()==0) {
						// Download aborted. Remove database entry.
						getActivity().getContentResolver()
											.delete(IbcProvider.TILEMAP_URI,
														"download_id = ?",
														new String[] { Integer.toString(id) });
					} else {
						c.moveToFirst();
						int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						int totalsize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						int soFar = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						if((status == DownloadManager.STATUS_SUCCESSFUL)&&(totalsize==size)&&(soFar==size)){
							ContentValues cv = new ContentValues();
							cv.put("download_id", 0);
							getActivity().getContentResolver()
												.update(IbcProvider.TILEMAP_URI, cv,
															"download_id = ?",
															new String[]{Integer.toString(id)});
						}
					}
					c.close();
				} else {
					// Download missing. Remove database entry.
					getActivity().getContentResolver()
										.delete(IbcProvider.TILEMAP_URI,
													"download_id = ?",
													new String[]{Integer.toString(id)});
				}
				cur.moveToNext();
			}
			cur.close();
		}		
	}
	
	public void refreshDownloadMapList(){
		// Each lookup returns null when no child has that tag, and the refresh runs only on a
		// visible fragment.
		MapFilesFragment mml = (MapFilesFragment)getChildFragmentManager().findFragmentByTag("fragment_map_library_tag");
		if(mml!=null){
			if(mml.isVisible())
				mml.refreshList();
		}
		MapFilesListFragment mfhf = (MapFilesListFragment)getChildFragmentManager().findFragmentByTag("fragment_map_custom_tag");
		if(mfhf!=null){
			if(mfhf.isVisible())
				mfhf.refreshDataSet();
		}
	}
	
	public void refreshInstalledMapList(){
		InstalledMapsFragment mf = (InstalledMapsFragment)getChildFragmentManager().findFragmentByTag("fragment_installed_map_tag");
		if(mf!=null){
			if(mf.isVisible())
				mf.restartLoader();
		}
	}
	
	public void refreshZipMapList(){
		ZipsListFragment mf = (ZipsListFragment) getChildFragmentManager().findFragmentByTag("fragment_zips_map_tag");
		if(mf!=null){
			if(mf.isVisible())
				mf.refreshDataSet();
		}
	}
	
	public void refreshTileImageType(String imageType) {
		// Unlike the list refreshes, this one runs whether or not the fragment is visible.
		ZipMapsFragment mf = (ZipMapsFragment) getChildFragmentManager().findFragmentByTag("fragment_zips_map_tag");
		if(mf!=null){
			mf.refreshTileImageType(imageType);
		}
	}
}
