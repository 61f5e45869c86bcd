/*
 * Shows a bottom-anchored dialog that displays a tapped position and lets the user choose it as a
 * navigation target. Coordinates, distance and bearing come only from the Bundle arguments. The
 * navigate button records the argument position in navPoint and dismisses. onDismiss then hands
 * navPoint to the host activity, so the host sees a LatLong after navigate and null after any
 * other close.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.utils.LatLonFormat;

import java.math.BigDecimal;

import org.mapsforge.core.model.LatLong;

/**
 * Relies on the caller to supply arguments with "latitude", "longitude", DISTANCE and BEARING,
 * because newInstance sets none.
 */
public class NavPointDialogFragment extends DialogFragment {

    public static final String DISTANCE = "distance";
    public static final String BEARING = "bearing";

    private Button navigateButton, cancelButton;
    private TextView positionView;
    private EditText latitudeView, longitudeView;

    private OnNavPointDialogListener mCallback;
    /**
     * Stays null until the navigate button is pressed, and is the value passed to the host when
     * the dialog closes.
     */
    private LatLong navPoint = null;

    /**
     * The host receives one call per dismissal; a null argument means no point was chosen.
     */
    public interface OnNavPointDialogListener {
        void onNavPointDialogDismiss(LatLong navPoint);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // verificamos que la actividad implemente la interfaz de usuario
        try {
            mCallback = (OnNavPointDialogListener) activity;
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

    public static NavPointDialogFragment newInstance() {

        return new NavPointDialogFragment();
    }

    /**
     * Runs on every close path, so navigate and cancel both end here; cancel, back and outside
     * touch deliver a null navPoint.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //cuando escondemos el fragment devolvemos mostrar
        if (mCallback != null)     mCallback.onNavPointDialogDismiss(navPoint);
    }

    /**
     * Fills the position line and coordinate fields from the arguments, then sets up the window
     * and the two button handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_navpoint, container);

        positionView = view.findViewById(R.id.positionView);
        latitudeView = view.findViewById(R.id.latitudeView);
        longitudeView = view.findViewById(R.id.longitudeView);
        navigateButton = view.findViewById(R.id.navigateButton);
        cancelButton = view.findViewById(R.id.cancelButton);

        //cargamos la posicion y la distancia
        if (getArguments().containsKey("latitude") && getArguments().containsKey("longitude")) {

            // The position line pairs each coordinate with its hemisphere and appends the caller's
            // distance and bearing strings as given.
            positionView.setText(LatLonFormat.toGM(getArguments().getDouble("latitude")) + LatLonFormat.getLatitudeHemisphere(getArguments().getDouble("latitude")) + " " +
                    LatLonFormat.toGM(getArguments().getDouble("longitude")) + LatLonFormat.getLongitudeHemisphere(getArguments().getDouble("longitude")) + " | " +
                    getArguments().getString(DISTANCE) + " | " +
                    getArguments().getString(BEARING));
            // Displays coordinates rounded HALF_UP to 7 decimals, e.g. 12.123456789 shows as
            // 12.1234568.
            latitudeView.setText(Double.toString(new BigDecimal(getArguments().getDouble("latitude")).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));
            longitudeView.setText(Double.toString(new BigDecimal(getArguments().getDouble("longitude")).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue()));

        }

        //quitamos el titulo
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Mostramos sin negro de fondo
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // ocultamos el teclado al mostrar el dialogo
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Builds the target from the argument doubles, not from the text fields, so edits to
        // latitudeView or longitudeView do not change the point sent to the host.
        navigateButton.setOnClickListener(                        new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              //guardamos el punto a navegar
                                              navPoint = new LatLong(getArguments().getDouble("latitude"), getArguments().getDouble("longitude"));
                                              //cerramos
                                              NavPointDialogFragment.this.dismiss();
                                          }
                                      }
        );

        // Dismisses without setting navPoint, which makes onDismiss report null.
        cancelButton.setOnClickListener(                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                //cerramos
                                                NavPointDialogFragment.this.dismiss();
                                            }
                                        }
        );

        //colocamos el layout modificando el window (layout_gravity no anda en un LinearLayout)
        getDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        return view;
    }

}
