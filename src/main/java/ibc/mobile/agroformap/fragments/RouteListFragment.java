package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.RouteListAdapter;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.dialogs.RouteNameDialogFragment;

/**
 * Shows the stored routes from IbcProvider.ROUTE_URI through a CursorLoader. Clicks, share, delete
 * and delete-all are not handled here. They are forwarded to the host activity through
 * OnRouteListFragmentListener.
 */
public class RouteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /* Constantes para identificar al loader vinculado a la lista con el proveedor de cotenidos */
    private static final int ROUTELOADER_ID = 2;

    /* Etiquetas de los dialogos utilizados en este fragment */
    private static final String ROUTE_RENAME_DIALOG_TAG = "fragment_rename_route_dialog";
    private static final String NAVIGATION_DIALOG_TAG = "fragment_navigation_dialog";

    //Imagen del boton para mostrar menu a la derecha
    private ImageView rightMenuButton;

    /**
     * Interfaz que deberan implementar todas las actividades que incluyan este Fragment.
     * Permite enviar informacion en forma de eventos a las actividades desde los Fragments
     * sin que estos necesiten saber que actividades los incluyen
     */
    public interface OnRouteListFragmentListener {
    	public void onRouteListClick(int routeId);
        public void onRouteListShare(int routeId);
    	public void onRouteListDelete(int routeId);
    	public void onRouteListDeleteAll();
    }

    //Instacia de la actividad a la que se enviarán los eventos
    public OnRouteListFragmentListener routeListCallback = null;

    //Adaptador para la lista de rutas
    private RouteListAdapter routeAdapter;

    public RouteListFragment() {
    }

    /**
     * Devuelve una instancia del fragment
     */
	public static RouteListFragment newInstance() {
		return  new RouteListFragment();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // No se destruye cuando hay cambios en la actividad
        setRetainInstance(true);

        // Inicializa el Loader
        getLoaderManager().initLoader(ROUTELOADER_ID, null, this);
    }

    /**
     * Refresca la lista de contenidos con los datos actuales
     */
    public void refreshList(){
    	// Only redraws with the current cursor and does not query again. Use restartLoader when
    	// the stored routes change.
    	routeAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Utiliza el layout para este fragment
        View rootView = inflater.inflate(R.layout.fragment_route_list, container, false);

        // Only stamp_ini is mapped, to nameView. The other projected columns stay available to the
        // adapter.
        String[] mFrom = new String[] {
                "stamp_ini"
        };

        int[] mTo = new int [] {
                R.id.nameView
        };

        // The retained fragment outlives its activity, so the adapter is made for the current one
        // each time the view is. It starts with no cursor, or with the one already loaded; the
        // list stays empty until onLoadFinished swaps one in.
        routeAdapter = new RouteListAdapter(getActivity(),R.layout.fragment_route_list_item, routeAdapter != null ? routeAdapter.swapCursor(null) : null, mFrom, mTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Conecta el adapter al ListView
        setListAdapter(routeAdapter);

        rightMenuButton = rootView.findViewById( R.id.rightMenuButton );

        //Añadir evento al boton para mostrar el menu lateral
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mostrar en la actividad el menu lateral
                ((ITripActivity) getActivity()).openRightDrawer();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view makes its own adapter, which releases its binding with it.
        routeAdapter.unbind();
    }

    /**
     * Reinicia el cursorLoader que controla los datos de la lista
     * Se debe ejecutar cada vez que cambien los datos para volver a cargar la tabla
     */
    public void restartLoader(){
    	getLoaderManager().restartLoader(ROUTELOADER_ID, null, this);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	setHasOptionsMenu(true);	// Este fragment tiene opciones para el menu

    	// Needs the ListView, which exists only once the view has been created. That is why it is
    	// called here and not in onCreate.
    	registerForContextMenu(getListView());	// Activa el menu contextual en los items de la lista
	}

    /**
     * Método exigido por la SDK de android. Se llama para realizar la unión entre la actividad
     * y el fragment, por tanto es imprescindible crear la instancia de la interfaz que permitirá
     * enviar los eventos a la actividad que implemente la interfaz.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	// Any activity hosting this fragment must implement OnRouteListFragmentListener, or
        	// attaching throws ClassCastException.
        	routeListCallback = (OnRouteListFragmentListener) activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRouteListFragmentListener");
        }
    }

    /**
     * Destruye la instancia relacionada a esta actividad dentro del fragment.
     */
    @Override
    public void onDetach() {
    	super.onDetach();
        // Cleared so that no events reach a detached activity. The menu handlers check for null
        // before calling it.
        routeListCallback = null;
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_routelist, menu);	// Utiliza el menu asignado
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_route_remove_all:	// Eliminar todos
			if(routeListCallback != null){
				routeListCallback.onRouteListDeleteAll();	// Envía el evento a la actividad
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
    	getActivity().getMenuInflater().inflate(R.menu.menu_routelist_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the adapter's item id for the pressed row. It is narrowed to int for the
		// callbacks, so ids above Integer.MAX_VALUE would wrap.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.action_route_change_name:	// Cambiar el nombre
	    	changeName((int)info.id);
	        return true;
		case R.id.action_route_share:	// Compartir la ruta
			if(routeListCallback != null){
				routeListCallback.onRouteListShare((int)info.id);	// Envía el evento a la actividad
			}
	        return true;
		case R.id.action_route_delete:	// Eliminar la ruta
			deleteRoute(info.id);
            return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        routeListCallback.onRouteListClick((int)id);	// Envia el evento a la actividad
    }

    /**
     * Abre un dialogo para cambiar el nombre de la ruta
     */
    private void changeName(int routeId) {
	    RouteNameDialogFragment.newInstance(routeId).show(
	    		getActivity().getSupportFragmentManager(), ROUTE_RENAME_DIALOG_TAG);
	}

	/**
     * Borra la ruta seleccionada
     */
    private void deleteRoute(long rowId) {
    	if(routeListCallback != null){
			routeListCallback.onRouteListDelete((int)rowId);	// Envía el evento a la actividad
		}
    }

    /**
     * Elimina todas las rutas y sus puntos de la tabla.
     */
    private void deleteAllRoutes() {
    	getActivity().getContentResolver().delete(IbcProvider.ROUTE_URI, null, null);
    	getActivity().getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, null, null);
	}

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	String[] mProjection;
        // _id is included because cursor-backed list adapters require a column with that name.
        mProjection = new String[] {
            "_id",
            "name",
            "stamp_ini",
            "stamp_end",
            "showing"
        };

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data
        return new CursorLoader(
                getActivity(),  					// Parent activity context
                IbcProvider.ROUTE_URI,    	// Provider content Uri
                mProjection,                        // Projection to return
                null,                               // No selection clause
                null,                               // No selection arguments
                "_id DESC"                // Sort order
                );
    }

    /*
     * Se mueve el cursor devuelto al adapter, una vez que finaliza la consulta.
     * Una vez que el cursor se mueve al adaptador, no es necesario cerrar el cursor,
     * ya que el cargador se ocupa de ello. Si ya no eres utilizando más la carga
     * sólo tienes que llamar al reiniciar el cargador.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	    	ListView lv = getListView();
	    	// The background is set again on every load, so a change to the invert setting shows
	    	// after the next reload.
	    	lv.setBackgroundColor((((ITripActivity)getActivity()).isInvertEnabled()) ? getActivity().getResources().getColor(R.color.ui_dark) : getActivity().getResources().getColor(R.color.ui_light));
	    	routeAdapter.swapCursor(data);
    }

    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
    	// Drops the adapter's reference before the loader closes the cursor, so the list never
    	// reads a closed cursor.
    	routeAdapter.swapCursor(null);
    }
}
