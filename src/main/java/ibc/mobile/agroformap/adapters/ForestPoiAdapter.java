/*
 * Feeds forest POIs to a spinner, drawing each drop-down row from the spinner_poi_row layout with
 * a name and a key. Position 0 acts as a header: it is drawn bold and cannot be selected, like the
 * "Resultados" and "Sin resultados..." entries. The closed spinner uses ArrayAdapter's own view,
 * built from the resource passed in.
 */
package ibc.mobile.agroformap.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.pojo.ForestPoi;

import java.util.List;

/**
 *
 *  ForestPoiAdapter.java - sets a custom layout/contents for the rows of
 *  the forest POI spinner.
 *
 */
public class ForestPoiAdapter extends ArrayAdapter<ForestPoi> {

        private List<ForestPoi> pois;
        private Context context;
        private int resourceId;

        public ForestPoiAdapter(Context context, int resource, List<ForestPoi> objects) {
            super(context, resource, objects);
            pois = objects;
            this.context = context;
            this.resourceId = resource;
        }

        @Override
        public ForestPoi getItem(int position) {
            return pois.get(position);
        }

        @Override
        public int getCount() {
            return pois.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
        // Position 0 falls through to false. Any exception while reading the item, such as a null
        // name, is printed and also yields false.
        if(position>0){
            try {
                ForestPoi fp = getItem(position);
                return !(fp.getName().equals("Resultados")) && !(fp.getName().equals("Sin resultados..."));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            try {
                if (row == null) {
                    // Inflation happens only when there is no recycled row. It requires the
                    // context passed in to be an Activity, since it is cast here.
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    row = inflater.inflate(R.layout.spinner_poi_row, parent, false);
                }

                // obtain the poi object to show
                ForestPoi item = getItem(position);

                // get references to the row's GUI components
                TextView nameView = row.findViewById(R.id.nameView);
                TextView keyView = row.findViewById(R.id.keyView);

                // set the data to the TextViews
                nameView.setText(item.getName());
                // A missing key shows as an empty string instead of keeping a recycled row's old
                // text.
                keyView.setText(item.getKey() != null? item.getKey() : "");

                // the first item is the header, set its name bold
                if(position==0){
                    nameView.setTypeface(null, Typeface.BOLD);
                }else{
                    // A recycled row may have been the bold header, so every other position resets
                    // the typeface explicitly.
                    nameView.setTypeface(null, Typeface.NORMAL);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return row;
        }
    }
