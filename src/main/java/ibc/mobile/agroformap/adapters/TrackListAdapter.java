/*
 * Shows one row per track from the adapter's cursor. bindView adds the point count, total length,
 * average speed and duration, which it computes from a separate aggregate query over that track's
 * points. newView inflates a row and caches its child views in a ViewHolder tag, and bindView
 * reuses that holder each time a row is rebound. Row colours follow a day/night flag that is
 * re-read on every bind. A binding to LocationService lets bindView highlight the track currently
 * being recorded and hide that row's buttons, and button clicks go to the hosting activity through
 * OnTrackListListener.
 */
package ibc.mobile.agroformap.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.IBinder;
import android.preference.PreferenceManager;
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
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class TrackListAdapter extends SimpleCursorAdapter {

	private LayoutInflater layoutInflater;
	private LocationService mService;
	/**
	 * Guards every use of mService: it becomes true only in onServiceConnected and false again in
	 * onServiceDisconnected.
	 */
	private boolean mBound = false;
    public OnTrackListListener trackListCallback;   
	private SharedPreferences preferences;
	private Context context;
	private PreferencesFacade dayNightPrefs;
	
	public TrackListAdapter(
			Context context, 
			int layout, 
			Cursor c, 
			String[] from, 
			int[] to, 
			int flags) {
		
		super(context, layout, c, from, to, flags);
		this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // The cast throws ClassCastException unless the context is an ITripActivity, and the
        // assignment compiles only because ITripActivity is itself an OnTrackListListener.
        trackListCallback = (ITripActivity)context;
        
		Intent intent = new Intent(this.context, LocationService.class);
		// Binding completes asynchronously. Until onServiceConnected runs, mService is null and
		// mBound is false, so rows bound earlier get the normal, non-tracking styling. It is made
		// on the application context, since the retained list outlives its activity, and is
		// released by unbind().
		this.context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// The flag stored under key "invert" here is read afresh in every bindView, so a day/night
		// change shows as soon as rows are rebound.
		dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

    /**
     * Stores the bound service and its state in mService and mBound; bindView only reads them.
     */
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
            // mService keeps its old reference here, so any reader must test mBound first, as
            // bindView does.
            mBound = false;
        }
    };

	/** Releases the service binding; the list that owns this adapter calls it when it is destroyed. */
	public void unbind() {
		this.context.getApplicationContext().unbindService(mConnection);
	}
	
	/**
	 * Implemented by the hosting activity; idTrack is the row's _ID and action is the value
	 * bindView works out for each button.
	 */
	public interface OnTrackListListener {
		public void onTrackListShowClick(Integer idTrack, Integer action);
		public void onTrackListSnapClick(Integer idTrack, Integer action);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
  
        final View rowView = layoutInflater.inflate(R.layout.fragment_track_list_item, parent, false);
        // Lookups are done once per inflated row; recycled rows skip newView and get their holder
        // back through the tag in bindView.
        ViewHolder viewHolder = new ViewHolder(rowView);
        rowView.setTag(viewHolder);
        return rowView;
	}
    
	private class ViewHolder {
        public TextView nameView;
        public TextView pointsView;
        public TextView lengthView;
        public TextView avgSpeedView;
        public TextView durationView;
        public TextView iniStampView;

        public TextView pointsLabel;
        public TextView lengthLabel;
        public TextView avgSpeedLabel;
        public TextView durationLabel;
        public TextView iniStampLabel;

        public ImageView showView;
        public ImageView snapView;

        public ViewHolder(View row) {
            nameView = row.findViewById(R.id.nameView);
            pointsView = row.findViewById(R.id.pointsView);
            lengthView = row.findViewById(R.id.lengthView);
            avgSpeedView = row.findViewById(R.id.avgSpeedView);
            durationView = row.findViewById(R.id.durationView);
            iniStampView = row.findViewById(R.id.iniStampView);
            
            pointsLabel = row.findViewById(R.id.pointsLabel);
            lengthLabel = row.findViewById(R.id.lengthLabel);
            avgSpeedLabel = row.findViewById(R.id.avgSpeedLabel);
            durationLabel = row.findViewById(R.id.durationLabel);
            iniStampLabel = row.findViewById(R.id.iniStampLabel);

            showView = row.findViewById(R.id.showView);
            snapView = row.findViewById(R.id.snapView);
        }
    }
    
	@Override
	public void bindView(View rowView, final Context context, Cursor cursor) {

		boolean isNight = dayNightPrefs.getBoolean("invert", false);
		rowView.setBackgroundColor(context.getResources().getColor(isNight ? R.color.ui_dark : R.color.ui_light));
        // Assumes the row came from newView, which always sets a ViewHolder tag.
        ViewHolder viewHolder = (ViewHolder)rowView.getTag();
        final Integer idTrack = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        viewHolder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        // The track's stored visibility flag; the click listeners below capture it, together with
        // idTrack, at bind time.
        final int showMark =  cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        
        // Runs one aggregate query per bound row over the point rows whose track_id matches,
        // giving a single row with the count, summed span_length, mean speed and latest stamp.
        final Cursor cursorTrackPoints = context.getContentResolver().query(
        		IbcProvider.TRACKPOINT_URI, 
        		new String[] {
                	"COUNT(*) as puntos",
                	"SUM(span_length) as total_length",
        			"AVG(speed) as avg_speed",
           			"MAX(stamp) as last_stamp"
        		}, 
        		"track_id = ?", 
        		new String[] { idTrack.toString() },
        		null);
        
        if(cursorTrackPoints!=null){
        	// An aggregate query without GROUP BY yields exactly one row, so moving to the first
        	// row is enough; COUNT(*) is 0 for a track with no points.
        	cursorTrackPoints.moveToFirst();

            // Puntos           
            viewHolder.pointsLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
            viewHolder.pointsView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	viewHolder.pointsView.setText(
        			cursorTrackPoints.getString(cursorTrackPoints.getColumnIndexOrThrow("puntos")));
        	
        	// Longitud total
        	Double length=cursorTrackPoints.getDouble(cursorTrackPoints.getColumnIndexOrThrow("total_length"));
        	viewHolder.lengthLabel.setTextColor(isNight ? context.getResources().getColor(R.color.ui_light) : context.getResources().getColor(R.color.ui_dark));
        	viewHolder.lengthView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	// The unit comes from default preferences, falling back to the resource default, and
        	// the same unit is used for both distance and speed.
        	String measureUnit = preferences.getString("measureUnit", context.getResources().getString(R.string.pref_measure_unit_default));
        	viewHolder.lengthView.setText(FormatUtils.formatDistance(length, measureUnit));
        	
        	// Velocidad promedio
            Double speed = cursorTrackPoints.getDouble(cursorTrackPoints.getColumnIndexOrThrow("avg_speed"));
        	viewHolder.avgSpeedLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	viewHolder.avgSpeedView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	viewHolder.avgSpeedView.setText(FormatUtils.formatSpeed(speed, measureUnit));
        	
        	viewHolder.durationLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	viewHolder.durationView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	
        	viewHolder.iniStampLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	viewHolder.iniStampView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        	
            try {
            	// The start time comes from the track row and the end time from the newest point;
            	// both must match this pattern or parse throws.
            	Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
        				parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini")));
            	
            	Date endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
        				parse(cursorTrackPoints.getString(cursorTrackPoints.getColumnIndexOrThrow("last_stamp")));

            	// Milliseconds from start to last point; for example, a track started at 10:00:00
            	// whose last point is at 11:30:00 gives 5400000.
            	long duration  = endDate.getTime() - startDate.getTime();

            	// Duration from the track start to its last point, as HH:mm:ss
            	double hours=(double)TimeUnit.MILLISECONDS.toSeconds(duration)/3600.0D;
            	double minutes=(hours-Math.floor(hours))*60.0D;
            	double seconds=(minutes-Math.floor(minutes))*60.0D;
            	viewHolder.durationView.setText(
            			String.format("%02d", (int)Math.floor(hours))+":"+
            			String.format("%02d", (int)Math.floor(minutes))+":"+
            			String.format("%02d", (int)Math.floor(seconds)));
            	viewHolder.iniStampView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini")));
            }
            catch(Exception e){
            	e.printStackTrace();
            	viewHolder.durationView.setText("");
            	viewHolder.iniStampView.setText("");
            }
        	
        	// Each bind opens its own aggregate cursor, which is closed here once its values have
        	// been copied into the views.
        	cursorTrackPoints.close();
        	
        }
        else {
        	
        	viewHolder.pointsView.setText("");
	        viewHolder.lengthView.setText("");
	        viewHolder.avgSpeedView.setText("");
	        viewHolder.durationView.setText("");
	        viewHolder.iniStampView.setText("");

        }
        
        viewHolder.showView.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		// showMark^1 turns 0 into 1 and 1 into 0, so the callback receives the visibility
        		// the user is asking for.
        		trackListCallback.onTrackListShowClick(idTrack, (showMark^1));
        	}        	
        });

        viewHolder.snapView.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		// Unlike the show button, the snap button passes the current flag unchanged.
        		trackListCallback.onTrackListSnapClick(idTrack, showMark);
        	}        	
        });
        
		// Both branches set the icon because rows are recycled and would otherwise keep the
		// previous track's icon.
		if(showMark==1){
	        viewHolder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
		}
		else{
	        viewHolder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
		}
		
		// Testing mBound first keeps mService from being dereferenced before the connection
		// exists. A match marks the track being recorded: its name turns red and its show and snap
		// buttons are hidden.
		if(mBound && mService.isTracking() && idTrack.equals(mService.getTrackId())){

			viewHolder.nameView.setTextColor(Color.RED);
	        viewHolder.showView.setVisibility(View.INVISIBLE);
	        viewHolder.snapView.setVisibility(View.INVISIBLE);
		}
		else {
			// Restores colour and visibility, since a recycled row may last have shown the
			// recording track.
			viewHolder.nameView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
	        viewHolder.showView.setVisibility(View.VISIBLE);
	        viewHolder.snapView.setVisibility(View.VISIBLE);
		}
	}
}
