/*
 * Shows one row per map file from the adapter's cursor, with its name, its stamp, and its size
 * converted from bytes to megabytes with one decimal. newView inflates a row and keeps its views
 * in a ViewHolder tag that bindView reuses, and colours follow the day/night flag read on each
 * bind. The row's single show button reports a toggled visibility flag to the host activity
 * through OnZipMapsListener.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.database.Cursor;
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

import java.math.BigDecimal;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class ZipMapsAdapter extends SimpleCursorAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
	private PreferencesFacade dayNightPrefs;
  
	public ZipMapsAdapter(
			Context context, 
			int layout, 
			Cursor c, 
			String[] from, 
			int[] to, 
			int flags) {
		
		super(context, layout, c, from, to, flags);
		this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // mCallback is declared further down but assigned here. The cast throws unless the context
        // is an ITripActivity, and this compiles only because ITripActivity is an
        // OnZipMapsListener.
        mCallback = (ITripActivity)context;
		dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
	}
	
	/**
	 * Implemented by the host activity; idMap is the row's _ID and action is the requested
	 * visibility flag.
	 */
	public interface OnZipMapsListener {
		public void onZipMapShowClick(Integer idMap, Integer action);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
  
        final View rowView = layoutInflater.inflate(R.layout.fragment_zipfile_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(rowView);
        rowView.setTag(viewHolder);
        return rowView;
	}
    
	/**
	 * Static, so holders keep no reference to the adapter; one is made per inflated row.
	 */
	private static class ViewHolder {
        public TextView nameView;
        public TextView sizeLabel;
        public TextView sizeView;
        public ImageView fileTypeView;
        public ImageView showView;
  
        public TextView dateLabel;
        public TextView dateView;

    	public TextView updateLabelView;
    	
    	public TextView updateView;

        public ViewHolder(View row) {
            nameView = row.findViewById(R.id.nameView);
            showView = row.findViewById(R.id.showView);
            fileTypeView = row.findViewById(R.id.fileTypeView);

            nameView = row.findViewById(R.id.nameView);
            sizeLabel = row.findViewById(R.id.sizeLabel);
            sizeView = row.findViewById(R.id.sizeView);
            dateLabel = row.findViewById(R.id.dateLabel);
            dateView= row.findViewById(R.id.dateView);
            updateView = row.findViewById(R.id.updateView);
            updateLabelView = row.findViewById(R.id.updateLabelView);
        }
    }
    
	public OnZipMapsListener mCallback;
	
	@Override
	public void bindView(View rowView, final Context context, Cursor cursor) {

		boolean isNight = dayNightPrefs.getBoolean("invert", false);
		rowView.setBackgroundColor(context.getResources().getColor(isNight ? R.color.ui_dark : R.color.ui_light));
        // Relies on the tag that newView always sets.
        ViewHolder viewHolder = (ViewHolder)rowView.getTag();

        final Integer idMap = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        viewHolder.nameView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        viewHolder.dateLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.dateView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.dateView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
        viewHolder.sizeLabel.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
        viewHolder.sizeView.setTextColor(context.getResources().getColor(isNight ? R.color.ui_light : R.color.ui_dark));
  
        // size is in bytes
    	BigDecimal size=new BigDecimal(cursor.getInt(cursor.getColumnIndexOrThrow("size"))/1048576.0).
    			setScale(1, BigDecimal.ROUND_HALF_UP);	
        // The size is divided by 1048576 (2^20) and rounded half up to one decimal: 5505024 bytes
        // gives 5.25, shown as "5.3mb".
        viewHolder.sizeView.setText(Double.toString(size.doubleValue())+"mb");
        
        // Boxed as Integer; it is unboxed for the XOR in the listener and compared with equals
        // below.
        final Integer  showMark =  cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        
        viewHolder.showView.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		// XOR with 1 swaps 0 and 1, so the host receives the visibility the user is asking
        		// for.
        		mCallback.onZipMapShowClick(idMap, (showMark^1));
        	}
        	
        });

		// Both branches set the icon because rows are recycled; a shown map gets the blue variant.
		if(showMark.equals(Integer.valueOf(1))){
	        viewHolder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_blue));
		}
		else{
	        viewHolder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
		}
 
	}

}
