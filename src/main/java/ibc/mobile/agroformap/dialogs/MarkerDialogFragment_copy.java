/*
 * Shows a bottom-anchored dialog for creating or editing a waypoint, deletes it, and starts or
 * stops navigation to it. onCreateView reads the Bundle arguments and, when the "_id" argument is
 * positive, loads the stored row through the content resolver. It then fills the coordinate, name
 * and notes fields and chooses which buttons are visible. The button handlers write to the
 * waypoint provider through savePoi or deletePoi and then report to the host activity through
 * OnMarkerDialogListener. Every dismissal, including those that follow save and delete, ends with
 * onMarkerDialogDismiss.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.utils.FormatUtils;
import ibc.mobile.agroformap.utils.LatLonFormat;
import ibc.mobile.agroformap.utils.MapUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Relies on the caller to supply an arguments Bundle with setArguments, because newInstance sets
 * none and onCreateView reads getArguments() without a null check.
 */
public class MarkerDialogFragment_copy  extends DialogFragment {

    /**
     * Argument keys. CURR_ID is the id of the waypoint being navigated to, MY_LATITUDE and
     * MY_LONGITUDE are the user's position, MEASURE_UNIT is passed to FormatUtils.formatDistance,
     * and DISTANCE and BEARING are text that is shown as given.
     */
    public static final String CURR_ID = "currId";
    public static final String MY_LATITUDE = "myLatitude";
    public static final String MY_LONGITUDE = "myLongitude";
    public static final String DISTANCE = "distance";
    public static final String BEARING = "bearing";
    public static final String MEASURE_UNIT = "measureunit";

    private TextView positionView;
    private EditText latitudeView, longitudeView,
            nameView, notesView;
    private LinearLayout navLayout;
    private Button navStartButton, navStopButton, saveButton, cancelButton, deleteButton;

    /**
     * Set in onAttach and cleared in onDetach, so the navigation buttons and onDismiss test it for
     * null before calling.
     */
    private OnMarkerDialogListener mCallback;

    public interface OnMarkerDialogListener {
        void onMarkerDialogDismiss();
        void onMarkerInsert(Uri uri);
        void onMarkerEdit(int _id);
        void onMarkerDelete(int _id);
        void onMarkerNavStart(int _id);
        void onMarkerNavStop();
    }

    /**
     * Casts the host activity to the listener at attach time, so a host that does not implement
     * OnMarkerDialogListener fails here rather than on a later button press.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // verificamos que la actividad implemente la interfaz de usuario
        try {
            mCallback = (OnMarkerDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnAisWifiConnectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //cuando salimos del fragment limoamos el callback
        mCallback = null;
    }

    /**
     * Returns a fragment with no arguments; the caller must attach the Bundle that onCreateView
     * expects.
     */
    public static MarkerDialogFragment_copy newInstance() {

        return new MarkerDialogFragment_copy();
    }

    /**
     * Runs on every close path (save, cancel, delete, back or outside touch), so the host always
     * gets onMarkerDialogDismiss, and it comes after any insert, edit or delete callback the
     * button fired.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //cuando escondemos el fragment devolvemos mostrar
        if (mCallback != null)     mCallback.onMarkerDialogDismiss();
    }

    /**
     * Builds the view in two stages. Argument coordinates are shown first. For an existing
     * waypoint the stored values then replace them, and the delete button and navigation controls
     * are made visible. Window setup and click listeners follow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Bundle.getInt returns 0 when "_id" is missing, so an absent id is treated as a new
        // waypoint.
        final Integer poiId = getArguments().getInt("_id");
        View view = inflater.inflate(R.layout.fragment_dialog_marker, container);

        positionView = view.findViewById(R.id.positionView);
        latitudeView = view.findViewById(R.id.latitudeView);
        longitudeView = view.findViewById(R.id.longitudeView);
        nameView = view.findViewById(R.id.nameView);
        notesView = view.findViewById(R.id.notesView);
        saveButton = view.findViewById(R.id.saveButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        deleteButton = view.findViewById(R.id.deleteButton);
        navLayout = view.findViewById(R.id.markNavLayout);
        navStartButton = view.findViewById(R.id.markNavStartButton);
        navStopButton = view.findViewById(R.id.markNavStopButton);

        //cargamos la posicion y la distancia
        if (getArguments().containsKey("latitude") && getArguments().containsKey("longitude")) {

            // Builds "position hemisphere position hemisphere | distance | bearing" from the
            // argument coordinates, using the precomputed DISTANCE and BEARING strings as they
            // are.
            positionView.setText(LatLonFormat.toGM(getArguments().getDouble("latitude")) + LatLonFormat.getLatitudeHemisphere(getArguments().getDouble("latitude")) + " " +
                    LatLonFormat.toGM(getArguments().getDouble("longitude")) + LatLonFormat.getLongitudeHemisphere(getArguments().getDouble("longitude")) + " | " +
                    getArguments().getString(DISTANCE) + " | " +
                    getArguments().getString(BEARING));
            // Rounds to 7 decimals with HALF_UP before display; for example 12.123456789 becomes
            // 12.1234568. savePoi later stores the field text, so this rounded value is what a new
            // waypoint gets.
            latitudeView.setText(Double.toString(new BigDecimal(getArguments().getDouble("latitude")).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
            longitudeView.setText(Double.toString(new BigDecimal(getArguments().getDouble("longitude")).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));

        }

        //verificamos si tiene una id estamos en edicion
        if (poiId.intValue() > 0) {

            //hay que cargar los datos
            Cursor poiCursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId.toString()),
                    new String[]{"_id", "name", "stamp",
                            "latitude", "longitude", "notes"}, null, null, null);
            // Expects the id to match a row; moveToFirst's result is not checked, so the column
            // reads that follow assume the cursor holds a row.
            if (poiCursor != null) {
                poiCursor.moveToFirst();

                //cargamos los datos
                nameView.setText(poiCursor.getString(poiCursor.getColumnIndexOrThrow("name")));
                notesView.setText(poiCursor.getString(poiCursor.getColumnIndexOrThrow("notes")));

                // The stored position replaces the argument coordinates, and distance and bearing
                // are recomputed from MY_LATITUDE/MY_LONGITUDE to this marker instead of using the
                // DISTANCE and BEARING strings.
                double markerLat = poiCursor.getDouble(poiCursor.getColumnIndexOrThrow("latitude"));
                double markerLon = poiCursor.getDouble(poiCursor.getColumnIndexOrThrow("longitude"));

                String distanceStr = FormatUtils.formatDistance(MapUtils.distanceBetween(getArguments().getDouble(MY_LATITUDE),
                        getArguments().getDouble(MY_LONGITUDE),
                        markerLat,
                        markerLon),
                        getArguments().getString(MEASURE_UNIT));
                String bearingStr = FormatUtils.formatBearing(
                        MapUtils.bearingBetween(getArguments().getDouble(MY_LATITUDE),
                                getArguments().getDouble(MY_LONGITUDE),
                                markerLat,
                                markerLon));

                positionView.setText(LatLonFormat.toGM(markerLat) + LatLonFormat.getLatitudeHemisphere(markerLat) + " " +
                        LatLonFormat.toGM(markerLon) + LatLonFormat.getLongitudeHemisphere(markerLon) + " | " +
                        distanceStr + " | " +
                        bearingStr);

                // Shows the stored coordinate text without the 7-decimal rounding used for new
                // points.
                latitudeView.setText(poiCursor.getString(poiCursor.getColumnIndexOrThrow("latitude")));
                longitudeView.setText(poiCursor.getString(poiCursor.getColumnIndexOrThrow("longitude")));
                // The cursor is closed only inside the non-null branch, after every column has
                // been read.
                poiCursor.close();
            }

            //como estamos editando mostramos el delete
            deleteButton.setVisibility(View.VISIBLE);
            //mostramos lo datos de la navegacion del marker
            navLayout.setVisibility(View.VISIBLE);
            //si estamos navegando sobre el marker
            if (getArguments().getInt("_id") == getArguments().getInt(CURR_ID)) {
                // When this waypoint is the navigation target (its id equals CURR_ID), only the
                // stop button is offered.
                navStartButton.setVisibility(View.GONE);
                navStopButton.setVisibility(View.VISIBLE);
            }

        } else {
            //es un registro nuevo no debe mostrar el delete
            deleteButton.setVisibility(View.GONE);
            //ni tampoco debe mostrar los datos de la navegacion
            navStartButton.setVisibility(View.VISIBLE);
            // In this branch the start button is made visible and stop hidden, while navLayout
            // keeps whatever visibility the layout gives it.
            navStopButton.setVisibility(View.GONE);
        }

        //quitamos el titulo
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Mostramos sin negro de fondo
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // ocultamos el teclado al mostrar el dialogo
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Saves before dismissing, so the host receives onMarkerEdit or onMarkerInsert before
        // onMarkerDialogDismiss.
        saveButton.setOnClickListener(                        new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              //guardamos
                                              savePoi(poiId);
                                              //cerramos
                                              MarkerDialogFragment_copy.this.dismiss();
                                          }
                                      }
        );

        cancelButton.setOnClickListener(                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //cerramos
                                                MarkerDialogFragment_copy.this.dismiss();
                                            }
                                        }
        );

        // Deletes before dismissing, so onMarkerDelete reaches the host before
        // onMarkerDialogDismiss.
        deleteButton.setOnClickListener(                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //borramos
                                                deletePoi(poiId);
                                                //cerramos
                                                MarkerDialogFragment_copy.this.dismiss();
                                            }
                                        }
        );

        // Leaves the dialog open and swaps to the stop button, but only when a listener is
        // attached; with no listener the press does nothing.
        navStartButton.setOnClickListener(                        new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  if (mCallback != null) {
                                                      //navegamos
                                                      mCallback.onMarkerNavStart(poiId);
                                                      //cambiamos el boton
                                                      navStartButton.setVisibility(View.GONE);
                                                      navStopButton.setVisibility(View.VISIBLE);
                                                  }
                                              }
                                          }
        );

        // Mirrors the start handler: tells the host to stop navigating and restores the start
        // button, and does nothing when no listener is attached.
        navStopButton.setOnClickListener(                        new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 if (mCallback != null) {
                                                     //terminamos la navegacion
                                                     mCallback.onMarkerNavStop();
                                                     //cambiamos el boton
                                                     navStartButton.setVisibility(View.VISIBLE);
                                                     navStopButton.setVisibility(View.GONE);
                                                 }
                                             }
                                         }
        );

        //colocamos el layout modificando el window (layout_gravity no anda en un LinearLayout)
        getDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        return view;
    }

    /**
     * Removes the row addressed as WAYPOINT_URI/id and then tells the host which id was removed.
     * It calls mCallback directly, so it needs the fragment to be attached.
     */
    private void deletePoi(Integer _id) {

        getActivity().getContentResolver().delete(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + _id.toString()), null, null);

        mCallback.onMarkerDelete(_id);
    }

    /**
     * Writes the edited fields into ContentValues. A positive id updates that row and reports
     * onMarkerEdit; otherwise it inserts a new row and reports onMarkerInsert with the URI the
     * provider returns.
     */
    private void savePoi(Integer _id){

        ContentValues values = new ContentValues();
        values.put("name",nameView.getText().toString());
        // The stamp column gets the current local time as "yyyy-MM-dd HH:mm:ss" on both update and
        // insert.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("stamp", dateFormatter.format(new Date()));
        // Latitude and longitude are stored as the raw text typed in the fields, not parsed as
        // numbers.
        values.put("latitude", latitudeView.getText().toString());
        values.put("longitude", longitudeView.getText().toString());
        values.put("notes", notesView.getText().toString());

        if (_id.intValue() > 0) {
            //hay que editar
            getActivity().getContentResolver().
                    update(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+_id.toString()), values, null, null);

            mCallback.onMarkerEdit(_id);

        } else {
            //hay que insertar
            values.put("showing", 1);  //lo insertamos mostrando
            // New waypoints are inserted with showing set to 1, so they start visible; updates
            // leave that column unchanged.
            Uri insertedPoi = getActivity().getContentResolver().insert(IbcProvider.WAYPOINT_URI,values);

            mCallback.onMarkerInsert(insertedPoi);
        }
    }
}
