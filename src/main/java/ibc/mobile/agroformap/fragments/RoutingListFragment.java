package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.RoutingListAdapter;
import ibc.mobile.agroformap.loaders.RoutingLoader;
import ibc.mobile.agroformap.routing.RoutingPoint;
import ibc.mobile.agroformap.services.LocationService;

import java.util.ArrayList;

/**
 * Lists the routing points produced by RoutingLoader. It binds to LocationService to read and
 * toggle its only-favourites filter.
 */
public class RoutingListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<RoutingPoint>> {

    /* Constantes para identificar al loader vinculado a la lista con el proveedor de cotenidos */
    private static final int ROUTINGLOADER_ID = 3;
    private LinearLayout noRoutingLayout;

    //Imagen del boton para mostrar menu a la derecha
    private ImageView rightMenuButton;
    private LocationService mService;
    private boolean mBound = false;

    //Adaptador para la lista de rutas
    private RoutingListAdapter routingAdapter;
    private Button routeListButton;
    private ProgressBar progressBar;

    public RoutingListFragment() {
    }

    /**
     * Devuelve una instancia del fragment
     */
	public static RoutingListFragment newInstance() {
		return  new RoutingListFragment();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        //Crear un objeto vacio de routelist y asignarlo al adpatador del listview
        routingAdapter = new RoutingListAdapter(getActivity(),R.layout.fragment_routing_list_item, new ArrayList<>());

        // Conecta el adapter al ListView
        setListAdapter(routingAdapter);

        // Inicializa el Loader
        getLoaderManager().initLoader(ROUTINGLOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Utiliza el layout para este fragment
        View rootView = inflater.inflate(R.layout.fragment_routing_list, container, false);

        rightMenuButton = rootView.findViewById( R.id.rightMenuButton );

        //Añadir evento al boton para mostrar el menu lateral
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mostrar en la actividad el menu lateral
                ((ITripActivity) getActivity()).openRightDrawer();
            }
        });

        noRoutingLayout = rootView.findViewById(R.id.noRoutingLayout);
        Intent intent = new Intent(getActivity(), LocationService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. mService can be used only
        // after onServiceConnected has set mBound. onDestroyView unbinds it.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        routeListButton = rootView.findViewById(R.id.routeListButton);
        routeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Avisar a la actividad de la pulsacion del boton de lista de rutas
                ((ITripActivity) getActivity()).onRouteListButtonClick();
            }
        });

        progressBar = rootView.findViewById(R.id.loadProgressBar);
        return rootView;
    }

    /**
     * Refresca la lista de contenidos con los datos actuales
     */
    public void refreshList(){
        //Iniciar el reinicio del loader que recarga todas las rutas
        getLoaderManager().restartLoader(ROUTINGLOADER_ID, null, this);
        if(mBound && !mService.isRouting())
            noRoutingLayout.setVisibility(View.VISIBLE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            // The binder is cast to LocationService.LocalBinder, so this works only for a service
            // bound in the same process.
            mService = binder.getService();
            mBound = true;
            if(!mService.isRouting())
                noRoutingLayout.setVisibility(View.VISIBLE);

            // The menu may already exist when the connection arrives, so its check state is synced
            // here as well as in onPrepareOptionsMenu.
            updateFavMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private Menu mainMenu;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);	// Este fragment tiene opciones para el menu
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_routinglist, menu);	// Utiliza el menu asignado
        // Kept so that updateFavMenu can update the checkbox later, outside the menu callbacks.
        mainMenu = menu;
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mainMenu = menu;
        updateFavMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_only_fav) {
            // Until the service is bound the toggle does nothing, but the selection is still
            // reported as handled.
            if(mBound) {
                mService.setOnlyFav(!mService.isOnlyFav());
                updateFavMenu();
                // The progress bar stays visible until onLoadFinished or onLoaderReset hides it.
                progressBar.setVisibility(View.VISIBLE);
                getLoaderManager().restartLoader(ROUTINGLOADER_ID, null, this);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private void updateFavMenu() {
        if(mBound)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The menu may not be built yet when the service connects.
                    // onPrepareOptionsMenu syncs it again once it exists.
                    if (mainMenu != null) {
                        mainMenu.findItem(R.id.action_only_fav).setChecked(mService.isOnlyFav());
                    }
                }
            });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
    	super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unbindService(mConnection);
        mBound = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Callbacks
     * Metodos necesarios para definir el Loader
     */

    @Override
    public Loader<ArrayList<RoutingPoint>> onCreateLoader(int id, Bundle args) {
        return new RoutingLoader(getActivity());
    }

    /*
     * Se vuelcan en el adaptador los puntos cargados, una vez que finaliza la carga.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<RoutingPoint>> loader, ArrayList<RoutingPoint> data) {
        ListView lv = getListView();
        // The background is set again on every load, so a change to the invert setting shows after
        // a reload.
        lv.setBackgroundColor((((ITripActivity)getActivity()).isInvertEnabled()) ? getActivity().getResources().getColor(R.color.ui_dark) : getActivity().getResources().getColor(R.color.ui_light));
        routingAdapter.clear();
        routingAdapter.addAll(data);
        routingAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
	public void onLoaderReset(Loader<ArrayList<RoutingPoint>> loader) {
        routingAdapter.clear();
        routingAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

}
