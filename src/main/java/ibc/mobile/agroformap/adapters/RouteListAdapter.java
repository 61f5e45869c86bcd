/*
 * Binds a cursor of routes to list rows showing each route's name, point count and total length,
 * with show, snap and navigate buttons. Counts and lengths come from a second ContentResolver
 * query per row over the route points, formatted in the unit chosen in the default shared
 * preferences. Button clicks go to the hosting activity, which must implement ITripActivity. The
 * navigate icon is highlighted only while a bound LocationService is routing along that route. The
 * constructor binds the service on the application context and unbind releases it; row colors
 * follow the day/night "invert" preference.
 */
package ibc.mobile.agroformap.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.FormatUtils;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class RouteListAdapter extends SimpleCursorAdapter {

    private Context context;
    private SharedPreferences preferences;
    private LayoutInflater layoutInflater;
    /**
     * Set from the context given to the constructor cast to ITripActivity, so a context that does
     * not implement it makes construction throw ClassCastException.
     */
    public OnRouteListListener routeListCallback;
    private PreferencesFacade dayNightPrefs;

    /**
     * Valid only while mBound is true; bindView tests mBound first and relies on short-circuit
     * evaluation, so a null mService is never dereferenced before the connection arrives.
     */
    private LocationService mService;
    private boolean mBound = false;

    /**
     * onServiceDisconnected only clears mBound and leaves mService set, so mBound is the flag to
     * test before using the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            RouteListAdapter.this.mService = binder.getService();
            RouteListAdapter.this.mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            RouteListAdapter.this.mBound = false;
        }
    };

    /** Releases the service binding; the list that owns this adapter calls it when it is destroyed. */
    public void unbind() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // this is meant to be called once per adapter.
        this.context.getApplicationContext().unbindService(mConnection);
    }

    public interface OnRouteListListener {
        void onRouteListShowClick(Integer id, Integer showing);
        void onRouteListSnapClick(Integer id, Integer showing);
        void onRouteListNavClick(Integer id, Integer showing);
    }

    /**
     * Holds the row's child views, stored in the row's tag by newView so bindView can reuse them.
     */
    private class ViewHolder {
        TextView nameView;
        TextView pointsView;
        TextView lengthView;
        TextView pointsLabel;
        TextView lengthLabel;
        ImageView showView;
        ImageView snapView;
        ImageView navView;

        ViewHolder(View v) {
            nameView = v.findViewById(R.id.nameView);
            pointsView = v.findViewById(R.id.pointsView);
            lengthView = v.findViewById(R.id.lengthView);
            pointsLabel = v.findViewById(R.id.pointsLabel);
            lengthLabel = v.findViewById(R.id.lengthLabel);
            showView = v.findViewById(R.id.showView);
            snapView = v.findViewById(R.id.snapView);
            navView = v.findViewById(R.id.navView);
        }
    }

    /**
     * from and to go to SimpleCursorAdapter, but bindView is overridden without calling super, so
     * rows are filled only by the code below.
     */
    public RouteListAdapter(Context context, int layout, Cursor c,  String[] from, int[] to, int flags) {
        super(context, layout, c, from , to, flags);

        this.context = context;
        layoutInflater = LayoutInflater.from(context);

        routeListCallback = (ITripActivity) context;

        Intent intent = new Intent(this.context, LocationService.class);
        // On the application context, since the retained list outlives its activity; unbind()
        // releases it.
        this.context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The day/night flag lives in its own private preferences file, wrapped as a mapsforge
        // PreferencesFacade; "invert" true means a dark background with light text.
        SharedPreferences sp = context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE);
        dayNightPrefs = new AndroidPreferences(sp);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = layoutInflater.inflate(R.layout.fragment_route_list_item, parent, false);

        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Day/Night theme
        boolean invert = dayNightPrefs.getBoolean("invert", false);
        // Read on every bind, so a theme change appears on the next redraw without recreating the
        // adapter.
        view.setBackgroundColor(context.getResources().getColor(invert ? R.color.ui_dark : R.color.ui_light));

        ViewHolder holder = (ViewHolder) view.getTag();

        Integer id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        // Falls back to the resource default when no unit has been saved.
        String measureUnit = preferences.getString("measureUnit", context.getResources().getString(R.string.pref_measure_unit_default));
        holder.nameView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
        holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

        int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));

        // One aggregate query per bound row: the number of route points and the sum of their
        // span_length for this route, with the id passed as a bound argument.
        Cursor lengthCursor = context.getContentResolver().query(
                IbcProvider.ROUTEPOINT_URI,
                new String[] {"COUNT(*) as puntos", "SUM(span_length) as total_length"},
                "route_id = ?",
                new String[] {id.toString()}, null);

        if (lengthCursor != null) {

            // An aggregate query with no GROUP BY returns a single row, so moving to the first row
            // is enough.
            lengthCursor.moveToFirst();

            holder.pointsLabel.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
            holder.pointsView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
            holder.pointsView.setText(lengthCursor.getString(lengthCursor.getColumnIndexOrThrow("puntos")));

            Double totalDistance = lengthCursor.getDouble(lengthCursor.getColumnIndexOrThrow("total_length"));

            holder.lengthLabel.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
            holder.lengthView.setTextColor(context.getResources().getColor(invert ? R.color.ui_light : R.color.ui_dark));
            // Format displayed distance (total length)
            holder.lengthView.setText(FormatUtils.formatDistance(totalDistance, measureUnit));
            // The cursor belongs to this bind call, so it is closed here.
            lengthCursor.close();
        } else {
            // If the provider returns no cursor, the counters are blanked so a recycled row does
            // not keep another route's numbers.
            holder.pointsView.setText("");
            holder.lengthView.setText("");
        }

        // Listeners are rebuilt on each bind and capture this row's id and showing, so recycled
        // rows report their current route. XOR with 1 flips 1 to 0 and 0 to 1, so the callback
        // receives the wanted new visibility.
        holder.showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle Show Route
                routeListCallback.onRouteListShowClick(id, showing ^ 1);
            }
        });

        holder.snapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snap and navigate pass the current showing value unchanged.
                routeListCallback.onRouteListSnapClick(id, showing);
            }
        });

        holder.navView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                routeListCallback.onRouteListNavClick(id, showing);
            }
        });


        // Any value other than 1 gets the inactive system icon.
        if (showing == 1) {
            holder.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
        } else {
            holder.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
        }

        // Active only when the service is connected, its routing type equals 0 and its route id
        // equals this row's id. Both getters are compared with equals, so they return boxed
        // values.
        if ((mBound) && (mService.getRoutingType().equals(0)) && (id.equals(mService.getRouteId()))) {
            holder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon_activated));
        }
        else {
            holder.navView.setImageDrawable(context.getResources().getDrawable(R.drawable.nav_icon));
        }

    }

}
