/*
 * Shows a Mapsforge map built from offline vector map files, an optional online base layer and a
 * local PNG tile store, and draws the own position, motion vectors, range rings, routes, tracks,
 * waypoints and measuring tools on top of it. Location updates arrive as LocationModel values from
 * the DataViewModel and are applied in onUpdateLocation, while routing, tracking and cross-track
 * state come from a bound LocationService, so mBound is checked before service calls in most
 * places. Tile caches must be built before the layers, because the layers take them by index, and
 * the overlay layers come last so they draw above the map. Background AsyncTasks read tracks,
 * routes and waypoints through the content provider and add their layers on the UI thread, and
 * long presses or text searches query the combined map data store to open an info dialog or fill
 * the search spinner.
 */
package ibc.mobile.agroformap.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.ITripApplication;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.ForestPoiAdapter;
import ibc.mobile.agroformap.adapters.InfoRecyclerAdapter;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.dialogs.InfoDialogFragment;
import ibc.mobile.agroformap.models.AisVesselModel;
import ibc.mobile.agroformap.models.LocationModel;
import ibc.mobile.agroformap.overlay.RotatingMarker;
import ibc.mobile.agroformap.overlay.SafeMarker;
import ibc.mobile.agroformap.pojo.ForestPoi;
import ibc.mobile.agroformap.routing.MeetingPoint;
import ibc.mobile.agroformap.routing.RoutingPoint;
import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.Constants;
import ibc.mobile.agroformap.utils.ESRITileSource;
import ibc.mobile.agroformap.utils.FormatUtils;
import ibc.mobile.agroformap.utils.MapUtils;
import ibc.mobile.agroformap.viewmodels.DataViewModel;
import ibc.mobile.agroformap.viewmodels.MapViewModel;
import ibc.mobile.agroformap.views.MapScaleBarImpl;
import ibc.mobile.agroformap.views.MapScaleBarView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.graphics.MapGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.rotation.RotateView;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TileStore;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.util.MapViewProjection;

/**
 * The fragment owns the MapView, its three tile caches and every overlay layer. The order of the
 * layer list matters: routes are inserted at index 1, just above the bottom layer, and rings and
 * circles are inserted at the self marker's index so they draw beneath it.
 */
@SuppressWarnings("deprecation")
public class MapFragment extends Fragment{

    /**
     * Marker for the own position. addOverlayLayers recreates it, onUpdateLocation moves, rotates
     * and re-icons it, and its index in the layer list is the insertion point that keeps range
     * rings and circles drawn below it.
     */
    private RotatingMarker selfMarker;
    /**
     * Dashed straight line from the own position to the service's current goal. It is filled only
     * while the service routes with routing type 1 and is hidden for any other type.
     */
    private Polyline routingLine;
    /**
     * Waypoint markers filled by ShowPoisTask and extended by showPoiMarker. deletePoiMarker
     * searches this list by id but only removes the match from the map layers, so entries stay in
     * the list.
     */
    List<SafeMarker> markerArray;
    List<SafeMarker> buoyArray;
    /**
     * Line of the track being recorded. ShowTrackingTask fills it with the points already stored,
     * and onUpdateLocation appends each new valid position while the service is tracking. It is
     * null between removeTrackingLayer and addTrackingLayer.
     */
    private Polyline recordLine;
    /**
     * Layers removed together by dropShipMarkers, which then replaces the list with a new empty
     * one.
     */
    private ArrayList<Layer>shipLayers;
    /**
     * Range rings around the own position, removed and rebuilt on every valid location update.
     */
    private List<Layer> ringLayers;
    /**
     * Fixed-distance circles drawn by drawCircleLayers around a given centre and removed by
     * dropCircleLayers.
     */
    private List<Layer> circleLayers;
    /**
     * Marker placed on the service's goal position while the service is routing; hideFocusMarker
     * and showFocusMarker only toggle its visibility.
     */
    private SafeMarker focusMarker;
    /**
     * Course vector from the own position; selfHeadingLine is the matching heading vector. Both
     * are shown only while true motion is enabled and are rebuilt from scratch on each update.
     */
    private Polyline selfMotionLine;
    private Polyline selfHeadingLine;
    private Polyline boxLine;
    private Polygon selfShape;
    private Marker selfMotionPoint;
    /**
     * Finished in onPause when one is open.
     */
    private ActionMode mActionMode = null;
    /**
     * Single marker dropped at the map centre by the marker button; setToolMarker removes the
     * previous one first, so there is at most one in the layers.
     */
    private Marker toolMarker;
    /**
     * Bitmap of the latest pop-up bubble. Each new bubble replaces this reference, while the
     * marker showing it removes itself from the map after three seconds.
     */
    private Bitmap bubble;
    private InfoRecyclerAdapter infoAdapter;
    private RecyclerView infoGrid;
    /**
     * Tile size read from the tileSize preference. onResume compares it with the current
     * preference value to decide whether the caches must be purged and the display model updated.
     */
    private int currentTileSize;
    /**
     * True while an info grid item is being dragged. The grid data observer skips updates during
     * that time so the adapter is not reset under the user's finger.
     */
    private boolean isDragging = false;
    private DataViewModel dataViewModel;
    /**
     * Map centre recorded on touch down and after each move event; a move that changes the centre
     * turns location snapping off.
     */
    private LatLong lastMapCenter;
    private Integer lastZoomLevel;
    /**
     * When true, every valid location update recentres the map through snapToMe. It is saved in
     * the instance state bundle and restored in onCreateView.
     */
    private boolean snapToLocation = false;
    /**
     * When set, the next valid location update turns snapping on and then clears this flag, so it
     * acts once.
     */
    private boolean centerAtFirstFix;
    private TextView shortInfoView;
    private ImageView markerView;
    private ImageView crossView;
    private ImageView lengthToolView;
    private ImageView areaToolView;
    private Polyline lengthToolWay;
    private Polygon areaToolPol;
    private ImageView zoomInView;
    private ImageView zoomOutView;
    private SearchView searchView;
    private Spinner searchSpinner;
    private SeekBar xtkBar;
    /**
     * Base map choice from MapViewModel. Value 0 uses only the offline vector files, with
     * world.map as background; 1, 2 and 3 create a TileDownloadLayer from three different online
     * sources. downloadLayer exists only for non-zero values, which is why onResume and onPause
     * check this first.
     */
    private int currentBaseLayer;
    private TileRendererLayer nauticRendererLayer;
    /**
     * Values of currentMapTool; toggleMapTools switches between them and handleMovements acts on
     * the one that is active.
     */
    public static final int NO_MAP_TOOL = 0;
    public static final int LENGTH_MAP_TOOL = 1;
    public static final int AREA_MAP_TOOL = 2;
    private TileRendererLayer tileRendererLayer;
    private TileDownloadLayer downloadLayer;
    private MultiMapDataStore multiMapDataStore;
    /**
     * Every layer added by the measuring tools, in insertion order. toggleMapTools removes all of
     * them from the map, and handleMovements relies on the last element being the most recent
     * waypoint marker.
     */
    private List<Layer> toolsItems = new ArrayList<>();
    private String currentNightMode;
    private static final int AISLOADER_ID = 0;
    /**
     * The loader tasks are kept in fields so onDestroyView can cancel them.
     */
    private AsyncTask<Void, Void, Boolean> showBuoysTask;
    private ShowRoutesTask showRoutesTask;
    private ShowPoisTask showPoisTask;
    private ShowTracksTask showTracksTask;
    TileCache baseTileCache;
    TileCache mapsTileCache;
    TileCache storeTileCache;
    /**
     * Preferences named after the activity class. They hold the map model state that onPause saves
     * and that init restores when the view is created.
     */
    private PreferencesFacade preferencesFacade;
    private ImageView rightMenuButton;
    private ImageView snapToLocationView;
    /**
     * Activity-scoped view model that supplies the base map choice and the purge-cache flag
     * observed in createTileCaches.
     */
    private MapViewModel mapViewModel;
    private int currentMapTool = NO_MAP_TOOL;
    public RotateView rotateView;
    /**
     * Default shared preferences, holding the user settings read here: tile size, night colours,
     * vector, ring and measure unit options.
     */
    private PreferencesFacade defPreferencesFacade;
    /**
     * mService is only meaningful while mBound is true, that is between onServiceConnected and
     * onServiceDisconnected.
     */
    private LocationService mService;
    private boolean mBound = false;
    /**
     * Zoom level of the single tile read around a long-pressed point in QueryLocationMapTask.
     */
    private static final byte QUERY_ZOOM_LEVEL = 13;
    private static final String BUNDLE_SNAP_TO_LOCATION = "snapToLocation";

    public MapView mapView;
    /**
     * Zoom level at which QueryStringMapTask reads the tile range covering all loaded map data.
     */
    private static final byte WHOLE_ZOOM_LEVEL=10;

    /**
     * Indexed 0, 1 and 2 as built by createTileCaches. createLayers, switchRenderTheme and the
     * purge observer all take the caches by these indices, so all three must exist.
     */
    protected List<TileCache> tileCaches = new ArrayList<TileCache>();



    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Routes and the live track are loaded only once the service is bound, because both read its
     * routing and tracking state; the service-independent tracks and waypoints are loaded in
     * onCreateView instead.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            showRoutesTask = new ShowRoutesTask();
            showRoutesTask.execute();
            ShowTrackingTask stt = new ShowTrackingTask();
            stt.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference, and the guarded calls
            // stop using it because they test mBound.
            mBound = false;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding with BIND_AUTO_CREATE starts the service if it is not running. The matching
        // unbind is in onDestroy, so the binding spans the fragment's whole life rather than the
        // life of its view.
        Intent intent = new Intent(getActivity(), LocationService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Scoped to the activity, so other fragments of the same activity get the same
        // MapViewModel instance.
        mapViewModel= new ViewModelProvider(requireActivity()).get(MapViewModel.class);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu add menu_map to the activity's menu.
        setHasOptionsMenu(true);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(BUNDLE_SNAP_TO_LOCATION, snapToLocation);


    }

    /**
     * Only the flag and the button icon change; the map stays where it is.
     */
    public void disableSnapToLocation(boolean updateView) {
        snapToLocation = false;
        snapToLocationView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.goto_tool));
    }

    /**
     * Turning snapping on recentres at once instead of waiting for the next location update, then
     * switches the button to its active icon.
     */
    public void enableSnapToLocation(boolean updateView) {
        snapToLocation = true;
        this.snapToMe();
        snapToLocationView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.goto_tool_act));
    }

    /**
     * Centres the map on the service's position. It does nothing when unbound or when the service
     * reports latitude 91 or longitude 181, values outside the valid ranges that stand for no
     * position. With the screen offset option on, the own position is pushed away from the centre
     * so more of the map ahead is visible.
     */
    public void snapToMe(){
        if(mBound && mService.getLatitude() != 91.0 && mService.getLongitude() != 181.0){
            if(((ITripActivity)getActivity()).isScreenOffset()){
                DisplayMetrics dm = new DisplayMetrics();

                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                // Half of the whole display size in pixels, taken from the window's display rather
                // than from the map view.
                double halfWidth = dm.widthPixels / 2.0;
                double halfHeight = dm.heightPixels / 2.0;

                //Calculate offsets for Point along heading axis
                if(!((ITripActivity)getContext()).isNorthFixed()){
                    // The offset starts as a vector of half-diagonal length along the bearing,
                    // with y negated because screen y grows downward, and is then shrunk to fit
                    // the half-screen box. Example on a 1080x1920 display: the half diagonal is
                    // about 1101.5 px; at bearing 90 the x part of 1101.5 exceeds 540, so both
                    // parts are scaled by about 0.49, giving (540, 0).
                    double screenDiagLength = Math.sqrt(Math.pow(halfWidth, 2) + Math.pow(halfHeight, 2));
                    double xOffset = screenDiagLength * Math.sin(Math.toRadians(mService.getBearing()));
                    double yOffset = -screenDiagLength * Math.cos(Math.toRadians(mService.getBearing()));
                    //check limits for the four screen quadrants
                    if(xOffset > halfWidth){
                        double xratio = halfWidth / xOffset;
                        xOffset = xOffset * xratio;
                        yOffset = yOffset * xratio;
                    }
                    else if(xOffset < -halfWidth){
                        double xratio = -halfWidth / xOffset;
                        xOffset = xOffset * xratio;
                        yOffset = yOffset * xratio;
                    }
                    // The y check runs on the vector already scaled for x. At bearing 0 the vector
                    // (0, -1101.5) goes beyond -960, so both parts are scaled by about 0.87,
                    // giving (0, -960).
                    if(yOffset > halfHeight){
                        double yratio = halfHeight / yOffset;
                        xOffset = xOffset * yratio;
                        yOffset = yOffset * yratio;
                    }
                    else if(yOffset < -halfHeight){
                        double yratio = -halfHeight / yOffset;
                        xOffset = xOffset * yratio;
                        yOffset = yOffset * yratio;
                    }

                    // The new centre lies 80 percent of the offset away from the own position in
                    // screen pixels. At bearing 90 on the example display that is 432 px east, so
                    // the marker shows left of centre with more map visible ahead.
                    Point currentPoint = new MapViewProjection(mapView).toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                    LatLong currentGeoPoint = new MapViewProjection(mapView).fromPixels(currentPoint.x + (xOffset * 0.8), currentPoint.y + (yOffset * 0.8));

                    mapView.getModel().mapViewPosition.setCenter(currentGeoPoint);
                }
                else{
                    // In this branch the offset is first taken straight down the screen: a point
                    // 80 percent of half the display height below the own position in pixels.
                    Point currentPoint = new MapViewProjection(mapView).toPixels(new LatLong(mService.getLatitude(), mService.getLongitude()));
                    LatLong currentGeoPoint = new MapViewProjection(mapView).fromPixels(currentPoint.x, currentPoint.y + (halfHeight * 0.8));

                    //keep the offset along the current bearing
                    if(mService.getBearing() > 0){
                        double distanceBetween = MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(), currentGeoPoint.latitude, currentGeoPoint.longitude);
                        currentGeoPoint = MapUtils.getDestinationPoint(new LatLong(mService.getLatitude(), mService.getLongitude()), mService.getBearing(), distanceBetween);
                    }

                    mapView.getModel().mapViewPosition.setCenter(currentGeoPoint);
                }
            }
            else{
                // Without the offset option the own position becomes the exact map centre.
                mapView.getModel().mapViewPosition.setCenter(new LatLong(mService.getLatitude(), mService.getLongitude()));
            }
        }
    }

    public boolean isSnapToLocationEnabled() {
        return snapToLocation;
    }

    private boolean isCenterAtFirstFix() {
        return centerAtFirstFix;
    }

    private void setCenterAtFirstFix(boolean centerAtFirstFix) {
        this.centerAtFirstFix = centerAtFirstFix;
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

        //Cancel pending async tasks
        if(showBuoysTask != null){
            // Cancelling here means the tasks' onPostExecute, which adds layers to the map view,
            // will not run after the view is gone, because AsyncTask calls onCancelled instead for
            // a cancelled task.
            this.showBuoysTask.cancel(true);
            this.showBuoysTask = null;
        }
        if(showPoisTask != null){
            this.showPoisTask.cancel(true);
            this.showPoisTask = null;
        }
        if(showRoutesTask != null){
            this.showRoutesTask.cancel(true);
            this.showRoutesTask = null;
        }
        if(showTracksTask != null){
            this.showTracksTask.cancel(true);
            this.showTracksTask = null;
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // The north-fixed setting picks the layout with a RotateView around the map, which
        // rotateMapView turns. The other layout has no RotateView, so rotateView stays null and
        // rotateMapView does nothing there.
        if(((ITripActivity)getActivity()).isNorthFixed()){
            rootView = inflater.inflate(R.layout.fragment_rotable_map, container, false);
            this.rotateView = rootView.findViewById(R.id.rotateView);
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_map_itrip, container, false);
        }
        rightMenuButton = rootView.findViewById(R.id.rightMenuButton);



        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ITripActivity)getActivity()).openRightDrawer();
            }
        });

        // DataViewModel comes from the application's factory and is scoped to the application, so
        // the location and grid data outlive this fragment and its view.
        ITripApplication application = (ITripApplication) requireActivity().getApplication();
        ViewModelProvider.Factory viewModelFactory = application.getViewModelFactory();
        dataViewModel = new ViewModelProvider(application, viewModelFactory).get(DataViewModel.class);


        // Map state preferences are keyed by the activity's simple class name, the same text
        // getPersistableId uses as the base of the tile cache ids.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getClass().getSimpleName(), Context.MODE_PRIVATE);
        this.preferencesFacade = new AndroidPreferences(sharedPreferences);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.defPreferencesFacade = new AndroidPreferences(sPref);

        // Read once here; getFullRenderTheme reads the same preference again each time it builds a
        // theme.
        this.currentNightMode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));

        // The preference is stored as a string, so a value that is not a whole number makes
        // parseInt throw NumberFormatException while the view is created.
        this.currentTileSize = Integer.parseInt(defPreferencesFacade.getString("tileSize", getString(R.string.pref_tilesize_default)));


        this.zoomInView = rootView.findViewById(R.id.zoomInButton);
        zoomInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getModel().mapViewPosition.zoomIn();
            }
        });
        this.zoomOutView = rootView.findViewById(R.id.zoomOutButton);
        zoomOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getModel().mapViewPosition.zoomOut();
            }
        });

        this.searchView = rootView.findViewById(R.id.searchButton);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is cleared and the search view collapsed before the search starts; the
                // results arrive in searchSpinner when QueryStringMapTask finishes. Returning
                // false leaves the default handling to the SearchView.
                searchView.setQuery("",false);
                searchView.setIconified(true);
                new QueryStringMapTask().execute(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        this.searchSpinner = rootView.findViewById(R.id.searchSpinner);
        searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entries built with empty coordinates, such as the no-results entry, are skipped;
                // any other entry centres the map on the centroid stored for it.
                ForestPoi poi = (ForestPoi)searchSpinner.getSelectedItem();
                if(!poi.getLongitude().equals("") && !poi.getLatitude().equals("")){
                    setMapCenter(new LatLong(Double.parseDouble(poi.getLatitude()), Double.parseDouble(poi.getLongitude())));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        snapToLocationView = rootView.findViewById(R.id.snapToLocationView);

        snapToLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isSnapToLocationEnabled()){
                    disableSnapToLocation(true);
                }
                else{
                    enableSnapToLocation(true);
                }
            }
        });


        markerView = rootView.findViewById(R.id.markerView);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setToolMarker();
            }
        });

        lengthToolView = rootView.findViewById(R.id.lengthToolView);
        lengthToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapTools(MapFragment.LENGTH_MAP_TOOL);
            }
        });

        areaToolView = rootView.findViewById(R.id.areaToolView);
        areaToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapTools(AREA_MAP_TOOL);
            }
        });

        crossView = rootView.findViewById(R.id.crosshairImage);
        shortInfoView = rootView.findViewById(R.id.shortInfoView);

        xtkBar = rootView.findViewById(R.id.xtkBar);
        // The bar only displays the cross-track error: a drag by the user is undone by restoring
        // the progress that was captured when the touch started.
        xtkBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int originalProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    xtkBar.setProgress(originalProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                originalProgress = xtkBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The thumb is drawn before the service is usually bound, so at this point it shows 0 at
        // the middle position.
        updateXtkBarThumb();
        updateXtkBarVisibility();

        this.mapView = rootView.findViewById(R.id.mapView);
        // Must come after snapToLocationView and mapView are looked up, because enabling updates its
        // icon and centres the map.
        if(savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_SNAP_TO_LOCATION)){
            enableSnapToLocation(true);
        }


        // The tile size must be set on the display model before init and before createTileCaches,
        // which sizes the caches from displayModel.getTileSize().
        this.mapView.getModel().displayModel.setFixedTileSize(this.currentTileSize);

        this.mapView.getModel().frameBufferModel.setOverdrawFactor(1.0);
        // init restores the last saved map position and zoom from the activity-named preferences
        // that onPause writes.
        this.mapView.getModel().init(this.preferencesFacade);
        this.mapView.setClickable(true);
        // The built-in scale bar is hidden and replaced by a MapScaleBarImpl drawn in its own
        // MapScaleBarView, which observes the map position to redraw and shows metric units first
        // and imperial units second.
        this.mapView.getMapScaleBar().setVisible(false);
        MapScaleBarImpl mapScaleBar = new MapScaleBarImpl(this.mapView.getModel().mapViewPosition, this.mapView.getModel().mapViewDimension, AndroidGraphicFactory.INSTANCE, this.mapView.getModel().displayModel);
        mapScaleBar.setVisible(true);
        mapScaleBar.setScaleBarMode(DefaultMapScaleBar.ScaleBarMode.BOTH);
        mapScaleBar.setDistanceUnitAdapter(MetricUnitAdapter.INSTANCE);
        mapScaleBar.setSecondaryDistanceUnitAdapter(ImperialUnitAdapter.INSTANCE);

        final MapScaleBarView mapScaleBarView = rootView.findViewById(R.id.mapScaleBarView);
        mapScaleBarView.setMapScaleBar(mapScaleBar);
        this.mapView.getModel().mapViewPosition.addObserver(mapScaleBarView);
        this.mapView.setBuiltInZoomControls(false);
        // Zoom controls and the position model are both limited to levels 0 to 24.
        this.mapView.getMapZoomControls().setZoomLevelMin((byte) 0);
        this.mapView.getMapZoomControls().setZoomLevelMax((byte) 24);

        // Runs after init so a restored position survives; only a centre of exactly (0, 0) is
        // replaced by the fixed start position.
        initializePosition((MapViewPosition) this.mapView.getModel().mapViewPosition);

        // These lists must exist before any location update, tool action or circle call uses them.
        this.shipLayers = new ArrayList<Layer>();
        this.ringLayers = new ArrayList<Layer>();
        this.circleLayers = new ArrayList<Layer>();

        // Read before createLayers, which chooses the base layer and the use of world.map from
        // this value.
        currentBaseLayer = mapViewModel.getCurrentBaseMap();

        // Order matters: createLayers passes tileCaches.get(0), get(1) and get(2) to its layers,
        // so the caches must already exist.
        createTileCaches();
        createLayers();
        // The event goes to the map view first so a pan has already moved the centre when
        // handleMovements reads it; returning true marks the event as consumed.
        this.mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                mapView.onTouchEvent(event);
                handleMovements(event);
                return true;
            }

        });
        // Both observers are bound to the view lifecycle, so they stop delivering after
        // onDestroyView.
        dataViewModel.getLocationData().observe(getViewLifecycleOwner(), model -> {
            onUpdateLocation(model);
        });
        dataViewModel.getConnState().observe(getViewLifecycleOwner(), connState ->{
           try{
               // When the connection is lost, the self marker becomes an unrotated question mark
               // icon, placed at the service's last valid position or otherwise at the map centre.
               // When the service is unbound, the marker keeps its current position and only the
               // icon changes.
               if(!connState && this.selfMarker != null){
                   int iconId = R.drawable.question_black;
                   if(((ITripActivity) getActivity()).isInvertEnabled()){
                       iconId = R.drawable.question_white;
                   }
                   this.selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(iconId)));
                   this.selfMarker.setRotation(0);


                   if(mBound) {
                       if (mService.getLatitude() != 91.0 && mService.getLongitude() != 181.0) {
                           this.selfMarker.setLatLong(new LatLong(mService.getLatitude(), mService.getLongitude()));
                       } else {
                           this.selfMarker.setLatLong(mapView.getModel().mapViewPosition.getCenter());
                       }
                   }
                   this.selfMarker.requestRedraw();
               }
           }
           catch (Exception e){
               e.printStackTrace();
           }

        });
        initializeDynamicGrid(rootView);

        // Tracks and waypoints do not need the service, so they load now; routes and the live
        // track wait for onServiceConnected.
        showTracksTask = new ShowTracksTask();
        showTracksTask.execute();
        showPoisTask = new ShowPoisTask();
        showPoisTask.execute();
        return rootView;
    }

/**
 * Builds the cross-track thumb by laying out a row of number, unit and optional side icon off
 * screen and copying its drawing cache into a bitmap. Integer.MIN_VALUE as spotIconDrawable means
 * no icon. distanceString must parse as an integer: "150" is drawn at text size 24, "38" at 36.
 */
public BitmapDrawable createThumbDrawable(String distanceString, int spotIconDrawable){
        LinearLayout row = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        TextView distanceView = new TextView(getActivity());
        MapUtils.setBackground(row, getActivity().getResources().getDrawable(R.drawable.xtk_thumb_background));
        distanceView.setGravity(Gravity.CENTER);
        distanceView.setMaxEms(20);
        if(Integer.parseInt(distanceString) > 99)
            distanceView.setTextSize(24);
        else{
            distanceView.setTextSize(36);
        }
        distanceView.setTextColor(android.graphics.Color.DKGRAY);
        distanceView.setText(distanceString);

        row.addView(distanceView);

        TextView unitView = new TextView(getActivity());
        unitView.setGravity(Gravity.CENTER);
        unitView.setMaxEms(20);
        unitView.setTextSize(16);
        unitView.setTextColor(android.graphics.Color.DKGRAY);
        unitView.setText("m");
        row.addView(unitView);

        if(spotIconDrawable != Integer.MIN_VALUE) {
            ImageView iv = new ImageView(getActivity());
            iv.setImageDrawable(getActivity().getResources().getDrawable(spotIconDrawable));
            row.addView(iv);
        }

        // Measuring and laying out by hand is needed because the row is never attached to a
        // window, so no layout pass would size it.
        row.measure(View.MeasureSpec.getSize(row.getMeasuredWidth()), View.MeasureSpec.getSize(row.getMeasuredHeight())); //Pre-size the view
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight()); //Sets the size for the LinearLayout
        row.setDrawingCacheEnabled(true);
        // The cached bitmap is copied before caching is turned off, because disabling the drawing
        // cache releases the cached bitmap.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getActivity().getResources(), android.graphics.Bitmap.createBitmap(row.getDrawingCache()));
        row.setDrawingCacheEnabled(false);
        return bitmapDrawable;
    }

    /**
     * Shows the service's goal cross-track value on xtkBar, clamped to the range -100 to 100 and
     * set as progress 100 minus that value. An Integer.MAX_VALUE value from the service means no
     * goal, and so does being unbound; both show 0 at progress 100 with no side icon.
     */
    private void updateXtkBarThumb() {
        int cgXtkClamped = 100;
        if(mBound && mService.getGoalXtk() != Integer.MAX_VALUE) {
            // Example: a cross-track of -37.6 rounds to -38, stays within range, sets progress
            // 138, label "38" and the left icon. A value of 250 keeps the default 100, giving
            // progress 0, label "250" and the right icon.
            int cgXtk = (int) Math.round(mService.getGoalXtk());
            // The label shows the unclamped magnitude, so it can read more than 100 while the
            // thumb stays at the end of the bar.
            String out = Integer.toString(Math.abs((int) Math.round(mService.getGoalXtk())));
            //limit the cross track value to [-100, 100]
            if (Math.abs(cgXtk) > 100) {
                if (cgXtk < 0) {
                    cgXtkClamped = -100;
                }
            }
            else {
                cgXtkClamped = cgXtk;
            }
            xtkBar.setProgress(100 - cgXtkClamped);
            if (cgXtkClamped < 0) {
                xtkBar.setThumb(createThumbDrawable(out, R.drawable.xtkleft));
            } else if (cgXtkClamped > 0) {
                xtkBar.setThumb(createThumbDrawable(out, R.drawable.xtkright));
            } else {
                xtkBar.setThumb(createThumbDrawable(out, Integer.MIN_VALUE));
            }
        }
        else{

            xtkBar.setProgress(100);
            xtkBar.setThumb(createThumbDrawable(Integer.toString(0), Integer.MIN_VALUE));
        }


    }

    /**
     * Follows the activity's setting; GONE also frees the space the bar would take.
     */
    public void updateXtkBarVisibility() {

        if(((ITripActivity)getActivity()).isXtkBarVisible()){

            xtkBar.setVisibility(View.VISIBLE);
        }
        else{

            xtkBar.setVisibility(View.GONE);
        }


    }

    /**
     * Clears all measuring layers and resets both tool icons, then either turns off the tool that
     * was active or switches to the new one. Example: with the length tool on, pressing length
     * turns everything off, while pressing area removes the length line and starts the area tool.
     */
    private void toggleMapTools(int mapTool){
        for(Layer toolItem : toolsItems){
            mapView.getLayerManager().getLayers().remove(toolItem);
        }
        toolsItems.clear();
        lengthToolView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.length_tool));
        areaToolView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.area_tool));

        shortInfoView.setText("");
        shortInfoView.setVisibility(View.GONE);
        if(currentMapTool == mapTool){
            currentMapTool = MapFragment.NO_MAP_TOOL;
        }
        else {
            currentMapTool = mapTool;
            shortInfoView.setVisibility(View.VISIBLE);
        }
        switch (currentMapTool){
            case LENGTH_MAP_TOOL:
                initLengthTool();
                break;
            case AREA_MAP_TOOL:
                initAreaTool();
                break;
        }
    }

    /**
     * Starts the line with two copies of the map centre: the first stays as the start, the second
     * is the moving end that handleMovements replaces as the map pans. A measure point marker
     * shows the start.
     */
    void initLengthTool(){
        lengthToolView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.length_tool_act));
        shortInfoView.setText("0.0m");
        Integer lengthToolWidth = 3;
        Paint lengthToolPaint = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN),
                lengthToolWidth,
                Style.STROKE);
        lengthToolPaint.setDashPathEffect(new float[] { 10, 10 });
        lengthToolWay = new Polyline(lengthToolPaint, AndroidGraphicFactory.INSTANCE);
        toolsItems.add(lengthToolWay);
        mapView.getLayerManager().getLayers().add(lengthToolWay);
        lengthToolWay.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(),
                mapView.getModel().mapViewPosition.getCenter()));
        Marker waypoint = new Marker(mapView.getModel().mapViewPosition.getCenter(),
                AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.measurepoint)),0,0);
        toolsItems.add(waypoint);
        mapView.getLayerManager().getLayers().add(waypoint);
    }

    /**
     * Starts the polygon with three copies of the centre so handleMovements can always insert
     * before, and remove, the last vertex. The first paint, a translucent fill style, fills the
     * polygon and the second, a dashed green stroke, outlines it.
     */
    void initAreaTool(){
        areaToolView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.area_tool_act));
        shortInfoView.setText("0.0m2");
        Integer areaToolOpaqueness = 2;
        Integer areaToolWidth = 3;
        Paint areaToolStrokePaint = MapUtils.createPaint(android.graphics.Color.parseColor("#5000FF00"),
                areaToolOpaqueness,
                Style.FILL);
        areaToolStrokePaint.setDashPathEffect(new float[] { 10, 10 });
        Paint areaToolFillPaint = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN),
                areaToolWidth,
                Style.STROKE);
        areaToolFillPaint.setDashPathEffect(new float[] { 10, 10 });
        areaToolPol = new Polygon(areaToolStrokePaint, areaToolFillPaint, AndroidGraphicFactory.INSTANCE);
        areaToolPol.getLatLongs().addAll(Arrays.asList(mapView.getModel().mapViewPosition.getCenter(),
                mapView.getModel().mapViewPosition.getCenter(),
                mapView.getModel().mapViewPosition.getCenter()));
        toolsItems.add(areaToolPol);
        mapView.getLayerManager().getLayers().add(areaToolPol);
        Marker waypoint = new Marker(mapView.getModel().mapViewPosition.getCenter(),
                AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.measurepoint)),0,0);
        toolsItems.add(waypoint);
        mapView.getLayerManager().getLayers().add(waypoint);
    }

    /**
     * Updates the active measuring tool from map pans: touch down adds a vertex at the map centre,
     * each move drags the current end to the new centre, and touch up projects all vertices and
     * shows the length or area. It runs after the map view has handled the same event, so the
     * centre is already updated.
     */
    private void handleMovements(MotionEvent me){
        try {
            if(me.getAction() == MotionEvent.ACTION_DOWN){
                // Touch down adds a measure point marker and appends the centre to the line; the
                // following moves keep replacing that last point.
                if(this.currentMapTool == MapFragment.LENGTH_MAP_TOOL){
                    Marker waypoint = new Marker(mapView.getModel().mapViewPosition.getCenter(),
                            AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.measurepoint)),0,0);
                    toolsItems.add(waypoint);
                    mapView.getLayerManager().getLayers().add(waypoint);
                    lengthToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                }
                // For the area tool the centre is inserted before the last vertex, leaving the
                // final vertex in place.
                if(this.currentMapTool == MapFragment.AREA_MAP_TOOL){
                    Marker waypoint = new Marker(mapView.getModel().mapViewPosition.getCenter(),
                            AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.measurepoint)),0,0);
                    toolsItems.add(waypoint);
                    mapView.getLayerManager().getLayers().add(waypoint);
                    areaToolPol.getLatLongs().add(areaToolPol.getLatLongs().size()-1, mapView.getModel().mapViewPosition.getCenter());
                }
                lastZoomLevel = Integer.parseInt(Byte.toString(this.mapView.getModel().mapViewPosition.getZoomLevel()));
                // Kept so the move branch can tell whether this gesture actually panned the map.
                lastMapCenter = this.mapView.getModel().mapViewPosition.getCenter();
            }

            if(me.getAction() == MotionEvent.ACTION_MOVE){

                // Any pan that changes the centre turns snapping off, so the next location update
                // does not pull the map back.
                if(!this.mapView.getModel().mapViewPosition.getCenter().equals(lastMapCenter)){
                    disableSnapToLocation(true);
                }

                if(this.currentMapTool == MapFragment.LENGTH_MAP_TOOL) {
                    // Replaces the moving end with the new centre. The last toolsItems entry and
                    // the last map layer are taken to be the marker added on touch down or on the
                    // previous move, and both are swapped for a marker at the new centre; any
                    // other layer added on top in between would be removed in its place.
                    lengthToolWay.getLatLongs().remove(lengthToolWay.getLatLongs().size()-1);
                    lengthToolWay.getLatLongs().add(mapView.getModel().mapViewPosition.getCenter());
                    toolsItems.remove(toolsItems.size()-1);
                    mapView.getLayerManager().getLayers().remove(mapView.getLayerManager().getLayers().size()-1);
                    Marker waypoint = new Marker(mapView.getModel().mapViewPosition.getCenter(),
                            AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.measurepoint)),0,0);
                    toolsItems.add(waypoint);
                    mapView.getLayerManager().getLayers().add(waypoint);
                }
                if(this.currentMapTool == MapFragment.AREA_MAP_TOOL) {
                    // Each move removes the final vertex and inserts the current centre before the
                    // new final vertex, so the vertex count stays the same during a drag.
                    areaToolPol.getLatLongs().remove(areaToolPol.getLatLongs().size()-1);
                    areaToolPol.getLatLongs().add(areaToolPol.getLatLongs().size()-1, mapView.getModel().mapViewPosition.getCenter());
                    toolsItems.remove(toolsItems.size()-1);
                    mapView.getLayerManager().getLayers().remove(mapView.getLayerManager().getLayers().size()-1);
                    Marker waypoint = new Marker(mapView.getModel().mapViewPosition.getCenter(),
                            AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.measurepoint)),0,0);
                    toolsItems.add(waypoint);
                    mapView.getLayerManager().getLayers().add(waypoint);
                }

                lastMapCenter = this.mapView.getModel().mapViewPosition.getCenter();
            }

            if(me.getAction() == MotionEvent.ACTION_UP) {
                if(this.currentMapTool == MapFragment.LENGTH_MAP_TOOL){
                    try{
                        // Each vertex is transformed from longitude and latitude into the named
                        // PROJ.4 coordinate system so JTS can measure in planar units, and each
                        // coordinate is rounded half up to one decimal for the WKT text. Example:
                        // (500000.25, 6800000.5) is written as "500000.3 6800000.5".
                        Projection proj = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22196");
                        GeometryFactory gf = new GeometryFactory();
                        WKTReader wktRdr = new WKTReader(gf);

                        String wktIn = "";
                        StringBuilder sb = new StringBuilder();

                        sb.append("LINESTRING(");
                        int cnt = 0;
                        for(LatLong geometryPoint : lengthToolWay.getLatLongs()){

                            if(cnt>0)
                                sb.append(", ");
                            double alng = geometryPoint.longitude;
                            double alat = geometryPoint.latitude;

                            Point2D.Double src = new Point2D.Double(alng, alat);
                            Point2D.Double dst = new Point2D.Double(0,0);

                            dst = proj.transform(src, dst);


                            sb.append(new BigDecimal(dst.x).setScale(1, BigDecimal.ROUND_HALF_UP).toString()+" "+
                                    new BigDecimal(dst.y).setScale(1, BigDecimal.ROUND_HALF_UP).toString());

                            cnt++;
                        }
                        sb.append(")");

                        wktIn = sb.toString();
                        Geometry toolWay = wktRdr.read(wktIn);
                        String measureUnit = defPreferencesFacade.getString("measureUnit", getString(R.string.pref_measure_unit_default));
                        // The length is in the projection's units and formatted according to the
                        // measureUnit preference; any failure is printed and leaves the previous
                        // text shown.
                        String distance = FormatUtils.formatDistance(toolWay.getLength(), measureUnit);
                        shortInfoView.setText(distance);
                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }

                }
                if(this.currentMapTool == MapFragment.AREA_MAP_TOOL){
                    try{
                        Projection proj = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22196");
                        GeometryFactory gf = new GeometryFactory();
                        WKTReader wktRdr = new WKTReader(gf);

                        String wktIn = "";
                        StringBuilder sb = new StringBuilder();

                        // The ring is closed by appending the first transformed vertex again, as
                        // WKT polygons require.
                        sb.append("POLYGON((");
                        int cnt = 0;
                        Point2D.Double dst1 = new Point2D.Double(0,0);
                        for(LatLong geometryPoint : areaToolPol.getLatLongs()){

                            if(cnt>0)
                                sb.append(", ");
                            double alng = geometryPoint.longitude;
                            double alat = geometryPoint.latitude;

                            Point2D.Double src = new Point2D.Double(alng, alat);
                            Point2D.Double dst = new Point2D.Double(0,0);

                            dst = proj.transform(src, dst);
                            if(cnt == 0){
                                dst1 = dst;
                            }

                            sb.append(new BigDecimal(dst.x).setScale(1, BigDecimal.ROUND_HALF_UP).toString()+" "+
                                    new BigDecimal(dst.y).setScale(1, BigDecimal.ROUND_HALF_UP).toString());

                            cnt++;
                        }
                        sb.append(
                                ", "+
                                new BigDecimal(dst1.x).setScale(1, BigDecimal.ROUND_HALF_UP).toString()+" "+
                                new BigDecimal(dst1.y).setScale(1, BigDecimal.ROUND_HALF_UP).toString()
                        ).append("))");

                        wktIn = sb.toString();
                        Geometry toolPol = wktRdr.read(wktIn);
                        String pol_area = "";
                        // Areas below 10000 are shown in square metres, larger ones in hectares:
                        // 8500.04 shows "8500.0m2" and 25000 shows "2.5ha".
                        if(toolPol.getArea() < 10000){
                            pol_area = new BigDecimal(toolPol.getArea()).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "m2";
                        }
                        else {
                            pol_area = new BigDecimal(toolPol.getArea()/10000).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "ha";
                        }
                        shortInfoView.setText(pol_area);
                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }
                }
            }
        } catch(IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputes the info grid columns and text size every time, since the text size
        // preference may have changed while the fragment was away.
        cleanInfoBoxes();

        // A changed tile size purges all three caches through the MapViewModel flag, whose
        // observer in createTileCaches resets it, then applies the new size to the display model.
        int newTileSize = Integer.parseInt(defPreferencesFacade.getString("tileSize", getString(R.string.pref_tilesize_default)));
        if(this.currentTileSize != newTileSize){
            mapViewModel.setPurgeCacheLiveData(true);
            this.currentTileSize = newTileSize;
            setMapTileSize();
        }
        // downloadLayer exists only for online base maps, so it is resumed only then; onPause
        // pauses it under the same condition.
        if(this.currentBaseLayer != 0){
            downloadLayer.onResume();
        }

    }

    /**
     * Both branches set the same tile size; the north-fixed layout uses an overdraw factor of 0.9
     * and the other layout 1.0.
     */
    private void setMapTileSize() {
        if(((ITripActivity)getActivity()).isNorthFixed()){
            this.mapView.getModel().displayModel.setFixedTileSize(currentTileSize);
            this.mapView.getModel().frameBufferModel.setOverdrawFactor(0.9);
        }
        else{
            this.mapView.getModel().frameBufferModel.setOverdrawFactor(1.0);
            this.mapView.getModel().displayModel.setFixedTileSize(currentTileSize);
        }
    }


    /**
     * Applies one LocationModel to the overlays: marker position and icon, optional motion
     * vectors, range rings, routing line, recorded track, snapping and rotation, then redraws once
     * and refreshes the cross-track thumb. Positions with latitude 91 or longitude 181 change
     * nothing. Every exception is printed and swallowed so one bad update does not stop later
     * ones.
     */
    private void onUpdateLocation(LocationModel m) {
        try {
            double latitude = m.getLatitude();
            double longitude = m.getLongitude();
            float bearing = m.getBearing();
            int heading = m.getHeading();
            double speed = m.getSpeed();

            //511 means heading not available, use bearing instead
            Double headingDouble = heading != 511 ? Double.parseDouble(Integer.toString(heading)) : (double) bearing;

            if (latitude != 91.0 && longitude != 181.0) {


                LatLong currentPoint = new LatLong(latitude, longitude);
                this.selfMarker.setLatLong(currentPoint);

                // The marker turns with the bearing, not with the heading value computed above.
                this.selfMarker.setRotation(bearing);

                int iconId = R.drawable.gps_pointer;
                if (((ITripActivity) getActivity()).isInvertEnabled()) {
                    iconId = R.drawable.gps_pointer_white;
                }
                this.selfMarker.setBitmap(AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(iconId)));

                //SHOW VECTOR
                if(((ITripActivity) getActivity()).isTrueMotionEnabled()){
                    // The cast applies to the density alone, which is truncated before
                    // multiplying: density 2.625 with the default width 2 gives a stroke of 4.
                    float scale = getResources().getDisplayMetrics().density;
                    int strokeWidth = (int)scale * defPreferencesFacade.getInt("vectorSetting_width", 2);
                    this.selfMotionLine.setVisible(true);
                    this.selfHeadingLine.setVisible(true);

                    // The vector factor is stored as a string preference, so a value that is not a
                    // whole number throws here and the whole update is skipped by the outer catch.
                    Double vFactor = (double) Integer.parseInt(defPreferencesFacade.getString("vectorSetting_factor", getActivity().getResources().getString(R.string.vector_factor_default)));
                    this.selfMotionLine.getLatLongs().clear();
                    this.selfHeadingLine.getLatLongs().clear();
                    int cogColor = defPreferencesFacade.getInt("vectorSetting_cogColor", android.graphics.Color.parseColor("#000000"));
                    int hdgColor = defPreferencesFacade.getInt("vectorSetting_hdgColor", android.graphics.Color.parseColor("#0000FF"));

                    Paint paintStroke = MapUtils.createPaint(
                            cogColor,
                            strokeWidth,
                            Style.STROKE);
                    Paint paintStroke2 = MapUtils.createPaint(
                            hdgColor,
                            strokeWidth,
                            Style.STROKE);

                    this.selfMotionLine.setPaintStroke(paintStroke);
                    this.selfHeadingLine.setPaintStroke(paintStroke2);

                    this.selfMotionLine.getLatLongs().add(currentPoint);
                    Double brng = Double.valueOf(bearing);
                    // speed * 1852 / 60 / 60 converts a speed taken as knots into metres per
                    // second, and vFactor * 60 is vFactor minutes in seconds, so the course line
                    // covers the distance run in vFactor minutes. Example: 10 knots with factor 6
                    // gives 5.144 m/s over 360 s, 1852 m.
                    Double distance = (vFactor * 60) * (speed * 1852 / 60 / 60);
                    LatLong endPoint = MapUtils.getDestinationPoint(currentPoint, brng, distance);

                    this.selfMotionLine.getLatLongs().add(endPoint);
                    this.selfHeadingLine.getLatLongs().add(currentPoint);
                    // The heading line gets the same length but points along headingDouble instead
                    // of the bearing.
                    distance = (vFactor * 60) * (speed * 1852 / 60 / 60);

                    this.selfHeadingLine.getLatLongs().add(MapUtils.getDestinationPoint(currentPoint, headingDouble, distance));

                    // The optional dot marks the end of the course line and is hidden when the
                    // setting is off.
                    if(defPreferencesFacade.getBoolean("vectorSetting_showPoint", false)){
                        selfMotionPoint.setVisible(true);
                        selfMotionPoint.setLatLong(endPoint);
                    }
                    else{
                        selfMotionPoint.setVisible(false);
                    }
                } else {
                    this.selfMotionLine.setVisible(false);
                    this.selfHeadingLine.setVisible(false);
                }

                // Rings are removed on every update, also when rings are disabled, so turning the
                // option off clears them at the next location update.
                dropRingLayers();
                if(((ITripActivity) getActivity()).isRingsEnabled()){
                    Integer distanceNumber = Integer.parseInt(defPreferencesFacade.getString("rings_number", getActivity().getResources().getString(R.string.ring_count_default)));
                    Double distanceStep = Double.parseDouble(defPreferencesFacade.getString("rings_distance", getActivity().getResources().getString(R.string.ring_distance_default)));
                    int ringColor = defPreferencesFacade.getInt("rings_color", getActivity().getResources().getColor(R.color.ring_default_color));
                    Paint linePaint = AndroidGraphicFactory.INSTANCE.createPaint();
                    linePaint.setColor(ringColor);
                    linePaint.setStrokeWidth(1.5f);
                    linePaint.setStyle(Style.STROKE);
                    // Each radius is distanceStep nautical miles in metres: step 0.5 with 3 rings
                    // gives 926, 1852 and 2778 m. Each ring is inserted at the self marker's
                    // current index, which pushes the marker up, so all rings stay beneath it.
                    for(int idx=1; idx<=(distanceNumber); idx++) {

                        Circle circle = new Circle(currentPoint, (float) (distanceStep * 1852 * (idx)), null, linePaint);
                        ringLayers.add(circle);
                        int layerIndex = mapView.getLayerManager().getLayers().indexOf(selfMarker);
                        mapView.getLayerManager().getLayers().add(layerIndex, circle);
                    }

                }

                // The goal marker follows the service's goal; routing type 1 gets a direct line
                // from the own position to the goal, and every other type hides it.
                if(mBound && mService.isRouting()){
                    focusMarker.setLatLong(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));

                    if(mService.getRoutingType().equals(1)){
                        routingLine.setVisible(true);
                        routingLine.getLatLongs().clear();
                        routingLine.getLatLongs().add(currentPoint);
                        routingLine.getLatLongs().add(new LatLong(mService.getGoalLatitude(), mService.getGoalLongitude()));
                    }
                    else{
                        routingLine.setVisible(false);
                    }
                }

                // New positions extend the recorded line only when it exists; it is missing only
                // between removeTrackingLayer and addTrackingLayer.
                if (mBound && this.mService.isTracking()) {
                    if (this.recordLine != null) {
                        recordLine.getLatLongs().add(new LatLong(latitude, longitude));
                    }
                }
                // Acts once: it turns snapping on and then clears the flag.
                if (this.isCenterAtFirstFix()) {
                    enableSnapToLocation(true);
                    setCenterAtFirstFix(false);
                }
                // In the north-fixed layout the RotateView turns to the service's bearing on each
                // update.
                if (mBound && ((ITripActivity) getActivity()).isNorthFixed()) {
                    rotateMapView(mService.getBearing());
                }
                if (this.isSnapToLocationEnabled()) {
                    this.snapToMe();
                }

                // One redraw after all overlay changes instead of one per layer.
                mapView.getLayerManager().redrawLayers();
                updateXtkBarThumb();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Sets up the info grid with a 4-column layout, which cleanInfoBoxes replaces in onResume, and
     * lets items be reordered by a long-press drag in any direction, with swiping turned off.
     */
    private void initializeDynamicGrid(View rootView) {
        this.infoGrid = rootView.findViewById(R.id.infoGrid);
        this.infoGrid.setLayoutManager(new GridLayoutManager(getContext(), 4));

        this.infoAdapter = new InfoRecyclerAdapter(requireActivity(), new ArrayList<>());
        infoAdapter.setOnAllItemsBoundListener(() -> {
        });
        infoGrid.setAdapter(infoAdapter);


        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            private int fromPosition = -1;
            private int toPosition = -1;

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                final int swipeFlags = 0;

                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // fromPosition keeps the position where the drag began while toPosition follows
                // each step, so a drag over several cells becomes one move in the data model when
                // the drag ends; meanwhile only the adapter is told about the visual moves.
                if (fromPosition == -1)
                    fromPosition = viewHolder.getAdapterPosition();
                toPosition = target.getAdapterPosition();
                infoAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

                    System.out.println("POSITION SWIPED");
            }

            @Override
            public boolean isLongPressDragEnabled() {

                return true;
            }



            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Drag start blocks grid refreshes; going idle commits the move to the view model,
                // resets both positions, saves the new order and unblocks refreshes.
                if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    isDragging = true;
                }
                else if(actionState == ItemTouchHelper.ACTION_STATE_IDLE){
                    //Swap datamodels
                    dataViewModel.moveItemInGrid(fromPosition, toPosition);
                    fromPosition = -1;
                    toPosition = -1;
                    //Store the new order of the grid items
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // The order is saved as a JSON array of the first key of each item's map under
                    // informacion_set; two items keyed a and b give ["a","b"]. commit writes it at
                    // once.
                    Iterator itrdata = ((List) dataViewModel.getGridData().getValue()).iterator();
                    JSONArray jsonArray = new JSONArray();
                    while (itrdata.hasNext()) {
                        HashMap datamap = (HashMap) itrdata.next();
                        Map.Entry pair = (Map.Entry) datamap.entrySet().iterator().next();
                        jsonArray.put(pair.getKey());
                    }
                    editor.putString("informacion_set", jsonArray.toString());
                    editor.commit();
                    isDragging = false;
                }
            }
        });

        itemTouchHelper.attachToRecyclerView(infoGrid);

        // The whole list is replaced on each change; updates that arrive during a drag are
        // dropped, and the next change after the drag brings the grid up to date.
        dataViewModel.getGridData().observe(getViewLifecycleOwner(), list -> {
            if(!isDragging) {
                infoAdapter.clear();
                infoAdapter.addAll(list);
                infoAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onPause(){
        super.onPause();

        // Saves the map position and zoom so init restores them when the view is created again.
        if(mActionMode != null){
            mActionMode.finish();
        }

        this.mapView.getModel().save(this.preferencesFacade);
        this.preferencesFacade.save();
        if(this.currentBaseLayer != 0) {
            this.downloadLayer.onPause();
        }
    }

    /**
     * A centre of exactly (0, 0) is taken as no stored position and replaced by the fixed start
     * from getInitialPosition at zoom 8; the zoom range is then opened to 0 to 24.
     */
    protected MapViewPosition initializePosition(MapViewPosition mvp) {
        LatLong center = mvp.getCenter();
        if (center.equals(new LatLong(0, 0))) {
            mvp.setMapPosition(getInitialPosition());
        }
        mvp.setZoomLevelMax((byte) 24);
        mvp.setZoomLevelMin((byte) 0);
        return mvp;
    }

    /**
     * Service position at zoom 16 when bound, otherwise (0, 0) at zoom 12.
     */
    protected MapPosition getDefaultInitialPosition() {
        if(mBound){
            return new MapPosition(new LatLong(mService.getLatitude(), mService.getLongitude()), (byte)16);
        }
        else{
            return new MapPosition(new LatLong(0,0), (byte) 12);
        }
    }

    protected MapPosition getInitialPosition() {
        return new MapPosition(new LatLong(-28.485, -57.762), (byte) 8);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding pairs with the bind in onCreate. Layers are destroyed before the caches they
        // draw from, then the map view, and finally Mapsforge's shared resource bitmap cache is
        // cleared.
        getActivity().unbindService(mConnection);
        destroyLayers();
        destroyTileCaches();
        this.mapView.destroy();
        AndroidResourceBitmap.clearResourceBitmaps();
    }

    protected void destroyLayers(){

        // Each layer is taken off the map and then given onDestroy.
        for (Layer l : this.mapView.getLayerManager().getLayers()) {
            this.mapView.getLayerManager().getLayers().remove(l);
            l.onDestroy();
        }
    }

    protected void destroyTileCaches(){

        // Clearing the list afterwards lets createTileCaches add the three caches again at indices
        // 0 to 2.
        for (TileCache tc : tileCaches) {
            tc.destroy();
        }
        tileCaches.clear();
    }

    /**
     * Both theme getters return null when the asset theme cannot be created, after printing the
     * stack trace.
     */
    protected XmlRenderTheme getRenderTheme() {
        try {
            return new AssetsRenderTheme(this.requireActivity().getAssets(), "", "renderthemes/rendertheme-v4.xml");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected XmlRenderTheme getNauticRenderTheme() {
        try {
            return new AssetsRenderTheme(getActivity().getAssets(), "", "renderthemes/nautictheme.xml");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks the asset theme by app key, colour mode and density: the mode is "day" unless inverted
     * colours are on, then the nightModeColors preference; density up to 1.0 uses the _sd file and
     * above 1.0 the _hd file. Example: density 2.0, not inverted, gives
     * renderthemes/<key>_day_theme_hd.xml. Returns null when the theme cannot be created.
     */
    protected XmlRenderTheme getFullRenderTheme() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String nightMode = "day";

        if(((ITripActivity)getActivity()).isInvertEnabled()){
            nightMode = defPreferencesFacade.getString("nightModeColors", getString(R.string.pref_night_colors_default));
        }

        try {

            if(metrics.density <= 1.0){

                return new AssetsRenderTheme(getActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + nightMode + "_theme_sd.xml");
            }
            else if(metrics.density > 1.0){

                return new AssetsRenderTheme(getActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + nightMode + "_theme_hd.xml");

            }
            else{

                return new AssetsRenderTheme(getActivity().getAssets(), "", "renderthemes/" + getActivity().getResources().getString(R.string.app_name_key) + "_" + nightMode + "_theme_sd.xml");

            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All three caches are purged so tiles rendered with the previous theme are not reused, then
     * the vector layer gets the new theme and redraws. It needs createTileCaches and createLayers
     * to have run.
     */
    public void switchRenderTheme() {
        tileCaches.get(0).purge();
        tileCaches.get(1).purge();
        tileCaches.get(2).purge();
        tileRendererLayer.setXmlRenderTheme(getFullRenderTheme());
        tileRendererLayer.requestRedraw();
    }

    /**
     * Opens world.map from Constants.FOREST_FOLDER as a single map file.
     */
    protected MapDataStore getMapFile() {

        File forestMapFile;
        forestMapFile = new File(Constants.FOREST_FOLDER, "world.map");
        return new MapFile(forestMapFile);
    }

    /**
     * Creates the caches by index: 0 for the vector renderer, 1 for downloaded base tiles, and 2 the
     * PNG tile store under Documents/TileStore itself: the TileStoreLayer has no job queue, so a
     * memory cache in front would never be filled from it. Cache ids join the activity class name and
     * the index.
     */
    protected void createTileCaches() {


        // create and add the tile caches used by the different layers
        final File bathymetryTileStore = new File(Constants.TILESTORES_FOLDER);

        // Creates the TILESTORES_FOLDER directory when missing; the TileStore below reads from a
        // different folder under the app's Documents directory.
        bathymetryTileStore.mkdirs();

        // Index 0 serves the vector renderer; its size comes from the display model's tile size
        // and the frame buffer's overdraw factor, so the tile size must be set before this runs.
        this.tileCaches.add(AndroidUtil.createTileCache(this.getActivity(), getPersistableId() + "0",
                this.mapView.getModel().displayModel.getTileSize(), 1f,
                this.mapView.getModel().frameBufferModel.getOverdrawFactor()));

        // Index 1 serves the download layer and passes persistent true, so downloaded tiles stay
        // on disk across restarts.
        this.tileCaches.add(1,AndroidUtil.createTileCache(this.requireActivity(), getPersistableId() + "1",
                this.mapView.getModel().displayModel.getTileSize(), 1f,
                this.mapView.getModel().frameBufferModel.getOverdrawFactor(), true));

        TileStore tileStore = new TileStore(new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore"), ".png", AndroidGraphicFactory.INSTANCE);

        this.tileCaches.add(2, tileStore);

        // Observed with the view lifecycle; after purging, the observer writes false back so each
        // request purges once.
        mapViewModel.getPurgeCacheLiveData().observe(getViewLifecycleOwner(), purge -> {
            if(purge) {
                System.out.println("PURGANDO DOWNLOAD TILECACHE");
                this.tileCaches.get(0).purge();
                this.tileCaches.get(1).purge();
                this.tileCaches.get(2).purge();
                mapViewModel.setPurgeCacheLiveData(false);
            }
        });
    }

    /**
     * Builds the layer stack from the bottom up: the optional online base layer, the vector
     * renderer over every .map file in Documents/Maps, the PNG tile store, then the overlays.
     * Caches are taken by index: 1 for downloads, 0 for the renderer and 2 for the tile store.
     */
    protected void createLayers() {
        // RETURN_ALL makes the combined store return the data of every map file that covers a
        // tile, not only the first one.
        this.multiMapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        String dirpath = requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Maps";
        File dir = new File(dirpath);
        File[] mapFiles = dir.listFiles();
        if(mapFiles != null){
            for(File file : mapFiles){
                // The extension is the text after the last dot; a name without a dot yields the
                // whole name.
                String extension = file.getName().substring(file.getName().lastIndexOf('.')+1);
                if(extension.equals("map")){
                    //the world map is only used as base for the offline base layer
                    if(file.getName().equals("world.map") && this.currentBaseLayer == 0){

                        System.out.println("MAPBASE WORLD");
                        // The two true flags let world.map supply the start zoom level and start
                        // position of the combined store.
                        this.multiMapDataStore.addMapDataStore(new MapFile(file), true, true);
                    }
                    if(!file.getName().equals("world.map")){

                        // Every other map file joins without supplying a start zoom level or start
                        // position.
                        this.multiMapDataStore.addMapDataStore(new MapFile(file), false, false);
                    }
                }
            }
        }
        if(this.currentBaseLayer != 0) {

            // Value 1 uses the standard OpenStreetMap tiles; 2 a custom HTTPS source with
            // 256-pixel JPEG tiles, zoom 0 to 18 and up to 8 parallel requests; 3 ESRI satellite
            // imagery, also JPEG at zoom 0 to 18. All three write into cache index 1.
            if(this.currentBaseLayer == 1) {
                OpenStreetMapMapnik openStreetMapMapnik = OpenStreetMapMapnik.INSTANCE;
                openStreetMapMapnik.setUserAgent("mapsforge-samples-android");
                this.downloadLayer = new TileDownloadLayer(this.tileCaches.get(1), this.mapView.getModel().mapViewPosition, openStreetMapMapnik, AndroidGraphicFactory.INSTANCE);
            }
            else if(this.currentBaseLayer == 2) {
                OnlineTileSource onlineTileSource = new OnlineTileSource(
                        new String[]{"tiles.example"},
                        443);
                onlineTileSource.setName("OpenStreetMap")
                        .setAlpha(true)
                        .setBaseUrl("/itrip/256/")
                        .setParallelRequestsLimit(8)
                        .setProtocol("https")
                        .setTileSize(256)
                        .setExtension("jpg")
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 0);
                onlineTileSource.setUserAgent("joya");

                this.downloadLayer = new TileDownloadLayer(this.tileCaches.get(1), this.mapView.getModel().mapViewPosition, onlineTileSource, AndroidGraphicFactory.INSTANCE);

            }
            else if(this.currentBaseLayer == 3) {
                ESRITileSource onlineTileSource = new ESRITileSource(
                        new String[]{"server.arcgisonline.com"},
                        443);
                onlineTileSource.setName("ESRI Satellite")
                        .setAlpha(true)
                        .setBaseUrl("/ArcGIS/rest/services/World_Imagery/MapServer/tile/")
                        .setParallelRequestsLimit(8)
                        .setProtocol("https")
                        .setExtension("jpg")
                        .setZoomLevelMax((byte) 18)
                        .setZoomLevelMin((byte) 0);
                onlineTileSource.setUserAgent("ESRI");

                this.downloadLayer = new TileDownloadLayer(this.tileCaches.get(1), this.mapView.getModel().mapViewPosition, onlineTileSource, AndroidGraphicFactory.INSTANCE);

            }

            this.mapView.getLayerManager().getLayers().add(this.downloadLayer);
        }


            // The renderer is transparent, draws labels and does not cache them separately; its
            // long-press override starts a feature query at the pressed point.
            this.tileRendererLayer = new TileRendererLayer(this.tileCaches.get(0), this.multiMapDataStore, this.mapView.getModel().mapViewPosition, true, true, false, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
                    MapFragment.this.onLongPress(tapLatLong);
                    return true;
                }
            };

            this.tileRendererLayer.setXmlRenderTheme(getFullRenderTheme());
            this.mapView.getLayerManager().getLayers().add(this.tileRendererLayer);

        // Draws PNG tiles straight from the store at index 2, transparent, above the vector map.
        TileStoreLayer tsl = new TileStoreLayer(this.tileCaches.get(2), this.mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE, true);
        this.mapView.getLayerManager().getLayers().add(tsl);
        // After a new map is loaded, the map jumps once to the combined store's start position and
        // the activity flag is cleared.
        if(((ITripActivity) getActivity()).isLoadedMap()) {
            this.mapView.getModel().mapViewPosition.setCenter(this.multiMapDataStore.startPosition());
            ((ITripActivity) getActivity()).setLoadedMap(false);
        }

        // Added last so every overlay draws above the map layers.
        this.addOverlayLayers();
    }

    /**
     * Creates, or recreates, the overlay layers in a fixed order: routing line, goal marker, self
     * shape, self marker, course line, course end dot, heading line and a hidden box line. An
     * existing instance is removed first, so calling this again does not stack duplicates. Markers
     * start with a null position and are placed by later updates.
     */
    protected void addOverlayLayers(){
        Paint routingPaintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK),
                2,
                Style.STROKE);
        routingPaintStroke.setDashPathEffect(new float[] { 10, 10 });
        if(this.routingLine != null && (mapView.getLayerManager().getLayers().indexOf(this.routingLine) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.routingLine);
            this.routingLine = null;
        }
        this.routingLine = new Polyline(routingPaintStroke, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(this.routingLine);

        if(this.focusMarker != null && (mapView.getLayerManager().getLayers().indexOf(this.focusMarker) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.focusMarker);
            this.focusMarker = null;
        }
        this.focusMarker = new SafeMarker(
                null,
                AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.focuspoint)),0,0);
        mapView.getLayerManager().getLayers().add(this.focusMarker);

        if(this.selfShape != null && (mapView.getLayerManager().getLayers().indexOf(this.selfShape) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.selfShape);
            this.selfShape = null;
        }
        Paint shapePaintFill = MapUtils.createPaint(android.graphics.Color.parseColor("#80CCCCCC"),
                2,
                Style.FILL);
        Paint shapePaintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK),
                2,
                Style.STROKE);

        this.selfShape = new Polygon(shapePaintFill, shapePaintStroke, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(this.selfShape);

        if(this.selfMarker != null && (mapView.getLayerManager().getLayers().indexOf(this.selfMarker) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.selfMarker);
            this.selfMarker = null;
        }
        int iconId = R.drawable.gps_pointer;
        if(((ITripActivity) getActivity()).isInvertEnabled()){
            iconId = R.drawable.gps_pointer_white;
        }

        this.selfMarker = new RotatingMarker(
                null,
                AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(iconId)),0,0, 0);

        mapView.getLayerManager().getLayers().add(this.selfMarker);

        // The three polylines share this paint when created; onUpdateLocation later gives the two
        // vector lines their own paints from the preferences.
        Paint motionPaintStroke = MapUtils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK),
                2,
                Style.STROKE);
        if(this.selfMotionLine != null && (mapView.getLayerManager().getLayers().indexOf(this.selfMotionLine) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.selfMotionLine);
            this.selfMotionLine = null;
        }
        this.selfMotionLine = new Polyline(motionPaintStroke, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(this.selfMotionLine);
        if(this.selfMotionPoint != null && (mapView.getLayerManager().getLayers().indexOf(this.selfMotionPoint) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.selfMotionPoint);
            this.selfMotionPoint = null;
        }
        this.selfMotionPoint = new SafeMarker(
                null,
                AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.dot)),0,0);
        mapView.getLayerManager().getLayers().add(this.selfMotionPoint);

        if(this.selfHeadingLine != null && (mapView.getLayerManager().getLayers().indexOf(this.selfHeadingLine) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.selfHeadingLine);
            this.selfHeadingLine = null;
        }
        this.selfHeadingLine = new Polyline(motionPaintStroke, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(this.selfHeadingLine);

        if(this.boxLine != null && (mapView.getLayerManager().getLayers().indexOf(this.boxLine) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.boxLine);
            this.boxLine = null;
        }
        this.boxLine = new Polyline(motionPaintStroke, AndroidGraphicFactory.INSTANCE);
        this.boxLine.setVisible(false);
        mapView.getLayerManager().getLayers().add(this.boxLine);
    }

    private void onLongPress (LatLong latLong) {
        QueryLocationMapTask maptask = new QueryLocationMapTask();
        maptask.execute(latLong);
    }

    /**
     * Centres on the AIS vessel stored under the given mmsi when it has a valid position, turning
     * own-position snapping off first so the next location update does not move the map back. An
     * mmsi with no entry yields null, and the resulting exception is caught and printed.
     */
    public void snapToAisShip(Integer mmsi) {
        try {
            if(mBound) {
                AisVesselModel vessel = mService.getAisMap().get(mmsi);
                if(vessel.latitude.doubleValue() != 91.0 && vessel.longitude.doubleValue() != 181.0) {
                    disableSnapToLocation(true);
                    setMapCenter(new LatLong(vessel.latitude.doubleValue(), vessel.longitude.doubleValue()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every ship layer from the map and starts a new empty list.
     */
    private void dropShipMarkers(){
        for(Layer shipLayer : shipLayers){
            mapView.getLayerManager().getLayers().remove(shipLayer);
        }
        shipLayers.clear();
        shipLayers = null;
        shipLayers = new ArrayList<Layer>();
    }

    /**
     * The activity's simple class name, used as the base of the tile cache ids.
     */
    protected String getPersistableId() {
        return getActivity().getClass().getSimpleName();
    }

    /**
     * The four show and hide methods only act when the layer exists, is in the map and its
     * visibility differs from the requested one.
     */
    public void hideFocusMarker() {
        if(this.focusMarker != null && (mapView.getLayerManager().getLayers().indexOf(this.focusMarker) != -1) && this.focusMarker.isVisible()) {
            this.focusMarker.setVisible(false);
        }
    }

    public void showFocusMarker() {
        if(this.focusMarker != null && (mapView.getLayerManager().getLayers().indexOf(this.focusMarker) != -1) && !this.focusMarker.isVisible()) {
            this.focusMarker.setVisible(true);
        }
    }

    public void hideRoutingLine() {
        if(this.routingLine != null && (mapView.getLayerManager().getLayers().indexOf(this.routingLine) != -1) && this.routingLine.isVisible()) {
            this.routingLine.setVisible(false);
        }
    }

    public void showRoutingLine() {
        if(this.routingLine != null && (mapView.getLayerManager().getLayers().indexOf(this.routingLine) != -1) && !this.routingLine.isVisible()) {
            this.routingLine.setVisible(true);
        }
    }

    /**
     * Removes every ring from the map and starts a new empty list.
     */
    private void dropRingLayers(){
        for(Layer ringLayer : ringLayers){
            mapView.getLayerManager().getLayers().remove(ringLayer);
        }
        ringLayers.clear();
        ringLayers = null;
        ringLayers = new ArrayList<Layer>();
    }

    public void dropCircleLayers(){
        for(Layer circleLayer : circleLayers){
            mapView.getLayerManager().getLayers().remove(circleLayer);
        }
        circleLayers.clear();
        circleLayers = null;
        circleLayers = new ArrayList<Layer>();
    }

    /**
     * Replaces earlier circles; the stroke is white with inverted colours and black otherwise, one
     * density-independent pixel wide, and each circle is inserted under the self marker.
     */
    public void drawCircleLayers(LatLong center){
        dropCircleLayers();
        Paint linePaint = AndroidGraphicFactory.INSTANCE.createPaint();
        if(((ITripActivity) getActivity()).isInvertEnabled()){
            linePaint.setColor(Color.WHITE);
        }
        else{
            linePaint.setColor(Color.BLACK);
        }
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.0f);
        linePaint.setStyle(Style.STROKE);
        //five circles every 100 meters
        for(int idx=1; idx<=5; idx++) {
            Circle circle = new Circle(center, idx * 100, null, linePaint);
            circleLayers.add(circle);
            int layerIndex = mapView.getLayerManager().getLayers().indexOf(selfMarker);
            mapView.getLayerManager().getLayers().add(layerIndex, circle);
        }
    }

    /**
     * Only the north-fixed layout has a RotateView; postInvalidate schedules its redraw on the UI
     * thread.
     */
    public void rotateMapView(float heading) {
        if(this.rotateView != null) {
            this.rotateView.setHeading(heading);
            this.rotateView.postInvalidate();
        }
    }

    /**
     * Looks up map feature information for a long-pressed point and shows it in
     * InfoDialogFragment. It tries the nearest point of interest first, then the nearest queryable
     * line, then queryable areas that contain the point, taking the text from the addr:housenumber
     * tag.
     */
    private class QueryLocationMapTask extends AsyncTask<LatLong, Void, Boolean> {

        StringBuilder infoString;
        StringBuilder addString;



        @Override
        protected void onPreExecute() {
            infoString = new StringBuilder();
            addString = new StringBuilder();
        }

        @Override
        protected Boolean doInBackground(LatLong... params) {
            Boolean onforestweb = false;
            try {
               // The lookup runs only while the vector layer is part of the map.
               if(mapView.getLayerManager().getLayers().indexOf(tileRendererLayer) != -1){

                   // Only the single 256-pixel tile at zoom 13 that contains the point is read, so
                   // features in neighbouring tiles are not found.
                   int tileX = MercatorProjection.longitudeToTileX(params[0].longitude, QUERY_ZOOM_LEVEL);
                   int tileY = MercatorProjection.latitudeToTileY(params[0].latitude, QUERY_ZOOM_LEVEL);
                   Tile qTile = new Tile(tileX, tileY, QUERY_ZOOM_LEVEL, 256);
                   MapReadResult res = multiMapDataStore.readMapData(qTile);
                   Iterator<PointOfInterest> itr = res.pointOfInterests.iterator();
                   // The nearest point of interest by ground distance among all those in the tile
                   // is chosen first.
                   double minPointDistance = Double.MAX_VALUE;
                   PointOfInterest selectedPoi = null;
                   while (itr.hasNext()) {
                       PointOfInterest poi = itr.next();

                       double distance = MapUtils.distanceBetween(params[0].latitude, params[0].longitude, poi.position.latitude, poi.position.longitude);
                       if(distance < minPointDistance){
                           minPointDistance = distance;
                           selectedPoi = poi;
                       }
                   }
                   if(selectedPoi != null && selectedPoi.tags.size() > 0){
                       org.mapsforge.core.model.Point pointPoint = new MapViewProjection(mapView).toPixels(params[0]);
                       org.mapsforge.core.model.Point nodePoint = new MapViewProjection(mapView).toPixels(selectedPoi.position);

                       double dx = nodePoint.x - pointPoint.x;
                       double dy = nodePoint.y - pointPoint.y;

                       double density = getResources().getDisplayMetrics().density;
                       // The screen distance in density-independent pixels must be below 36 (6 * 4
                       // + 12) for the point to count. Example: 60 px across and 80 px down at
                       // density 2.5 gives 100 / 2.5 = 40 dp, so the point is dropped and the line
                       // search runs.
                       double distance = Math.sqrt(dx*dx+dy*dy)/density;
                       double minScreenDistance = 6 * 4 + 12;

                       if(distance < minScreenDistance) {

                           Iterator<Tag> tagsIterator = selectedPoi.tags.iterator();
                           infoString.append(getActivity().getResources().getString(R.string.label_feature_type) + ": " + getActivity().getResources().getString(R.string.label_point) + "\n");
                           while (tagsIterator.hasNext()) {
                               Tag tag = tagsIterator.next();
                               if (tag.key.equals("addr:housenumber")) {
                                   // The tag value is a ;-separated list: fields 1 to 3 go to the
                                   // main text and fields from 4 on to the extra text, field 0 is
                                   // skipped, and nothing is read with 3 or fewer fields. Example:
                                   // "a;b;c;d;e;f" gives main "b\nc\nd" and extra "e\nf".
                                   String[] attrs = tag.value.split(";");
                                   if(attrs.length >3){
                                       for (int iattr = 1; iattr < 4; iattr++) {
                                           if(iattr > 1){
                                               infoString.append("\n");
                                           }
                                           infoString.append(attrs[iattr]);
                                       }
                                   }
                                   if(attrs.length > 4){
                                       for (int iattr = 4; iattr < attrs.length; iattr++) {
                                           if(iattr > 4){
                                               addString.append("\n");
                                           }
                                           addString.append(attrs[iattr]);
                                       }
                                   }
                                   // The result flag is set only when the tag exists, while the
                                   // feature type line has already been added to the main text.
                                   onforestweb = true;
                               }
                           }
                       }
                       else{
                           selectedPoi = null;
                       }
                   }
                   if(selectedPoi == null) {

                       GeometryFactory gf = new GeometryFactory();
                       WKTReader wktRdr = new WKTReader(gf);
                       Iterator<Way> itr2 = res.ways.iterator();
                       Double minLineDistance = Double.MAX_VALUE;
                       Way selectedWay = null;
                       while (itr2.hasNext()) {
                           Way way = itr2.next();
                           // Only ways tagged queryable=yes are considered; the Tag constructor
                           // splits that text into key and value.
                           if (way.tags.contains(new Tag("queryable=yes"))) {
                               LatLong[][] llNodes = way.latLongs;
                               StringBuilder sb = new StringBuilder();
                               sb.append("LINESTRING(");
                               // Only the outer ring, latLongs[0], is used, with coordinates
                               // rounded to 7 decimals for the WKT line.
                               for (int ill = 0; ill < llNodes[0].length; ill++) {
                                   LatLong ll = llNodes[0][ill];
                                   if (ill > 0)
                                       sb.append(", ");
                                   sb.append(new BigDecimal(ll.longitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString() + " " +
                                           new BigDecimal(ll.latitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString());
                               }
                               sb.append(")");

                               Geometry linea = wktRdr.read(sb.toString());
                               String wktPoint = "POINT(" + params[0].longitude + " " + params[0].latitude + ")";
                               Geometry point = wktRdr.read(wktPoint);
                               // nearestPoints returns the point on the line first; its screen
                               // distance in dp is checked against the same 36 limit, and the
                               // closest qualifying line wins.
                               Coordinate[] coords = DistanceOp.nearestPoints(linea, point);

                               org.mapsforge.core.model.Point pointPoint = new MapViewProjection(mapView).toPixels(params[0]);
                               org.mapsforge.core.model.Point nodePoint = new MapViewProjection(mapView).toPixels(new LatLong(coords[0].y, coords[0].x));

                               double dx = nodePoint.x - pointPoint.x;
                               double dy = nodePoint.y - pointPoint.y;

                               double density = getResources().getDisplayMetrics().density;
                               double distance = Math.sqrt(dx * dx + dy * dy) / density;

                               double minScreenDistance = 6 * 4 + 12;
                               if(distance < minScreenDistance) {
                                   if (distance < minLineDistance) {
                                       minLineDistance = distance;
                                       selectedWay = way;
                                   }
                               }
                           }
                       }
                       if(selectedWay != null) {
                           Iterator<Tag> wayTagsIterator = selectedWay.tags.iterator();
                           infoString.append(getActivity().getResources().getString(R.string.label_feature_type) + ": " + getActivity().getResources().getString(R.string.label_line) + "\n");
                           while (wayTagsIterator.hasNext()) {
                               Tag tag = wayTagsIterator.next();
                               if (tag.key.equals("addr:housenumber")) {
                                   String[] attrs = tag.value.split(";");
                                   if(attrs.length >3){
                                       for (int iattr = 1; iattr < 4; iattr++) {
                                           if(iattr > 1){
                                               infoString.append("\n");
                                           }
                                           infoString.append(attrs[iattr]);
                                       }
                                   }
                                   if(attrs.length > 4){
                                       for (int iattr = 4; iattr < attrs.length; iattr++) {
                                           if(iattr > 4){
                                               addString.append("\n");
                                           }
                                           addString.append(attrs[iattr]);
                                       }
                                   }
                                   onforestweb = true;
                               }
                           }
                       }
                   }

                   // The area search also runs when a line was selected, appending the text of a
                   // containing area after the line's text.
                   if(selectedPoi == null){
                       GeometryFactory gf = new GeometryFactory();
                       WKTReader wktRdr = new WKTReader(gf);

                       Iterator<Way> itr3 = res.ways.iterator();

                       while(itr3.hasNext()){
                           Way way = itr3.next();
                           if(way.tags.contains(new Tag("queryable=yes"))){
                               LatLong[][] llNodes = way.latLongs;
                               StringBuilder sb = new StringBuilder();
                               sb.append("POLYGON((");
                               // A closed ring is built by writing the first vertex in place of
                               // the last one.
                               for(int ill=0; ill<llNodes[0].length ; ill++){
                                   LatLong ll = llNodes[0][ill];
                                   if(ill>0)
                                       sb.append(", ");
                                   if(ill<llNodes[0].length-1){
                                       sb.append(new BigDecimal(ll.longitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString()+" "+
                                               new BigDecimal(ll.latitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString());
                                   }
                                   else{
                                       sb.append(new BigDecimal(llNodes[0][0].longitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString()+" "+
                                               new BigDecimal(llNodes[0][0].latitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString());
                                   }
                               }
                               sb.append("))");

                               Geometry polygon = wktRdr.read(sb.toString());

                               String wktPoint = "POINT("+params[0].longitude+" "+params[0].latitude+")";
                               Geometry point = wktRdr.read(wktPoint);

                               // Only areas that contain the pressed point contribute text; the
                               // loop stops at the first way after information has been found.
                               if(point.within(polygon)) {
                                   Iterator<Tag> wayTagsIterator = way.tags.iterator();
                                   while(wayTagsIterator.hasNext()){
                                       Tag tag = wayTagsIterator.next();
                                       if(tag.key.equals("addr:housenumber")){
                                           String[] attrs = tag.value.split(";");
                                           if(attrs.length >3){
                                               for (int iattr = 1; iattr < 4; iattr++) {
                                                   if(iattr > 1){
                                                       infoString.append("\n");
                                                   }
                                                   infoString.append(attrs[iattr]);
                                               }
                                           }
                                           if(attrs.length > 4){
                                               for (int iattr = 4; iattr < attrs.length; iattr++) {
                                                   if(iattr > 4){
                                                       addString.append("\n");
                                                   }
                                                   addString.append(attrs[iattr]);
                                               }
                                           }
                                           onforestweb = true;
                                       }

                                   }
                               }
                           }
                           //stop once feature information was found
                           if(onforestweb) {
                               break;
                           }
                       }
                   }
               }
            }
            catch (Exception e){
                // Any failure keeps whatever text was collected and returns the flag as set so
                // far.
                e.printStackTrace();
            }


            return onforestweb;
        }

        @Override
        protected void onPostExecute(Boolean result) {



            // The dialog is shown only when information was found and the main text is not empty;
            // an existing info dialog is removed in the same transaction, so only one is shown.
            if(result){
                if(infoString.length()>0) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("fragment_info_dialog");
                    if(prev != null){
                        ft.remove(prev);
                    }
                    InfoDialogFragment idf = InfoDialogFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("info", infoString.toString());
                    args.putString("addinfo", addString.toString());
                    idf.setArguments(args);
                    idf.show(ft, "fragment_info_dialog");
                }
            }

        }
    }

    public LatLong getMapCenter(){
        return this.mapView.getModel().mapViewPosition.getCenter();
    }

    public void setMapCenter(LatLong mapCenter){
        this.mapView.getModel().mapViewPosition.setCenter(mapCenter);
    }

    /**
     * Sets the info grid's column count from the informacion_size preference (24, 32 or 48) and
     * the screen width in density-independent pixels, then gives the adapter a text size of 90
     * percent of that preference.
     */
    private void cleanInfoBoxes() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;

        float dpWidth  = (outMetrics.widthPixels / density);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Integer currentTextSize = preferences.getInt("informacion_size", 32);

        //number of grid columns depends on text size and screen width
        Integer columns = 10;

        // Width bands are checked in order, and 10 columns remain when no band matches: size 24 on
        // a 900 dp screen, 32 above 1024 dp, 48 above 1600 dp, or any other text size. Example:
        // 411 dp wide with size 32 gives 4 columns.
        if(currentTextSize.equals(24)){
            if(dpWidth <= 360){ //4 Columns
                columns = 4;
            }
            else if(dpWidth <= 600){ //6 Columns
                columns = 6;
            }
            else if(dpWidth <= 800){ //8 Columns
                columns = 8;
            }
            else if(dpWidth > 1024){ //12 Columns
                columns = 12;
            }
        }
        else if(currentTextSize.equals(32)){
            if(dpWidth <= 360){ //3 Columns
                columns = 3;
            }
            else if(dpWidth <= 600){ //4 Columns
                columns = 4;
            }
            else if(dpWidth <= 800){ //6 Columns
                columns = 6;
            }
            else if(dpWidth <= 1024){ //8 Columns
                columns = 8;
            }

        }
        else if(currentTextSize.equals(48)){
            if(dpWidth <= 360){ //2 Columns
                columns = 2;
            }
            else if(dpWidth <= 600){ //3 Columns
                columns = 3;
            }
            else if(dpWidth <= 800){ //4 Columns
                columns = 4;
            }
            else if(dpWidth <= 1200){ //6 Columns
                columns = 6;
            }
            else if(dpWidth <= 1600){ //8 Columns
                columns = 8;
            }

        }
        this.infoGrid.setLayoutManager(new GridLayoutManager(getContext(), columns));
        // The int cast truncates: 32 becomes 28, 24 becomes 21 and 48 becomes 43.
        this.infoAdapter.setTextSize((int)(currentTextSize * 0.9));

    }

    /**
     * Loads every track flagged showing = 1 with its points on a background thread, and on the UI
     * thread adds one line per track plus its direction arrows.
     */
    private class ShowTracksTask extends AsyncTask<Void, Void, Boolean>{

        List<Polyline> polylineArray;
        Paint recordOutlineFill;
        List<RotatingMarker> markerTrackArray;

        @Override
        protected Boolean doInBackground(Void... params) {

            Cursor c = getActivity().getContentResolver().query(
                    IbcProvider.TRACK_URI,
                    new String[]{"_id"},
                    "showing = ?",
                    new String [] {"1"},
                    null
            );

            if (c != null) {

                polylineArray = new ArrayList<Polyline>();
                markerTrackArray = new ArrayList<RotatingMarker>();

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

                    Integer trackId = c.getInt(c.getColumnIndexOrThrow("_id"));

                    Cursor t = getActivity().getContentResolver().query(
                            IbcProvider.TRACKPOINT_URI,
                            new String[]{
                                    "_id",
                                    "stamp",
                                    "latitude",
                                    "longitude",
                                    "track_id"
                            },
                            "track_id = ?",
                            new String[]{trackId.toString()},
                            null
                    );

                    if (t != null) {

                        // A new paint and polyline for each track, so every track is a separate
                        // layer.
                        recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
                        recordOutlineFill.setColor(android.graphics.Color.parseColor("#800000FF"));
                        recordOutlineFill.setStrokeWidth(10);
                        recordOutlineFill.setStyle(Style.STROKE);

                        Polyline tpolyline = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
                        LatLong lastPoint = null;

                        for (t.moveToFirst(); !t.isAfterLast(); t.moveToNext()) {
                            LatLong currentPoint = new LatLong(
                                    t.getDouble(t.getColumnIndexOrThrow("latitude")),
                                    t.getDouble(t.getColumnIndexOrThrow("longitude"))
                            );
                            tpolyline.getLatLongs().add(currentPoint);

                            //direction arrow every 30 points
                            if(lastPoint != null && t.getPosition()%30 == 0){
                                // Rows 30, 60, 90 and so on get an arrow, and row 0 never does
                                // because it has no previous point; the arrow sits on the previous
                                // point, rotated by the bearing from there to the current one.
                                float bearing = MapUtils.bearingBetween(lastPoint.latitude, lastPoint.longitude, currentPoint.latitude, currentPoint.longitude);
                                RotatingMarker rm = new RotatingMarker(
                                        lastPoint,
                                        AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.track_arrow)),
                                        0,
                                        0,
                                        bearing);
                                markerTrackArray.add(rm);
                            }
                            lastPoint = currentPoint;

                        }
                        polylineArray.add(tpolyline);
                        t.close();
                    }
                }
                c.close();
                // Returns true even when no track is shown, in which case onPostExecute adds
                // nothing.
                return true;
            }
            else{
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                // Added on the UI thread on top of all existing layers, so tracks loaded after the
                // overlays draw above them.
                for(Polyline linet : polylineArray){
                    mapView.getLayerManager().getLayers().add(linet);
                }
                for(RotatingMarker rm : markerTrackArray){
                    mapView.getLayerManager().getLayers().add(rm);
                }
                mapView.getLayerManager().redrawLayers();
            }
        }
    }

    /**
     * Same loading as one ShowTracksTask entry, for the single track id passed to execute.
     */
    private class ShowTrackTask extends AsyncTask<Integer, Void, Boolean>{
        Polyline trackLine;
        Paint recordOutlineFill;
        List<RotatingMarker> markerTrackArray;

        @Override
        protected Boolean doInBackground(Integer... params) {

            Cursor t = getActivity().getContentResolver().query(
                        IbcProvider.TRACKPOINT_URI,
                    new String[]{
                            "_id",
                            "stamp",
                            "latitude",
                            "longitude",
                            "track_id"
                        },
                    "track_id = ?",
                    new String [] {params[0].toString()},
                    null
                );

            if (t != null) {

                recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
                recordOutlineFill.setColor(android.graphics.Color.parseColor("#800000FF"));
                recordOutlineFill.setStrokeWidth(10);
                recordOutlineFill.setStyle(Style.STROKE);

                trackLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
                markerTrackArray = new ArrayList<RotatingMarker>();
                LatLong lastPoint = null;

                for (t.moveToFirst(); !t.isAfterLast(); t.moveToNext()) {
                    LatLong currentPoint = new LatLong(
                            t.getDouble(t.getColumnIndexOrThrow("latitude")),
                            t.getDouble(t.getColumnIndexOrThrow("longitude"))
                    );
                    trackLine.getLatLongs().add(currentPoint);

                    //direction arrow every 30 points
                    if(lastPoint != null && t.getPosition()%30 == 0){
                        float bearing = MapUtils.bearingBetween(lastPoint.latitude, lastPoint.longitude, currentPoint.latitude, currentPoint.longitude);
                        RotatingMarker rm = new RotatingMarker(
                                lastPoint,
                                AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.track_arrow)),
                                0,
                                0,
                                bearing);
                        markerTrackArray.add(rm);
                    }
                    lastPoint = currentPoint;
                }
                t.close();
                return true;
            }
            else{
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mapView.getLayerManager().getLayers().add(trackLine);
                for(RotatingMarker rm : markerTrackArray){
                    mapView.getLayerManager().getLayers().add(rm);
                }
                mapView.getLayerManager().redrawLayers();
            }
        }
    }

    /**
     * Rebuilds the live track line: onPreExecute replaces recordLine on the UI thread, then the
     * background step fills it with the points already stored for the service's current track id.
     */
    private class ShowTrackingTask extends AsyncTask<Integer, Void, Boolean>{

        @Override
        protected void onPreExecute() {
            removeTrackingLayer(); //WE REBUILD THE LAYER ALL OVER AGAIN.
            addTrackingLayer();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // When unbound or not tracking, recordLine stays as the new empty line and no redraw
            // follows.
            if(mBound && mService.isTracking()) {

                Cursor t = getActivity().getContentResolver().query(
                        IbcProvider.TRACKPOINT_URI,
                        new String[]{
                                "_id",
                                "stamp",
                                "latitude",
                                "longitude",
                                "track_id"
                        },
                        "track_id = ?",
                        new String[]{mService.getTrackId().toString()},
                        null
                );

                if (t != null) {

                    for (t.moveToFirst(); !t.isAfterLast(); t.moveToNext()) {
                        LatLong currentPoint = new LatLong(
                                t.getDouble(t.getColumnIndexOrThrow("latitude")),
                                t.getDouble(t.getColumnIndexOrThrow("longitude"))
                        );
                        recordLine.getLatLongs().add(currentPoint);
                    }
                    t.close();
                }
                return true;
            }
            else{
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if(recordLine != null) {
                    mapView.getLayerManager().redrawLayers();
                }
            }
        }
    }

    /**
     * Full rebuild. Caches must be recreated before layers, because the layers take them by index.
     * Tracks, waypoints, routes and the live track are destroyed with the other layers, so they
     * are loaded again as when the view was created; without the service, onServiceConnected
     * loads routes and the live track.
     */
    public void refreshMapLayers() {
        destroyLayers();
        destroyTileCaches();
        createTileCaches();
        createLayers();
        showTracksTask = new ShowTracksTask();
        showTracksTask.execute();
        showPoisTask = new ShowPoisTask();
        showPoisTask.execute();
        if(mBound) {
            showRoutesTask = new ShowRoutesTask();
            showRoutesTask.execute();
            ShowTrackingTask stt = new ShowTrackingTask();
            stt.execute();
        }
        // The loader tasks redraw again when they finish; this redraw covers the new base and
        // overlay layers.
        mapView.getLayerManager().redrawLayers();
    }

    public void showTrack(Integer trackId) {
        ShowTrackTask stt = new ShowTrackTask();
        stt.execute(trackId);
    }

    /**
     * Loads routes flagged showing = 1 with their points, making one line per route and one
     * tappable marker per point. The route the service is following (routing type 0 with the same
     * route id) gets its own colour and waypoint icon and is kept in separate lists.
     */
    private class ShowRoutesTask extends AsyncTask<Void, Void, Boolean>{

        /**
         * These lists belong to the task; its markerArray is separate from the fragment's waypoint
         * list of the same name.
         */
        List<Polyline> polylineArray;
        Paint recordOutlineFill;
        List<SafeMarker> markerArray;
        List<Polyline> routingLineArray;
        List<SafeMarker> routingMarkerArray;

        @Override
        protected Boolean doInBackground(Void... params) {

            Cursor c = getActivity().getContentResolver().query(
                    IbcProvider.ROUTE_URI,
                    new String[]{"_id"},
                    "showing = ?",
                    new String [] {"1"},
                    null
            );

            if (c != null) {

                polylineArray = new ArrayList<Polyline>();
                markerArray = new ArrayList<SafeMarker>();
                routingLineArray = new ArrayList<Polyline>();
                routingMarkerArray = new ArrayList<SafeMarker>();

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

                    final Integer routeId = c.getInt(c.getColumnIndexOrThrow("_id"));
                    boolean routing = false;
                    //the route currently followed is highlighted
                    if(mBound && mService.isRouting() && mService.getRoutingType().equals(0) && routeId.equals(mService.getRouteId())){
                        routing = true;
                    }

                    Cursor t = getActivity().getContentResolver().query(
                            IbcProvider.ROUTEPOINT_URI,
                            new String[]{
                                    "_id",
                                    "name",
                                    "latitude",
                                    "longitude",
                                    "route_id",
                            },
                            "route_id = ?",
                            new String[]{routeId.toString()},
                            null
                    );

                    if (t != null) {

                        // A new paint per route, so setting the followed route's colour does not
                        // affect the others.
                        recordOutlineFill = AndroidGraphicFactory.INSTANCE.createPaint();
                        recordOutlineFill.setColor(android.graphics.Color.parseColor("#80FF00FF"));

                        Bitmap bitmapWP = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint));

                        if(routing){
                            recordOutlineFill.setColor(android.graphics.Color.parseColor("#FF8000"));
                            bitmapWP = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.waypoint_act));
                        }


                        recordOutlineFill.setStrokeWidth(14);
                        recordOutlineFill.setStyle(Style.STROKE);

                        Polyline tpolyline = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);

                        for (t.moveToFirst(); !t.isAfterLast(); t.moveToNext()) {
                            final String waypointName = t.getString(t.getColumnIndexOrThrow("name"));
                            LatLong currentPoint = new LatLong(
                                    t.getDouble(t.getColumnIndexOrThrow("latitude")),
                                    t.getDouble(t.getColumnIndexOrThrow("longitude"))
                            );
                            tpolyline.getLatLongs().add(currentPoint);

                            // Tapping a route marker shows a bubble with the waypoint name and,
                            // while routing, the ETE of every routing point with the same name;
                            // the bubble is removed after 3000 ms by a Handler on the UI thread.
                            SafeMarker routeMarker = new SafeMarker(currentPoint, bitmapWP, 0, 0){
                                @Override
                                public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, Point tapXY) {
                                    if(contains(layerXY, tapXY)){
                                        TextView routeTab = new TextView(getActivity());
                                        MapUtils.setBackground(routeTab, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
                                        routeTab.setGravity(Gravity.CENTER);
                                        routeTab.setMaxEms(20);
                                        routeTab.setTextSize(15);
                                        routeTab.setTextColor(android.graphics.Color.BLACK);
                                        String textMarker = waypointName;
                                        if(mBound && mService.isRouting()){
                                            List<RoutingPoint> routePoints = mService.getRoutingList();
                                            for(RoutingPoint rp : routePoints) {
                                                if(rp.name.equals(waypointName)){
                                                    textMarker = textMarker + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.hoursToHMS(rp.ete);
                                                }
                                            }
                                        }

                                        routeTab.setText(textMarker);

                                        double headRp = 0;
                                        if(((ITripActivity)getActivity()).isNorthFixed()){
                                            headRp = mService.getBearing();
                                        }

                                        bubble = MapUtils.viewToBitmap(getActivity(), routeTab);
                                        // The bubble bitmap's reference count is raised before a
                                        // marker takes it.
                                        bubble.incrementRefCount();
                                        final SafeMarker safeMarker = new SafeMarker(tapLatLong, bubble, 0, -bubble.getHeight() / 2);
                                        mapView.getLayerManager().getLayers().add(safeMarker);
                                        Handler handler = new Handler();
                                        Runnable run = new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.getLayerManager().getLayers().remove(safeMarker);
                                            }
                                        };
                                        handler.postDelayed(run, 3000);
                                        return true;
                                    }
                                    return false;
                                }
                            };
                            if(!routing) {
                                markerArray.add(routeMarker);
                            }
                            else{
                                routingMarkerArray.add(routeMarker);
                            }
                        }
                        if(!routing) {
                            polylineArray.add(tpolyline);
                        }
                        else{
                            routingLineArray.add(tpolyline);
                        }
                        t.close();
                    }

                }
                c.close();
                return true;
            }
            else{
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Every layer is inserted at index 1, each insert pushing earlier ones up. From
                // index 1 upward the result is plain route lines, plain markers, followed route
                // lines, followed markers, so the followed route draws above the others and
                // markers above lines.
                for(SafeMarker markert : routingMarkerArray){
                    mapView.getLayerManager().getLayers().add(1, markert);
                }
                for(Polyline linet : routingLineArray){
                    mapView.getLayerManager().getLayers().add(1, linet);
                }
                for(SafeMarker markert : markerArray){
                    mapView.getLayerManager().getLayers().add(1,markert);
                }
                for(Polyline linet : polylineArray){
                    mapView.getLayerManager().getLayers().add(1,linet);
                }
                mapView.getLayerManager().redrawLayers();
            }
        }
    }

    /**
     * Centres the map on the track's first stored point, found as the smallest point id for the
     * track and then read through that point's item URI.
     */
    public void snapToTrack(Integer trackId) {

        Cursor t = getActivity().getContentResolver().query(
                    IbcProvider.TRACKPOINT_URI,
                    new String[]{"MIN(_id) AS minId"},
                    "track_id = ?",
                    new String[]{trackId.toString()},
                    null
        );

        if(t != null){
            t.moveToFirst();
            Integer startPointId = t.getInt(t.getColumnIndexOrThrow("minId"));

            Cursor c = getActivity().getContentResolver().query(
                    Uri.parse(IbcProvider.TRACKPOINT_URI + "/" + startPointId),
                    new String[]{"latitude", "longitude"},
                    null,
                    null,
                    null
            );

            if (c != null) {
                // Without stored points MIN(_id) is null, read as 0, and no point is found.
                if (c.moveToFirst()) {
                    mapView.getModel().mapViewPosition.setCenter(new LatLong(
                            c.getDouble(c.getColumnIndexOrThrow("latitude")),
                            c.getDouble(c.getColumnIndexOrThrow("longitude"))
                    ));
                }
                c.close();
            }
            t.close();
        }

    }

    /**
     * Centres the map on the route's first stored point, found as the smallest point id for the
     * route and then read through that point's item URI.
     */
    public void snapToRoute(Integer routeId) {
        Cursor t = getActivity().getContentResolver().query(
                    IbcProvider.ROUTEPOINT_URI,
                    new String[]{"MIN(_id) AS minId"},
                    "route_id = ?",
                    new String[]{routeId.toString()},
                    null
        );

        if(t != null){
            t.moveToFirst();
            Integer startPointId = t.getInt(t.getColumnIndexOrThrow("minId"));

            Cursor c = getActivity().getContentResolver().query(
                    Uri.parse(IbcProvider.ROUTEPOINT_URI + "/" + startPointId),
                    new String[]{"latitude", "longitude"},
                    null,
                    null,
                    null
            );

            if (c != null) {
                // Without stored points MIN(_id) is null, read as 0, and no point is found.
                if (c.moveToFirst()) {
                    mapView.getModel().mapViewPosition.setCenter(new LatLong(
                            c.getDouble(c.getColumnIndexOrThrow("latitude")),
                            c.getDouble(c.getColumnIndexOrThrow("longitude"))
                    ));
                }
                c.close();
            }
            t.close();
        }
    }

    /**
     * Only removes and forgets the line when it is actually in the map.
     */
    public void removeTrackingLayer() {
        if(this.recordLine != null && (mapView.getLayerManager().getLayers().indexOf(this.recordLine) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.recordLine);
            this.recordLine = null;
        }
    }

    /**
     * Always adds a new empty line on top of the layers, so the old one must be removed first, as
     * ShowTrackingTask does in onPreExecute.
     */
    public void addTrackingLayer() {
        Paint recordOutlineFill = MapUtils.createPaint(android.graphics.Color.parseColor("#C0FF0000"),
                10,
                Style.STROKE);
        this.recordLine = new Polyline(recordOutlineFill, AndroidGraphicFactory.INSTANCE);
        mapView.getLayerManager().getLayers().add(this.recordLine);
    }

    /**
     * Replaces any previous tool marker with one at the map centre, lifted by half its height so
     * its bottom edge sits on the centre, then asks the activity to open the marker dialog with id
     * 0 and the centre.
     */
    private void setToolMarker() {
        removeToolMarker();

        Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(getActivity().getResources().getDrawable(R.drawable.marker));
        this.toolMarker = new SafeMarker(
                mapView.getModel().mapViewPosition.getCenter(),
                markerBitmap,
                0,
                -markerBitmap.getHeight()/2);
        mapView.getLayerManager().getLayers().add(this.toolMarker);
        ((ITripActivity)getActivity()).showMarkerDialog(0, this.mapView.getModel().mapViewPosition.getCenter());
    }

    public void removeToolMarker() {
        if(this.toolMarker != null && (mapView.getLayerManager().getLayers().indexOf(this.toolMarker) != -1)) {
            mapView.getLayerManager().getLayers().remove(this.toolMarker);
            this.toolMarker = null;
        }
    }

    /**
     * Builds a marker for every waypoint flagged showing = 1, labelled with its name by
     * MapGraphicFactory, and stores them in the fragment's markerArray so deletePoiMarker can find
     * them by id.
     */
    private class ShowPoisTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {

            Cursor c = getActivity().getContentResolver().query(
                    IbcProvider.WAYPOINT_URI,
                    new String[]{
                            "_id",
                            "stamp",
                            "latitude",
                            "longitude",
                            "name",
                            "notes",
                    },
                    "showing = ?",
                    new String [] {"1"},
                    null
            );

            if (c != null) {

                markerArray = new ArrayList<SafeMarker>();

                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

                    final Integer waypointId = c.getInt(c.getColumnIndexOrThrow("_id"));

                    LatLong currentPoint = new LatLong(
                            c.getDouble(c.getColumnIndexOrThrow("latitude")),
                            c.getDouble(c.getColumnIndexOrThrow("longitude"))
                    );

                    Bitmap bitmapWP = MapGraphicFactory.convertToBitmap(
                            getResources().getDrawable(R.drawable.marker),
                            getActivity(),
                            c.getString(c.getColumnIndex("name"))
                    );

                        // The offset -(h - 14) / 2 lifts the labelled bitmap: height 64 gives -25.
                        // A long press on the marker opens the marker dialog for this waypoint id,
                        // and taps return false so they reach the layers below.
                        SafeMarker marker = new SafeMarker(waypointId, currentPoint, bitmapWP, 0, -(bitmapWP.getHeight()-14) / 2) {
                        @Override
                        public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY,
                                               org.mapsforge.core.model.Point tapXY) {
                            if (contains(layerXY, tapXY)) {
                                ((ITripActivity) getActivity()).showMarkerDialog(waypointId, mapView.getModel().mapViewPosition.getCenter());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                            return false;
                        }
                    };

                    markerArray.add(marker);
                }
                c.close();
                return true;
            }
            else{
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {

                for(Marker marker : markerArray){
                    mapView.getLayerManager().getLayers().add(marker);
                }

                mapView.getLayerManager().redrawLayers();
            }
        }
    }

    /**
     * Adds one waypoint marker read from the given URI, with the same look and handlers as those
     * of ShowPoisTask, and appends it to markerArray.
     */
    public void showPoiMarker(Uri poi) {
        Cursor c = getActivity().getContentResolver().query(
                poi,
                new String[]{
                        "_id",
                        "latitude",
                        "longitude",
                        "name",
                },
                null,
                null,
                null
        );

        if (c != null) {
            c.moveToFirst();

            final Integer waypointId = c.getInt(c.getColumnIndexOrThrow("_id"));

            LatLong currentPoint = new LatLong(
                    c.getDouble(c.getColumnIndexOrThrow("latitude")),
                    c.getDouble(c.getColumnIndexOrThrow("longitude"))
            );

            String name = c.getString(c.getColumnIndexOrThrow("name"));
            Bitmap bitmapWP = MapGraphicFactory.convertToBitmap(
                    getResources().getDrawable(R.drawable.marker),
                    getActivity(),
                    name
            );

            SafeMarker marker = new SafeMarker(waypointId, currentPoint, bitmapWP, 0, -(bitmapWP.getHeight()-14) / 2) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY,
                                           org.mapsforge.core.model.Point tapXY) {
                    if (contains(layerXY, tapXY)) {
                        ((ITripActivity) getActivity()).showMarkerDialog(waypointId, mapView.getModel().mapViewPosition.getCenter());
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return false;
                }
            };

            markerArray.add(marker);
            mapView.getLayerManager().getLayers().add(marker);
            mapView.getLayerManager().redrawLayers();
            c.close();
        }
    }

    /**
     * Removes every marker with the id from the map and redraws; the entries stay in markerArray.
     */
    public void deletePoiMarker(int poiId) {
        for(SafeMarker poi : markerArray){
            if(poi.getId() == poiId) {
                if((mapView.getLayerManager().getLayers().indexOf(poi) != -1)) {
                    mapView.getLayerManager().getLayers().remove(poi);
                    mapView.getLayerManager().redrawLayers();
                }
            }
        }
    }

    /**
     * Centres the map on the waypoint read through its item URI.
     */
    public void snapToPoi(Integer poiId) {

        Cursor c = getActivity().getContentResolver().query(
                Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId),
                new String[]{"_id", "latitude", "longitude"},
                null,
                null,
                null
        );

        if (c != null) {
            c.moveToFirst();
            mapView.getModel().mapViewPosition.setCenter(new LatLong(
                    c.getDouble(c.getColumnIndexOrThrow("latitude")),
                    c.getDouble(c.getColumnIndexOrThrow("longitude"))
            ));
            c.close();
        }

    }

    /**
     * Shows a bubble above the routing point with its name and ETE for three seconds; bubble then
     * points to this bitmap until the next one replaces it.
     */
    public void showBubbleOnRoutePoint(final RoutingPoint content){
        TextView routeTab = new TextView(getActivity());
        MapUtils.setBackground(routeTab, getActivity().getResources().getDrawable(R.drawable.balloon_overlay_unfocused));
        routeTab.setGravity(Gravity.CENTER);
        routeTab.setMaxEms(20);
        routeTab.setTextSize(15);
        routeTab.setTextColor(android.graphics.Color.BLACK);
        String textMarker = content.name + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.hoursToHMS(content.ete);
        routeTab.setText(textMarker);

        this.bubble = MapUtils.viewToBitmap(getActivity(), routeTab);
        bubble.incrementRefCount();
        final SafeMarker safeMarker = new SafeMarker(content.point, bubble, 0, -bubble.getHeight() / 2);
        mapView.getLayerManager().getLayers().add(safeMarker);
        Handler handler = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mapView.getLayerManager().getLayers().remove(safeMarker);
            }
        };
        handler.postDelayed(run, 3000);
    }

    public void snapToRoutePoint(RoutingPoint content) {
        this.mapView.getModel().mapViewPosition.setCenter(content.point);
        showBubbleOnRoutePoint(content);
    }

    /**
     * Shows a green bubble at the meeting point with its title, the two point names and the time,
     * removed after three seconds.
     */
    public void showBubbleOnMeetingPoint(MeetingPoint meetingPoint) {
        TextView routeTab = new TextView(getActivity());
        MapUtils.setBackground(routeTab, getActivity().getResources().getDrawable(R.drawable.balloon_green_overlay_unfocused));
        routeTab.setGravity(Gravity.CENTER);
        routeTab.setMaxEms(20);
        routeTab.setTextSize(15);
        routeTab.setTextColor(android.graphics.Color.BLACK);
        final String bubbleTitle = getActivity().getResources().getString(R.string.button_meeting_point);
        String textMarker = bubbleTitle;
        // Overtaking points use the overtaking title instead of the meeting point title.
        if(meetingPoint.getType() == MeetingPoint.OVERTAKE){
            textMarker = getActivity().getResources().getString(R.string.button_overtaking_point);
        }
        String pointName = meetingPoint.basePoint.name + " -> " + meetingPoint.endPoint.name;
        textMarker = textMarker + "\n" + pointName + "\n" + getActivity().getResources().getString(R.string.info_ete_abr) + " " + FormatUtils.hoursToHMS(meetingPoint.time);
        routeTab.setText(textMarker);

        this.bubble = MapUtils.viewToBitmap(getActivity(), routeTab);
        bubble.incrementRefCount();
        final SafeMarker safeMarker = new SafeMarker(new LatLong(meetingPoint.latitude, meetingPoint.longitude), bubble, 0, -bubble.getHeight() / 2);
        mapView.getLayerManager().getLayers().add(safeMarker);
        Handler handler = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mapView.getLayerManager().getLayers().remove(safeMarker);
            }
        };
        handler.postDelayed(run, 3000);
    }

    /**
     * Snapping is turned off first so the next location update does not pull the map away from the
     * point.
     */
    public void snapToMeetingOvertakePoint(MeetingPoint selectedmeetingPoint) {
        try{
            disableSnapToLocation(true);
            this.mapView.getModel().mapViewPosition.setCenter(new LatLong(selectedmeetingPoint.latitude,selectedmeetingPoint.longitude));
            showBubbleOnMeetingPoint(selectedmeetingPoint);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Searches named queryable areas in all loaded map data for the typed text, ignoring spaces
     * and case, and fills searchSpinner with their names and centroids.
     */
    private class QueryStringMapTask extends AsyncTask<String, Void, Boolean> {

        WKTReader wktRdr;
        List<ForestPoi> forestPois;



        @Override
        protected void onPreExecute() {
            forestPois = new ArrayList<>();
            GeometryFactory gf = new GeometryFactory();
            wktRdr = new WKTReader(gf);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (mapView.getLayerManager().getLayers().indexOf(tileRendererLayer) != -1) {

                    // The bounding box corners give the upper-left and lower-right tiles at zoom
                    // 10, and readMapData reads every tile between them.
                    BoundingBox bb = multiMapDataStore.boundingBox();
                    int tileX1 = MercatorProjection.longitudeToTileX(bb.minLongitude, WHOLE_ZOOM_LEVEL);
                    int tileY1 = MercatorProjection.latitudeToTileY(bb.maxLatitude, WHOLE_ZOOM_LEVEL);
                    int tileX2 = MercatorProjection.longitudeToTileX(bb.maxLongitude, WHOLE_ZOOM_LEVEL);
                    int tileY2 = MercatorProjection.latitudeToTileY(bb.minLatitude, WHOLE_ZOOM_LEVEL);
                    Tile qtile1 = new Tile(tileX1, tileY1, WHOLE_ZOOM_LEVEL, 1024);
                    Tile qtile2 = new Tile(tileX2, tileY2, WHOLE_ZOOM_LEVEL, 1024);

                    MapReadResult res = multiMapDataStore.readMapData(qtile1, qtile2);

                    Iterator<Way> itr2 = res.ways.iterator();

                    // A header entry goes first, so a list of size 1 after the loop means nothing
                    // matched.
                    forestPois.add(new ForestPoi("","Resultados","", ""));

                    while (itr2.hasNext()) {
                        Way way = itr2.next();
                        // The check is on the text form of the whole tag list, so any key or value
                        // containing queryable passes, together with a name key.
                        if (way.tags.toString().contains("queryable") && way.tags.toString().contains("key=name")) {
                            Iterator<Tag> titr = way.tags.iterator();
                            while (titr.hasNext()) {
                                Tag zone = titr.next();
                                if (zone.key.equals("name")) {
                                    // Example: the name "San Juan" matches the query "san ju"
                                    // because both lose their spaces and are lower-cased to
                                    // "sanjuan" and "sanju" before the contains test.
                                    if (zone.value.replace(" ", "").toLowerCase().contains(params[0].replace(" ", "").toLowerCase())) {
                                        LatLong[][] llNodes = way.latLongs;
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("POLYGON((");
                                        for (int ill = 0; ill < llNodes[0].length; ill++) {
                                            LatLong ll = llNodes[0][ill];
                                            if (ill > 0)
                                                sb.append(", ");
                                            if (ill < llNodes[0].length - 1) {
                                                sb.append(new BigDecimal(ll.longitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString() + " " +
                                                        new BigDecimal(ll.latitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString());
                                            } else {
                                                sb.append(new BigDecimal(llNodes[0][0].longitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString() + " " +
                                                        new BigDecimal(llNodes[0][0].latitude).setScale(7, BigDecimal.ROUND_HALF_UP).toString());
                                            }
                                        }
                                        sb.append("))");

                                        Geometry polygon = wktRdr.read(sb.toString());

                                        // JTS ordinate 1 is y, the latitude, and ordinate 0 is x,
                                        // the longitude, because the WKT was written longitude
                                        // first.
                                        String poiCentroidLat = Double.toString(polygon.getCentroid().getCoordinate().getOrdinate(1));
                                        String poiCentroidLon = Double.toString(polygon.getCentroid().getCoordinate().getOrdinate(0));

                                        ForestPoi forestOnPoint = new ForestPoi(zone.value, poiCentroidLat, poiCentroidLon);
                                        Iterator<Tag> wTitr = way.tags.iterator();
                                        while (wTitr.hasNext()) {
                                            Tag minZone = wTitr.next();
                                            if (minZone.key.equals("addr:housenumber")) {
                                                String[] attrs = minZone.value.split(";");
                                                // Among the ;-separated fields, one of the form "ID:
                                                // 42" sets the entry's key to "42".
                                                for (String attr : attrs) {
                                                    String[] subattrs = attr.split(":");
                                                    if(subattrs[0].trim().equals("ID")){
                                                        forestOnPoint.setKey(subattrs[1].trim());
                                                    }
                                                }
                                            }
                                        }
                                        forestPois.add(forestOnPoint);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {



            if(result) {
                // Only the header means nothing matched, and the list then holds a single
                // no-results entry.
                if (forestPois.size() == 1) {
                    forestPois.clear();
                    forestPois.add(new ForestPoi("Sin resultados...","",""));
                }

                ForestPoiAdapter forestPoiAdapter = new ForestPoiAdapter(requireActivity(), android.R.layout.simple_spinner_item, forestPois);
                searchSpinner.setAdapter(forestPoiAdapter);
                // performClick opens the spinner's drop-down so the results show at once.
                searchSpinner.performClick();

            }
        }
    }
}
