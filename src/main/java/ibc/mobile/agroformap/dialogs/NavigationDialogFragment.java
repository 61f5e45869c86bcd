/*
 * Shows a menu for one route with options to start navigation ascending or descending, or to end
 * navigation. onCreateView reads the route's showing flag from the route provider and compares the
 * route id with the id currently being navigated. When they are equal, only the end option is
 * shown. Each option dismisses the dialog and then calls OnNavigationMenuListener; the start
 * options pass the route id, the showing flag and a Routing direction constant.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.routing.Routing;

/**
 * Built through newInstance, which stores both ids that onCreateView reads.
 */
public class NavigationDialogFragment extends DialogFragment {

    private static final String CURR_ID = "currId";
    private static final String ROUTE_ID = "routeId";

    /**
     * Assigned in onAttach and cleared in onDetach; the click handlers call it without a null
     * check, so they need an attached activity.
     */
    private OnNavigationMenuListener mCallback;

    public interface OnNavigationMenuListener {
        void onNavigationIni(long currentRouteId, Integer routeShowing, int direction);
        void onNavigationEnd();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // verificamos que la actividad implemente la interfaz de usuario
        try {
            mCallback = (OnNavigationMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnTrackMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //cuando salimos del fragment limoamos el callback
        mCallback = null;
    }


    /**
     * Both Long values are unboxed by putLong, so a null routeId or currId throws
     * NullPointerException here.
     */
    public static NavigationDialogFragment newInstance(Long routeId, Long currId) {

        NavigationDialogFragment df = new NavigationDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ROUTE_ID, routeId);
        args.putLong(CURR_ID, currId);
        df.setArguments(args);
        return df;
    }

    /**
     * Reads the route row before inflating so that showing is known and can be captured by the
     * start handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        final long routeId = getArguments().getLong(ROUTE_ID);
        final long currId = getArguments().getLong(CURR_ID);

        // The route is addressed as ROUTE_URI/routeId, and only _id and showing are requested.
        Cursor routeCursor = getActivity().getContentResolver().query(Uri.parse(IbcProvider.ROUTE_URI+ "/" +routeId),
                                                                      new String[]{"_id","showing"},
                                                                      null,
                                                                      null,
                                                                      null);

        // Assumes the query returns a non-null cursor with a row; the moveToFirst result is not
        // checked before showing is read.
        routeCursor.moveToFirst();
        final int showing = routeCursor.getInt(routeCursor.getColumnIndexOrThrow("showing")) ;
        routeCursor.close();

        //cargamos el layout del fragment
        View view = inflater.inflate(R.layout.fragment_dialog_init_navigation, container);

        TextView iniNavView = view.findViewById(R.id.iniNavView);
        TextView iniNavDescView = view.findViewById(R.id.iniNavDescView);

        // When routeId equals currId, this route is already being navigated: both start options
        // are hidden and the end option is made visible. Otherwise the layout's own visibility
        // applies.
        TextView endNavView = view.findViewById(R.id.endNavView);

        //si estamos navegando esta ruta mostrar END
        if (routeId == currId) {
            //ocultar los 2 inicio
            iniNavView.setVisibility(View.GONE);
            iniNavDescView.setVisibility(View.GONE);
            //mostar terminar
            endNavView.setVisibility(View.VISIBLE);
        }

        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        //clickListeners
        iniNavView.setOnClickListener(
                new View.OnClickListener() {
                    // Dismisses first and then asks the host to start with Routing.DIRECTION_ASC,
                    // from the start of the route.
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        //iniciar navegación desde el inicio
                        mCallback.onNavigationIni(routeId,showing,Routing.DIRECTION_ASC);
                    }
                }
        );
        // Same as the ascending option but passes Routing.DIRECTION_DESC, starting from the end of
        // the route.
        iniNavDescView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        //iniciar navegación desde el final
                        mCallback.onNavigationIni(routeId,showing,Routing.DIRECTION_DESC);
                    }
                }
        );

        // Dismisses and then tells the host to stop the current navigation; no ids are passed.
        endNavView.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        //termina la navegación
                        mCallback.onNavigationEnd();
                    }
                }
        );

        return view;
    }

}
