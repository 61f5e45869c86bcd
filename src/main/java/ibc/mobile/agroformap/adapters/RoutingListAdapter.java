/*
 * Shows the points of a computed route as list rows with name, remaining distance, bearing,
 * estimated time en route and arrival time, plus a snap button and a favourite checkbox. getView
 * recycles rows through a ViewHolder kept in each view's tag and restyles every row for the
 * day/night "invert" preference on each call. Distance and bearing text come from FormatUtils,
 * using the measure unit from the default shared preferences. Snap and favourite clicks go to the
 * hosting activity, which must implement ITripActivity, and identify the point by its own index
 * field rather than its list position.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.routing.RoutingPoint;
import ibc.mobile.agroformap.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class RoutingListAdapter extends ArrayAdapter<RoutingPoint> {

    /**
     * The row layout given to the constructor, inflated by getView for each new row.
     */
    private int layoutId = 0;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Set from the constructor's context cast to ITripActivity; a context that does not implement
     * it makes construction throw ClassCastException.
     */
    public OnRoutingListListener routingListCallback;
    private PreferencesFacade dayNightPrefs;

    public interface OnRoutingListListener {
        void onRoutingListSnapClick(int id);
        void onRoutingListFavCheck(int id, boolean checked);
    }

    /**
     * Caches every child view of a row so recycled rows skip the lookups.
     */
    private class ViewHolder {
        TextView nameView;
        TextView distView;
        TextView brgView;
        TextView eteView;
        TextView etaView;
        TextView distLabel;
        TextView brgLabel;
        TextView etaLabel;
        TextView eteLabel;
        ImageView snapView;
        CheckBox favCheckBox;

        ViewHolder(View v) {
            nameView = v.findViewById(R.id.nameView);
            distView = v.findViewById(R.id.distView);
            brgView = v.findViewById(R.id.brgView);
            eteView = v.findViewById(R.id.eteView);
            etaView = v.findViewById(R.id.etaView);
            distLabel = v.findViewById(R.id.distLabel);
            brgLabel = v.findViewById(R.id.brgLabel);
            etaLabel = v.findViewById(R.id.etaLabel);
            eteLabel = v.findViewById(R.id.eteLabel);
            snapView = v.findViewById(R.id.snapView);
            favCheckBox = v.findViewById(R.id.favCheckBox);
        }
    }

    /**
     * textViewResourceId is used as a whole row layout; this works because getView is overridden
     * and ArrayAdapter's own text binding is never used.
     */
    public RoutingListAdapter(Context context, int textViewResourceId, List<RoutingPoint> objects) {
        super(context, textViewResourceId, objects);

        layoutId = textViewResourceId;
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The hosting activity receives the list callbacks
        routingListCallback = (ITripActivity) context;

        SharedPreferences sp = context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE);
        dayNightPrefs = new AndroidPreferences(sp);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated and tagged with its holder; a recycled convertView already carries
        // its holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         	convertView = inflater.inflate(layoutId, null);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Day/Night theme
        boolean invert = dayNightPrefs.getBoolean("invert", false);
        // Read on every call, so a theme switch applies as rows are redrawn.
        convertView.setBackgroundColor(context.getResources().getColor(invert ? R.color.ui_dark : R.color.ui_light));

        // getItem reads from the list passed to the constructor.
        final RoutingPoint rPoint = getItem(position);
        // Set from the model on every bind; the favourite handler is an OnClickListener, so this
        // setChecked fires no callback.
        holder.favCheckBox.setChecked(rPoint.isFavourite());
        holder.nameView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.nameView.setText(rPoint.name);

        // Falls back to the resource default unit when none is saved.
        String measureUnit = preferences.getString("measureUnit", getContext().getString(R.string.pref_measure_unit_default));

        // Format displayed distance (far distance)
        holder.distLabel.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.distView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.distView.setText(FormatUtils.formatDistance(rPoint.farDistance, measureUnit));

        // Bearing
        holder.brgLabel.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.brgView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.brgView.setText(FormatUtils.formatBearing(rPoint.prevcourse));

        // ETE

        long hours = (long) rPoint.ete;
        // ete is in hours with a fraction. The whole part gives hours, the fraction times 60 gives
        // minutes, and that fraction times 60 gives seconds, each truncated. For example, 1.25
        // gives 1 hour, 15 minutes, 0 seconds and shows as 01:15:00.
        double minutes = ((rPoint.ete - hours) * 60);
        long min = (long) minutes;
        double seconds = ((minutes - min) * 60);
        long sec = (long) seconds;

        holder.eteLabel.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.eteView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        // %02d pads each part to at least two digits; larger hour counts print in full.
        holder.eteView.setText(String.format("%02d", (int) hours) + ":"
                + String.format("%02d", (int) min) + ":"
                + String.format("%02d", (int) sec));

        // ETA
        holder.etaLabel.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.etaView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        // Prints the arrival time in 24-hour form in the default time zone followed by "h", such
        // as 14:05h.
        holder.etaView.setText(new SimpleDateFormat("HH:mm").format(rPoint.eta) + "h");


        // Replaced on every call so the listener captures this row's point, not one from an
        // earlier use of the view.
        holder.snapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routingListCallback.onRoutingListSnapClick(rPoint.index);
            }
        });

        // The box has already toggled when onClick runs, but the value sent comes from the model
        // as the negation of isFavourite(). rPoint is not changed here, so the next getView resets
        // the box from isFavourite() unless the listener updates the point.
        holder.favCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check status is set to the opposite of what it was before the click event
                routingListCallback.onRoutingListFavCheck(rPoint.index, !rPoint.isFavourite());
            }
        });

        return convertView;
    }

}
