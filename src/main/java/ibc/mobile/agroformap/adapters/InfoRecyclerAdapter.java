/*
 * Displays info boxes, each built from a single-entry map whose key names the kind of value
 * (speed, course, eta and so on) and whose value is the text to show. onBindViewHolder hands the
 * position to the inner ViewHolder. Its onBind first clears the views through BaseViewHolder, then
 * picks colours, size and a unit from the key, and draws the unit at 40% size after the value. The
 * holder reads the adapter's shared items list and textSize directly, and a listener can be told
 * when the last position has been bound.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.agroformap.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.map.android.util.AndroidPreferences;

/**
 * InfoRecyclerAdapter.java
 * Infobox adapter
 */

public class InfoRecyclerAdapter extends RecyclerView.Adapter <InfoRecyclerAdapter.ViewHolder>{
    /**
     * The list is held by reference, not copied; clear and addAll change it in place.
     */
    private List<HashMap<String, String>> items;
    private int desiredHeight;
    private OnAllItemsBoundListener listener;
    /**
     * Size for the main value, applied with TextView.setTextSize, so it is in scaled pixels; the
     * position and wptnext keys use half of it.
     */
    private Integer textSize = 32;

    public InfoRecyclerAdapter(Context context, List<HashMap<String, String>> objects) {
        super();
        items = objects;
    }

    /**
     * Takes effect only for holders bound after the call.
     */
    public void setTextSize(Integer size){
        this.textSize = size;
    }

    @Override
    public InfoRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.info_box_item, parent, false);
        return new ViewHolder(view) ;
    }

    @Override
    public void onBindViewHolder (final ViewHolder holder, int position) {

        // This calls the ViewHolder's overridden onBind, which stores the position, clears the
        // views and then formats the entry.
        holder.onBind(position); // generic call to clear()

        // Fires each time the final position is bound, not just once. With an empty list it never
        // fires.
        if (position == items.size() - 1) { // must be the LAST item of your list
            if (listener != null) {
                listener.onAllItemsBound();
            }
        }

    }

    public int getDesiredHeight(){
        return desiredHeight;
    }

    public void setOnAllItemsBoundListener(OnAllItemsBoundListener listener) {
        this.listener = listener;
    }

    public interface OnAllItemsBoundListener {
        void onAllItemsBound();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * clear all items
     */
    public void clear() {
        // Neither clear nor addAll notifies the RecyclerView, so the caller must call a notify
        // method afterwards for the display to change.
        items.clear();
    }

    /**
     * add some more items
     *
     * @param _items
     */
    public void addAll(List<HashMap<String, String>> _items) {
        items.addAll(_items);
    }

    /**
     * InnerClass
     *
     */
    public class ViewHolder extends BaseViewHolder {
        public TextView mainTextView;
        public TextView labelView;
        public TextView unitTextView;
        public TextView degreesTextView;
        public ConstraintLayout boxView;
        /**
         * True when the "invert" day/night preference is set. It selects the light text colour and
         * the dark box background.
         */
        boolean infoLight;
        /**
         * Only the value "KN" matters below: it keeps speeds in knots and labels distances in
         * nautical miles. Any other value selects km/h and km.
         */
        String measureUnit;
        /**
         * Zero hides the fractional part of course, bearing and nextcourse values.
         */
        int bearingPrecision;
        private Context context;

        /**
         * Theme and bearing precision are read once per holder. Holders created before a
         * preference change keep the old values; the units are read again on every bind.
         */
        public ViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            AndroidPreferences dayNightPrefs = new AndroidPreferences(context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE));
            infoLight = dayNightPrefs.getBoolean("invert", false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            bearingPrecision = prefs.getInt("bearings_precision", 0);
            measureUnit = prefs.getString("measureUnit", context.getString(R.string.pref_measure_unit_default));
            boxView = view.findViewById(R.id.boxView);
            mainTextView = view.findViewById(R.id.mainTextView);
            labelView = view.findViewById(R.id.labelView);
        }

        /**
         * Blanks both texts and resets the main colour, so a recycled holder starts from the
         * themed default before onBind applies per-key styling.
         */
        @Override
        protected void clear() {
            labelView.setText("");
            mainTextView.setText("");
            mainTextView.setTextColor(!infoLight? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light));

        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            //get info type
            Map.Entry<String, String> entry = items.get(position).entrySet().iterator().next();

            String measure = entry.getValue();
            String unit = "";
            // Unlike the theme, the unit preference is reread here on every bind.
            measureUnit = PreferenceManager.getDefaultSharedPreferences(context).getString("measureUnit", context.getString(R.string.pref_measure_unit_default));

            // Size and colours are reset on every bind because a recycled holder may still carry
            // the smaller size or a coloured text from another key.
            mainTextView.setTextSize(textSize);
            mainTextView.setTextColor(!infoLight? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light));
            labelView.setTextColor(!infoLight? context.getResources().getColor(R.color.ui_dark) : context.getResources().getColor(R.color.ui_light));
            // The map key itself is shown as the label.
            labelView.setText(entry.getKey());

            //set formatted text values depending on type of info to output on activity

            /** From now... the mainTextView visual styling should be set on each case **/
            if (entry.getKey().equals("time") ){
                unit = "h";
            }else if (entry.getKey().equals("position")){
                if(!entry.getValue().equals("")) {
                    try {
                        // Spaces become line breaks, so a value like "12.3 45.6" shows on two
                        // lines, at textSize/2 - 1 (15 for the default 32).
                        measure = entry.getValue().replace(" ", "\n");
                    } catch (Exception e) {
                        measure = "";
                        e.printStackTrace();
                    }
                    mainTextView.setTextSize(textSize/2 - 1);
                }
            }else if (entry.getKey().equals("speed")){

                    mainTextView.setTextColor(
                            !infoLight? context.getResources().getColor(android.R.color.holo_blue_bright) : context.getResources().getColor(android.R.color.holo_blue_dark)
                    );
                try {
                    // The incoming speed is treated as knots. With "KN" it is shown unchanged as
                    // kt; otherwise it is multiplied by 1.852 and rounded half up to one decimal,
                    // so "10" becomes "18.5" km/h. If parsing fails, the raw value stays, still
                    // labelled km/h.
                    if (measureUnit.equals("KN")) {
                        unit = "kt";
                    } else {
                        unit = "km/h";
                        try {
                            measure = new BigDecimal(Double.parseDouble(entry.getValue())*1.852)
                                    .setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the unit choice leaves the value with no unit.
                    unit = "";
                    e.printStackTrace();
                }
            }else if (entry.getKey().equals("course")) {

                // The value is "whole,fraction" degrees. The fraction becomes the unit so it is
                // drawn small: "123,4" shows as "123°.4" when bearingPrecision is nonzero. A value
                // without a comma, such as "123", shows without a fraction.
                String[] coords = entry.getValue().split(",");
                measure = coords[0] + '\u00B0';
                if (bearingPrecision != 0 && coords.length > 1) unit = '.' + coords[1];

                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_blue_bright) : context.getResources().getColor(android.R.color.holo_blue_dark)
                );

            } else if (entry.getKey().equals("heading")) {

                try {
                    // A value that is not an integer throws here before either branch runs, so it
                    // is shown as given, without the degree sign.
                    if (Integer.parseInt(entry.getValue()) == 511) {
                        measure = "N/D";         // Valor por defecto para indicar un fallo
                        unit = "";
                    } else {
                        measure += '\u00B0';
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (entry.getKey().equals("bearing")) {

                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark)
                );
                // An empty value shows nothing, with no unit. Otherwise the value is split as for
                // course: "45,7" becomes "45°", with ".7" as the small unit when bearingPrecision
                // is nonzero.
                if (entry.getValue().equals("")) {
                    unit = "";
                } else {
                    String[] coords = entry.getValue().split(",");
                    measure = coords[0] + '\u00B0';
                    if (bearingPrecision != 0 && coords.length > 1) unit = '.' + coords[1];
                }

            } else if (entry.getKey().equals("nextcourse")) {
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_orange_light) : context.getResources().getColor(android.R.color.holo_orange_dark)
                );
                // Same formatting as bearing, but in orange instead of green.
                if (entry.getValue().equals("")) {
                    unit = "";
                } else {
                    String[] coords = entry.getValue().split(",");
                    measure = coords[0] + '\u00B0';
                    if (bearingPrecision != 0 && coords.length > 1) unit = '.' + coords[1];
                }

            }else if (entry.getKey().equals("dist")){

                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark)
                );
                // Only the label follows the preference; the number is shown as received, with no
                // conversion of the kind done for speed.
                unit = measureUnit.equals("KN") ? "nm" : "km";
            }else if (entry.getKey().equals("wptnext")){
                // Half the text size (16 for the default 32), with no unit.
                mainTextView.setTextSize(textSize/2);
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark));
            }else if (entry.getKey().equals("destete")){
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark)
                );
                // The ETE keys show the value with no unit; the ETA keys below use "h".
                unit = "";
            }else if (entry.getKey().equals("nextete")){
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark));
                unit = "";
            }else if (entry.getKey().equals("favete")){
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark));
                unit = "";
            }else if (entry.getKey().equals("totaleta")){
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark));
                unit = "h";
            }else if (entry.getKey().equals("nexteta")){
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark));
                unit = "h";
            }else if (entry.getKey().equals("faveta")){
                mainTextView.setTextColor(
                        !infoLight? context.getResources().getColor(android.R.color.holo_green_light) : context.getResources().getColor(android.R.color.holo_green_dark));
                unit = "h";
            }

            /** Appending the unit to the measure in the same mainTextView **/
            String dynamicTextLabel = measure + unit;
            Spannable spannable = new SpannableString(dynamicTextLabel);

            // The unit is the tail of the string, so for "18.5km/h" the span covers characters 4
            // to 8.
            int startSpan = dynamicTextLabel.length() - unit.length();
            int endSpan = dynamicTextLabel.length();
            // Shrink the unit to 40% of the text size
            spannable.setSpan(new RelativeSizeSpan(0.4f), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mainTextView.setText(spannable);

            // The background takes the opposite tone to the text: light when infoLight is false
            // and dark when it is true.
            boxView.setBackgroundColor(!infoLight? context.getResources().getColor(R.color.ui_light_alpha) : context.getResources().getColor(R.color.ui_dark_alpha));


            // Click listener does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                // This empty handler replaces the previous one on each bind. Registering any
                // listener also makes the item clickable.
                @Override
                public void onClick(View view) {


                }
            });

        }

        @Override
        public String toString() {
            // Includes the displayed text, so a printed holder shows which value it holds.
            return super.toString() + " '" + mainTextView.getText() + "'";
        }

    }

}
