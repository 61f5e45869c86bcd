/*
 * Shows one row per waypoint from the adapter's cursor: name, stamp, notes, and a position built
 * from latitude and longitude by LatLonFormat. newView inflates a row and caches its views in a
 * ViewHolder tag. bindView fills that row, applies day/night colours read on each bind, and wires
 * the show, snap and navigate buttons to the host activity through OnWayPointListListener. A
 * binding to LocationService lets the row of the waypoint currently being routed to show an
 * activated navigation icon.
 */
package ibc.mobile.agroformap.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.LatLonFormat;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class WayPointListAdapter extends SimpleCursorAdapter {

	private LayoutInflater layoutInflater;
	private LocationService mService;
	/**
	 * True only between onServiceConnected and onServiceDisconnected; bindView tests it before
	 * reading mService.
	 */
	private boolean mBound = false;
    public OnWayPointListListener waypointListCallback;   
	private Context context;
	private PreferencesFacade dayNightPrefs;
	
	public WayPointListAdapter(
			Context context, 
			int layout, 
			Cursor c, 
			String[] from, 
			int[] to, 
			int flags) {
		
		super(context, layout, c, from, to, flags);
		this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // The cast throws unless the context is an ITripActivity, and the assignment compiles only
        // because ITripActivity is an OnWayPointListListener.
        waypointListCallback = (ITripActivity)context;
        
		dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));

		Intent intent = new Intent(this.context, LocationService.class);
		// Binding is asynchronous, so rows bound before onServiceConnected always get the plain
		// navigation icon. It is made on the application context, since the retained list
		// outlives its activity, and is released by unbind().
		this.context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService keeps its stale reference, which is why bindView checks mBound first.
            mBound = false;
        }
    };

	/** Releases the service binding; the list that owns this adapter calls it when it is destroyed. */
	public void unbind() {
		this.context.getApplicationContext().unbindService(mConnection);
	}
	
	/**
	 * Implemented by the host activity; each method receives the row's _ID and an action derived
	 * from the row's showing flag.
	 */
	public interface OnWayPointListListener {
		public void onWayPointListShowClick(Integer idWayPoint, Integer action);
		public void onWayPointListSnapClick(Integer idWayPoint, Integer action);
		public void onWayPointListNavClick(Integer idWayPoint, Integer action);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
  
        final View rowView = layoutInflater.inflate(R.layout.fragment_waypoint_list_item, parent, false);
        // Created once per inflated row and kept as the row's tag, so rebinding a recycled row
        // needs no view lookups.
        ViewHolder viewHolder = new ViewHolder(rowView);
        rowView.setTag(viewHolder);
        return rowView;
	}
    
	private class ViewHolder {
        public TextView nameView;
        public TextView stampView;
        public TextView positionView;
        public TextView notesView;

        public TextView stampLabel;
        public TextView positionLabel;
        public TextView notesLabel;

        public ImageView showView;
        public ImageView snapView;
        public ImageView navView;

        public ViewHolder(View row) {

            stampView = row.findViewById(R.id.stampView);
            stampLabel = row.findViewById(R.id.stampLabel);
			nameView = row.findViewById(R.id.nameView);
            positionView = row.findViewById(R.id.positionView);
            positionLabel = row.findViewById(R.id.positionLabel);
            notesView = row.findViewById(R.id.notesView);
            showView = row.findViewById(R.id.showView);
            notesLabel = row.findViewById(R.id.notesLabel);

            snapView = row.findViewById(R.id.snapView);
            navView = row.findViewById(R.id.navView);
        }
    }
    
	@Override
	public void bindView(View rowView, final Context context, Cursor cursor) {

		boolean isNight = dayNightPrefs.getBoolean("invert", false);
		rowView.setBackgroundColor(context.getResources().getColor(isNight ? R.color.ui_dark : R.color.ui_light));
        // Relies on the tag that newView always sets.
        ViewHolder viewHolder = (ViewHolder)rowView.getTag();
        final Integer idWayPoint = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));

        viewHolder.nameView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        viewHolder.stampLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.stampView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.stampView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
        viewHolder.notesLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.notesView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.notesView.setText(cursor.getString(cursor.getColumnIndexOrThrow("notes")));

    	double lat=cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
    	double lon=cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        viewHolder.positionLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.positionView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        // Each coordinate is formatted by LatLonFormat.toGM and followed by its hemisphere, and
        // the two are joined by a space, latitude first.
        viewHolder.positionView.setText(
        	LatLonFormat.toGM(lat) + LatLonFormat.getLatitudeHemisphere(lat) +
        	" " + LatLonFormat.toGM(lon) + LatLonFormat.getLongitudeHemisphere(lon));
        	
        // Captured by the click listeners together with idWayPoint, so a click reports the flag as
        // it was at bind time.
        final int  showMark =  cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        
        viewHolder.showView.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		// XOR with 1 turns 0 into 1 and 1 into 0, asking the host to flip the waypoint's
        		// visibility.
        		waypointListCallback.onWayPointListShowClick(idWayPoint, showMark^1);
        	}
        	
        });

        viewHolder.snapView.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		// Snap, like navigate below, passes the current flag unchanged.
        		waypointListCallback.onWayPointListSnapClick(idWayPoint, showMark);
        	}
        	
        });
        
        viewHolder.navView.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		waypointListCallback.onWayPointListNavClick(idWayPoint, showMark);
        	}
        	
        });
        
		// Both icon branches run on every bind because recycled rows keep the icon of the waypoint
		// they showed before.
		if(showMark==1){
			viewHolder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
		}
		else{
	        viewHolder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
		}
		
		// Short-circuiting on mBound keeps mService from being read before binding. The activated
		// icon marks the waypoint the service routes to when its routing type is 1.
		if(mBound && (mService.getRoutingType().equals(1)) && (mService.getWptId().equals(idWayPoint))){
			viewHolder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon_activated));
		}
		else {
	        // Resets the icon for recycled rows that last showed the active target.
	        viewHolder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon));
		}

	}
	
}
