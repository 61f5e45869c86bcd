/*
 * Binds rows of installed map files from a Cursor into the fragment_mapfile_item layout, showing
 * name, date, size in megabytes and an eye icon for whether the map is shown. newView inflates a
 * row and caches its child views in a ViewHolder tag. bindView then fills them from the cursor's
 * current row and applies the day/night colours. Tapping the eye passes the map id and the toggled
 * state to the hosting activity through OnInstalledMapsListener.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;

import java.math.BigDecimal;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class InstalledMapsAdapter extends SimpleCursorAdapter {

    private LayoutInflater layoutInflater;
    private Context context;
    private PreferencesFacade dayNightPrefs;
    public OnInstalledMapsListener mCallback;

    public InstalledMapsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // The context must be an ITripActivity, which also serves as the click callback; any other
        // context makes this cast throw ClassCastException.
        mCallback = (ITripActivity)context;
        dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = layoutInflater.inflate(R.layout.fragment_mapfile_item, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        // The theme preference is read on every bind, so a change shows on the next rebind without
        // recreating the adapter.
        boolean dayNightSet = dayNightPrefs.getBoolean("invert", false);
        //gets the color definitions and theme
        view.setBackgroundColor(context.getResources().getColor(dayNightSet? R.color.ui_dark : R.color.ui_light));

        // The tag set in newView saves looking up the child views again on each bind.
        final ViewHolder holder = (ViewHolder) view.getTag();

        //get the map id
        final Integer idMap = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        //set views text color depending on day or night preference
        holder.nameView.setTextColor(context.getResources().getColor(dayNightSet? R.color.ui_light : R.color.ui_dark));
        // The cursor must provide _id, name, stamp, size and showing columns.
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing one.
        holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        holder.dateLabel.setTextColor(context.getResources().getColor(dayNightSet? R.color.ui_light : R.color.ui_dark));
        holder.dateView.setTextColor(context.getResources().getColor(dayNightSet? R.color.ui_light : R.color.ui_dark));
        holder.dateView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
        holder.sizeLabel.setTextColor(context.getResources().getColor(dayNightSet? R.color.ui_light : R.color.ui_dark));
        holder.sizeView.setTextColor(context.getResources().getColor(dayNightSet? R.color.ui_light : R.color.ui_dark));
        // Bytes are divided by 1024*1024 and rounded half up to one decimal, so 5767168 bytes
        // shows as "5.5mb". The size is read as an int.
        holder.sizeView.setText(Double.toString(new BigDecimal(cursor.getInt(cursor.getColumnIndexOrThrow("size"))/ (1024.0 * 1024)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) + "mb");

        // get the map showing state
        final Integer _show = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));

        // a click toggles the showing state; the eye icon reflects the current state
        holder.showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // XOR with 1 flips 0 to 1 and 1 to 0. The icon is not changed here; it changes
                // only when the row is bound again with updated cursor data.
                mCallback.onInstalledMapShowClick(idMap, (_show^1));

            }
        });

        // Only an exact 1 shows the active eye; every other value shows the default icon.
        if (_show.equals(1)){
            holder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
        }else {
            holder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
        }


    }

    /**
     * Holds the row's child views so they are looked up once per inflated row.
     */
    private static class ViewHolder {

        ImageView showView;
        ImageView fileTypeView;
        TextView nameView;
        TextView sizeLabel;
        TextView sizeView;
        TextView dateLabel;
        TextView dateView;
        TextView updateView;
        TextView updateLabelView;

        ViewHolder(View v) {
            this.nameView = v.findViewById(R.id.nameView);
            this.showView = v.findViewById(R.id.showView);
            this.fileTypeView = v.findViewById(R.id.fileTypeView);
            this.nameView = v.findViewById(R.id.nameView);
            this.sizeLabel = v.findViewById(R.id.sizeLabel);
            this.sizeView = v.findViewById(R.id.sizeView);
            this.dateLabel = v.findViewById(R.id.dateLabel);
            this.dateView = v.findViewById(R.id.dateView);
            this.updateView = v.findViewById(R.id.updateView);
            this.updateLabelView = v.findViewById(R.id.updateLabelView);
        }
    }

    // Callback to the hosting activity for the installed maps list
    public interface OnInstalledMapsListener {
        /**
         * selection is the requested new showing state, not the current one.
         */
        void onInstalledMapShowClick(Integer idMap, Integer selection);
    }
}
