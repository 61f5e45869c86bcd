/*
 * Runs a bound and started Android service that takes fixes from the fused location provider,
 * keeps the latest position, goal and route state in fields guarded by one shared lock, and
 * publishes them to a DataViewModel. Each fix, whether from the live callback or the cached last
 * location, passes through handleLocationUpdate. That method queues trackpoint storage, route-goal
 * computation and LocationModel publishing on three separate handler threads, and builds the
 * display-box grid on the calling thread. Once the service is started, a fourth thread rechecks
 * every 2.5 s how long ago data was last published and sets the connection state. Routing needs
 * startRouting or startRoutingToPoint to fill routingList before the routing methods use it, and
 * tracking needs startTracking to create a track row before points are stored.
 */
package ibc.mobile.agroformap.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import ibc.mobile.agroformap.ITripApplication;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.loaders.RoutingLoader;
import ibc.mobile.agroformap.models.AisVesselModel;
import ibc.mobile.agroformap.models.LocationModel;
import ibc.mobile.agroformap.routing.DistancePoint;
import ibc.mobile.agroformap.routing.MeetingPoint;
import ibc.mobile.agroformap.routing.Routing;
import ibc.mobile.agroformap.routing.RoutingPoint;
import ibc.mobile.agroformap.utils.AisUtils;
import ibc.mobile.agroformap.utils.GeoUtils;
import ibc.mobile.agroformap.utils.LatLonFormat;
import ibc.mobile.agroformap.utils.MapUtils;
import ibc.mobile.agroformap.viewmodels.DataViewModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class LocationService extends Service {

    /**
     * Marker for no latitude: 91 lies outside the valid range of -90 to 90, so no real fix can
     * equal it; handleRoutingUpdate and the hemisphere checks test for it.
     */
    public static final double LATITUDE_NOT_AVAILABLE = 91;

    /**
     * Marker for no longitude: 181 lies outside -180 to 180, so no real fix can equal it.
     */
    public static final double LONGITUDE_NOT_AVAILABLE = 181;

    /**
     * Marker for no bearing: 511 is above any bearing in degrees. It also seeds heading,
     * firstBearing and the goal bearings, and it keeps the matching display boxes blank.
     */
    public static final int BEARING_NOT_AVAILABLE = 511;

    /**
     * Marker for no cross-track value; grid box 10 stays blank while goalXtk holds it, and
     * stopRouting restores it.
     */
    public static final int XTK_NOT_AVAILABLE = Integer.MAX_VALUE;

    private static final int HEADING_NO_DISPONIBLE = 511;
    /**
     * Written by every fused-location fix, which carries no rate of turn, so the rot field holds
     * this marker after any such fix.
     */
    private static final double ROT_NO_DISPONIBLE = 128.0;
    /**
     * Marker for no goal distance; goalDistance starts at the same -1, and updateViewModelData
     * also uses -1 to blank the next-course box.
     */
    public static final double DISTANCE_NOT_AVAILABLE = -1;
    /**
     * The connection is reported lost once the last published location is older than 8000 ms; with
     * checks every 2500 ms, a stall shows within about 10.5 s.
     */
    private static final int CONN_LIMIT_INTERVAL = 8000;
    private static final int CONN_BROADCAST_INTERVAL = 2500;
    private static final int AIS_BROADCAST_INTERVAL = 3500;

    /**
     * Values for gpsMode; startGpsModeGpsInt moves the service from GPS_MODE_NOGPS to
     * GPS_MODE_GPSINT, and stopGpsModeGpsInt moves it back.
     */
    public static final int GPS_MODE_NOGPS = 0;
    public static final int GPS_MODE_GPSINT = 1;
    public static final int GPS_MODE_AISSIM = 6;
    public static final int GPS_MODE_BLUETOOTH = 2;
    public static final int GPS_MODE_AIS_BT = 3;
    public static final int GPS_MODE_AIS_WIFI = 7;
    private static final String GPS_MODE = "gps_mode";

    public static final String BROADCAST_LOCATION_UPDATE = "location_update";
    /**
     * Sent by handleRoutingUpdate whenever the goal point's index changes, with the new index in
     * the ROUTEINDEX extra.
     */
    public static final String BROADCAST_GOAL_UPDATE = "goal_update";
    public static final String BROADCAST_LOCATION_LAST = "location_last";
    /**
     * Sent from onDestroy after the threads are quit and location updates are removed.
     */
    public static final String BROADCAST_LOCATION_SERVICE_DESTROYED = "location_destroyed";

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String BEARING = "bearing";
    public static final String ACCURACY = "accuracy";
    public static final String SPEED = "speed";
    public static final String MMSI = "mmsi";
    public static final String ROT = "rot";
    public static final String DATETIME = "datetime";
    public static final String DIMENSIONS = "dimensions";
    public static final String HEADING = "heading";
    public static final String LATH = "lath";
    public static final String LONH = "lonh";
    public static final String AISMAP = "aisMap";
    public static final String ROUTEINDEX = "routeIndex";

    public static final int GPS_NETWORK = 5;
    /**
     * The fused request asks for a fix about every 2000 ms but accepts them as often as every 1000
     * ms when fixes are available sooner.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;

    private static final String SERVICE_CHANNEL_ID = "service_channel";

    /**
     * Minimum seconds and metres between stored trackpoints, read through defPreferencesFacade
     * with a default of 0, which lets each fix through.
     */
    private static final String TRACKING_SECONDS_PREF = "trackingSeconds";
    private static final String TRACKING_METERS_PREF = "trackingMeters";
    /**
     * Static, so the address is shared by every instance and can be set or read without a bound
     * service.
     */
    private static String btAddress = "";
    private PreferencesFacade defPreferencesFacade;
    /**
     * Time of the last LocationModel publish, written on the service thread by updateLocationData
     * and read by the connection check on its own thread; null until the first publish.
     */
    private Date prevTime = null;
    /**
     * Four loopers, each started in onCreate: mHandlerThread for provider setup, fixes and
     * publishing, rouHandlerThread for route goals, trkHandlerThread for trackpoint storage, and
     * connHandlerThread for the connection check.
     */
    private volatile HandlerThread mHandlerThread;
    private Handler mServiceHandler;
    private volatile HandlerThread rouHandlerThread;
    private Handler rouHandler;
    private volatile HandlerThread trkHandlerThread;
    private Handler trkHandler;
    private volatile HandlerThread connHandlerThread;
    private Handler connHandler;
    private Runnable connRunnable;
    /**
     * Returned from every onBind; clients call getService on it to reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private final Random mGenerator = new Random();
    private DataViewModel dataViewModel;
    private SharedPreferences preferences;
    private Location location;
    private FusedLocationProviderClient locationProviderClient;
    private Location mLastLocation;
    private Handler aisHandler;
    private Runnable aisRunnable;
    /**
     * Static, so all instances and the static mmsi accessors share one monitor. It guards the
     * position, goal and routing fields, while the synchronized routing methods lock on the
     * instance instead.
     */
    private static final Object lock = new Object();
    /**
     * Starts at GPS_MODE_NOGPS; startGpsModeGpsInt compares against it so that repeated calls do
     * not repeat the location request.
     */
    private Integer gpsMode = GPS_MODE_NOGPS;
    /**
     * Empty for fused fixes; each fix resets it to a new empty array, and updateLocationData
     * passes it into the LocationModel.
     */
    private double[] dimensions = new double[0];
    private Date dateTime = new Date();
    private double latitude = LATITUDE_NOT_AVAILABLE;
    private double longitude = LONGITUDE_NOT_AVAILABLE;
    private String latH = "";
    private String lonH = "";
    private float bearing = 0;
    private float accuracy = 0;
    private double speed = 0;
    private double goalLatitude = LATITUDE_NOT_AVAILABLE;
    private double goalLongitude = LONGITUDE_NOT_AVAILABLE;
    /**
     * Bearing captured from the first goal computation after routing starts; handleRoutingUpdate
     * uses it as the base course for cross-track error when the goal has no positive condition2.
     */
    private double firstBearing = BEARING_NOT_AVAILABLE;
    private double goalBearing = BEARING_NOT_AVAILABLE;
    private double goalBearingNext = BEARING_NOT_AVAILABLE;
    /**
     * Starts equal to DISTANCE_NOT_AVAILABLE, so the distance box is blank until a goal is
     * computed.
     */
    private double goalDistance = -1;
    private String goalWpt = "";
    private double goalXtk = XTK_NOT_AVAILABLE;
    /**
     * Total estimated time en route in hours, with 0 meaning none; box 11 splits it into hours and
     * minutes.
     */
    private double totalEte = 0;
    /**
     * Arrival time at the last route point, null while there is none.
     */
    private Date totalEta = null;
    private static final Integer MMSI_NO_DISPONIBLE = -1;
    /**
     * Static, like its accessors; fixes in this class leave it unchanged, and updateLocationData
     * copies it into every LocationModel.
     */
    private static Integer mmsi = MMSI_NO_DISPONIBLE;
    private int heading = BEARING_NOT_AVAILABLE;
    private double rot = ROT_NO_DISPONIBLE;
    /**
     * JSON array of box names used when the informacion_set preference is absent; each name must
     * match a case in updateViewModelData to show a value.
     */
    public static final String defaultBoxes = "[\"position\", \"speed\", \"course\"]";
    /**
     * Public and not guarded by the lock; calcMeetingOvertakePoint looks vessels up in it by MMSI.
     */
    public Map<Integer, AisVesselModel> aisMap = new HashMap<>();
    /**
     * Id of the track row being recorded, or null when not tracking; startTracking sets it on the
     * tracking thread, and isTracking tests it.
     */
    private Integer trackingId = null;
    private Integer routeId = null;
    /**
     * Index in routingList of the current goal point; reset to 0 at each start or stop and set by
     * handleRoutingUpdate.
     */
    private Integer currRouteIndex = 0;
    private Integer routingType = Routing.TYPE_NO_ROUTING;
    private Integer wptId = null;
    /**
     * Points of the active route or single target in navigation order; each point's index field
     * equals its list position, which calcMeetingOvertakePoint relies on when it indexes by
     * pclosest.index.
     */
    private List<RoutingPoint> routingList;
    private boolean onlyFav = false;

    public LocationService() {
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        ITripApplication appContext = (ITripApplication) getApplication();
        // Every view model update in this class relies on this having run, bound or started.
        dataViewModel = new ViewModelProvider(appContext, appContext.getViewModelFactory()).get(DataViewModel.class);

        // Each thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive and otherwise waits for its looper.
        mHandlerThread = new HandlerThread("LocationService.HandlerThread");
        mHandlerThread.start();

        rouHandlerThread = new HandlerThread("LocationService.rouHandlerThread");
        rouHandlerThread.start();

        trkHandlerThread = new HandlerThread("LocationService.trkHandlerThread");
        trkHandlerThread.start();

        connHandlerThread = new HandlerThread("LocationService.connHandlerThread");
        connHandlerThread.start();

        mServiceHandler = new Handler(mHandlerThread.getLooper());

        rouHandler = new Handler(rouHandlerThread.getLooper());

        trkHandler = new Handler(trkHandlerThread.getLooper());

        connHandler = new Handler(connHandlerThread.getLooper());

        // Provider setup runs on the service thread, and startGpsModeGpsInt queues its own work
        // behind it on the same queue, so locationProviderClient exists before updates are
        // requested.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {

                defPreferencesFacade =
                        new AndroidPreferences(PreferenceManager.getDefaultSharedPreferences(LocationService.this));

                locationProviderClient = LocationServices.getFusedLocationProviderClient(getBaseContext());

                // Publishes the cached last fix, if any, before the first live fix arrives.
                getLastLocation();

                // Forcing NOGPS makes the mode check in startGpsModeGpsInt pass, so the request is
                // made.
                setGpsMode(GPS_MODE_NOGPS);
                startGpsModeGpsInt();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Periodically flags the connection as lost when no location data arrived recently
        connRunnable = new Runnable() {
            @Override
            public void run() {
                Date currTime = new Date();
                // With no publish yet, prevTime is set 10000 ms in the past, which exceeds the
                // 8000 ms limit, so the first check reports no connection.
                if (prevTime == null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(currTime);
                    cal.add(Calendar.MILLISECOND, -10000);
                    prevTime = cal.getTime();
                }
                // Example: a publish 3000 ms ago gives diff 3000, within 8000, so the state is
                // connected; a publish 9000 ms ago reports it lost.
                long diff = currTime.getTime() - prevTime.getTime();
                if (diff > CONN_LIMIT_INTERVAL) {
                    dataViewModel.setConnState(false);
                } else {
                    dataViewModel.setConnState(true);
                }

                // Reschedules itself every 2500 ms until onDestroy removes it from connHandler.
                connHandler.postDelayed(connRunnable, CONN_BROADCAST_INTERVAL);
            }
        };

        connHandler.post(connRunnable);

        // START_STICKY has the system recreate the service after it is killed and call
        // onStartCommand again, with a null intent that this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }

        if (rouHandlerThread != null) {
            rouHandlerThread.quit();
        }

        if (trkHandlerThread != null) {
            trkHandlerThread.quit();
        }

        // The pending check is removed before its thread quits so it cannot reschedule itself, and
        // the fields are cleared afterwards.
        if (connHandler != null && connRunnable != null) {
            connHandler.removeCallbacks(connRunnable);
        }
        connHandler = null;
        connRunnable = null;

        if (connHandlerThread != null) {
            connHandlerThread.quit();
        }

        // Removes the location callback and sets the mode back to GPS_MODE_NOGPS.
        stopActiveGpsMode();

        // Announces to receivers that the service has stopped.
        Intent intentDest = new Intent();
        intentDest.setAction(BROADCAST_LOCATION_SERVICE_DESTROYED);
        sendBroadcast(intentDest);
    }

    /**
     * Receives live fixes on the service thread, because startGpsModeGpsInt registers it with that
     * thread's looper from inside a task posted there.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            System.out.println("LOCATION RESULT DONE");

            // Takes the most recent fix of the batch; earlier fixes in the same result are
            // dropped.
            Location newLocation = locationResult.getLastLocation();

            location = newLocation;

            setLatitude(newLocation.getLatitude());

            setLongitude(newLocation.getLongitude());

            setBearing(newLocation.getBearing());

            setAccuracy(newLocation.getAccuracy());

            // Speed arrives in metres per second and is turned into knots: 5 m/s gives 5 × 3600 /
            // 1852 ≈ 9.72. Passing the float through its string form gives the double with the
            // same printed digits.
            setSpeed(Double.parseDouble(Float.toString(newLocation.getSpeed() * 3600/ 1852)));

            // The fix time is the device clock at receipt, not the fix's own timestamp; tracking
            // stamps and ETA use this value.
            setDateTime(new Date());

            // A fused fix has no heading or rate of turn, so both get their not-available markers.
            setHeading(HEADING_NO_DISPONIBLE);

            setRot(ROT_NO_DISPONIBLE);

            // Hemisphere words whose first letter the position box shows; a marker value leaves
            // them empty.
            if(getLatitude() != LATITUDE_NOT_AVAILABLE) {
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            } else {
                setLatH("");
            }

            if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            } else {
                setLonH("");
            }

            setDimensions(new double[0]);

            // The fix fans out to tracking, routing and publishing only after every field has been
            // written.
            handleLocationUpdate();
        }
    };

    /**
     * Gets the last location.
     */
    private void getLastLocation() {
        // The completion listener, attached without an executor, runs on the main thread, so on
        // this path handleLocationUpdate is called from there rather than from the service thread.
        locationProviderClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        // The result is null when the provider has no cached fix; in that case
                        // nothing is written or published.
                        Location newLocation = task.getResult();
                        if (newLocation != null) {
                            location = newLocation;

                            setLatitude(newLocation.getLatitude());

                            setLongitude(newLocation.getLongitude());

                            setBearing(newLocation.getBearing());

                            setAccuracy(newLocation.getAccuracy());

                            setSpeed(Double.parseDouble(Float.toString(newLocation.getSpeed() * 3600/ 1852)));

                            setDateTime(new Date());

                            setHeading(HEADING_NO_DISPONIBLE);

                            setRot(ROT_NO_DISPONIBLE);

                            if(getLatitude() != LATITUDE_NOT_AVAILABLE) {
                                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
                            } else {
                                setLatH("");
                            }

                            if (getLongitude() != LONGITUDE_NOT_AVAILABLE) {
                                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
                            } else {
                                setLonH("");
                            }

                            setDimensions(new double[0]);

                            handleLocationUpdate();
                        }
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns a value from 0 to 99.
     */
    public int getRandomNumber() {
        return mGenerator.nextInt(100);
    }

    public Location getLocation() {
        return location;
    }

    /****
     * GPS Mode Control Data
     */

    private void setGpsMode(int gpsMode) {
        this.gpsMode = gpsMode;
    }

    public int getGpsMode() {
        return this.gpsMode;
    }

    /**
     * Static setter; the value is held for any caller of getBtAddress.
     */
    public static void setBtAddress(String btAddress) {
        LocationService.btAddress = btAddress;
    }

    public static String getBtAddress() {
        return LocationService.btAddress;
    }

    /*** Activate and Disactivate GPSModes ***/

    private void stopActiveGpsMode() {
        // Stopping the active mode means removing the fused updates, the one source this class
        // registers.
        stopGpsModeGpsInt();
    }

    public void startGpsModeGpsInt() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the request when already in GPSINT mode, so repeated calls do not repeat
                // it.
                if (getGpsMode() != GPS_MODE_GPSINT) {
                    stopActiveGpsMode();

                    // High-accuracy priority with the 2000 ms interval and 1000 ms fastest
                    // interval defined above.
                    LocationRequest mLocationRequest = new LocationRequest();
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
                    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

                    // Looper.myLooper() here is the service thread's looper, because this code
                    // runs in a task posted to mServiceHandler; fixes are delivered on that
                    // thread.
                    locationProviderClient.requestLocationUpdates(mLocationRequest,
                            mLocationCallback,
                            Looper.myLooper());

                    System.out.println("LOCATION REQUEST UPDATES INITIALIZED");
                    // Set after the request; since tasks on mServiceHandler run one at a time, a
                    // later queued call sees GPSINT and returns.
                    gpsMode = GPS_MODE_GPSINT;
                }
            }
        });
    }

    protected void stopGpsModeGpsInt() {
        // Runs on the caller's thread rather than the service thread; afterwards
        // startGpsModeGpsInt can request again, because the mode is back to NOGPS.
        locationProviderClient.removeLocationUpdates(mLocationCallback);
        gpsMode = GPS_MODE_NOGPS;
    }

    /*** Location Update Handler ***/

    private void handleLocationUpdate() {

        // Each job goes to its own thread, so database writes and route math don't delay each
        // other or publishing. The three run in no fixed order, and each reads the shared fields
        // as they are when it runs.
        trkHandler.post(new Runnable() {
            @Override
            public void run() {
                handleTrackingUpdate();
            }
        });

        rouHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRoutingUpdate();
            }
        });

        // Publishing the LocationModel also refreshes prevTime, which keeps the connection state
        // at connected.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLocationData();
            }
        });

        // The box grid is built on the thread that delivered the fix: the service thread for live
        // fixes, the main thread for the cached one.
        updateViewModelData();
    }

    private void updateViewModelData() {
        // Builds one single-entry map per selected box, keyed by the box name, with an empty
        // string wherever the value is unavailable.
        ArrayList<HashMap<String, String>> gridData = new ArrayList<>();
        // The box list comes from the informacion_set preference as a JSON array string, falling
        // back to defaultBoxes; measureUnit picks kilometres for "KM" and nautical miles for
        // anything else.
        String selectedBoxes = preferences.getString("informacion_set", defaultBoxes);
        String measureUnit = preferences.getString("measureUnit", "KM");
        JSONArray array;
        try {
            array = new JSONArray(selectedBoxes);
            for (int i=0; i<array.length(); i++) {
                int caseId;
                // Names map to case ids 0 to 12; an unknown name gets -1, matches no case below
                // and is published with an empty value.
                switch(array.getString(i)) {
                    case "position":
                        caseId = 0;
                        break;
                    case "time":
                        caseId = 1;
                        break;
                    case "speed":
                        caseId = 2;
                        break;
                    case "course":
                        caseId = 3;
                        break;
                    case "heading":
                        caseId = 4;
                        break;
                    case "rot":
                        caseId = 5;
                        break;
                    case "wptnext":
                        caseId = 6;
                        break;
                    case "dist":
                        caseId = 7;
                        break;
                    case "bearing":
                        caseId = 8;
                        break;
                    case "nextcourse":
                        caseId = 9;
                        break;
                    case "xtk":
                        caseId = 10;
                        break;
                    case "destete":
                        caseId = 11;
                        break;
                    case "totaleta":
                        caseId = 12;
                        break;
                    default:
                        caseId = -1;
                        break;
                }
                String value = "";
                switch (caseId) {
                    case 0:
                        // Degrees and minutes from LatLonFormat.toGM plus the first hemisphere
                        // letter, such as N or W. With empty hemisphere strings, substring throws,
                        // and the catch below ends the loop with only the boxes added so far.
                        value = LatLonFormat.toGM(getLatitude()) + getLatH().substring(0,1) + " " + LatLonFormat.toGM(getLongitude()) + getLonH().substring(0,1);
                        break;
                    case 1:
                        // Formats the last fix time as hours and minutes in the device's default
                        // time zone.
                        value = new SimpleDateFormat("HH:mm").format(getDateTime());
                        break;
                    case 2:
                        // Speed in knots, rounded half up to one decimal: 9.72 becomes 9.7, and
                        // 9.75 becomes 9.8.
                        value = Double.toString(new BigDecimal(getSpeed()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        break;
                    case 3:
                        // Course over ground rounded to whole degrees; Math.round on a float gives
                        // an int.
                        value = Integer.toString(Math.round(getBearing()));
                        break;
                    case 4:
                        value = Integer.toString(Math.round(getHeading()));
                        break;
                    case 5:
                        value = AisUtils.getDecodedRot(getRot());
                        break;
                    case 6:
                        value = getGoalWpt();
                        break;
                    case 7:
                        if(getGoalDistance() != DISTANCE_NOT_AVAILABLE) {
                            // Metres are divided by 1000 for KM or by 1852 for nautical miles,
                            // then rounded to one decimal: 2500 m shows 2.5 km or 1.3 nm.
                            value = Double.toString(new BigDecimal(getGoalDistance()/((measureUnit.equals("KM")) ? 1000 : 1852)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        }
                        break;
                    case 8:
                        if(getGoalBearing()!= BEARING_NOT_AVAILABLE) {
                            value = Integer.toString((int) Math.round(getGoalBearing()));
                        }
                        break;
                    case 9:
                        // Left blank both for the bearing marker and for -1, which startRouting
                        // keeps unchanged when a stored bearing is -1.
                        if(getGoalBearingNext()!= BEARING_NOT_AVAILABLE &&
                                getGoalBearingNext() != DISTANCE_NOT_AVAILABLE) {
                            value = Integer.toString((int) Math.round(getGoalBearingNext()));
                        }
                        break;
                    case 10:
                        // Cross-track error is shown only on a multi-point route, not when
                        // navigating to a single point.
                        if(getGoalXtk() != XTK_NOT_AVAILABLE
                        && getRoutingType().equals(Routing.TYPE_ROUTE)) {
                            value = Integer.toString((int) Math.round(getGoalXtk()));
                        }
                        break;
                    case 11:
                        // Hours are the whole part and minutes the truncated fraction: 1.75 h
                        // shows 01:45, and 0.99 h shows 00:59.
                        if(getTotalEte() != 0) {
                            long hours = (long) getTotalEte();
                            long minutes = (long) ((getTotalEte() - hours) * 60);

                            value = String.format("%02d", (int) hours) + ":" + String.format("%02d", (int) minutes);
                        }
                        break;
                    case 12:
                        if(getTotalEta() != null) {
                            // Arrival time at the last point in HH:mm; null leaves the box blank.
                            value = new SimpleDateFormat("HH:mm").format(getTotalEta());
                        }
                        break;
                }

                HashMap<String, String> box = new HashMap<>();
                box.put(array.getString(i), value);
                gridData.add(box);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dataViewModel.setGridData(gridData);
    }

    private void updateLocationData() {
        LocationModel locData;
        // Snapshots each position field through the locked getters into a new LocationModel for
        // the view model.
        locData = new LocationModel();
        locData.setLatitude(getLatitude());
        locData.setLatH(getLatH());
        locData.setLongitude(getLongitude());
        locData.setLonH(getLonH());
        locData.setBearing(getBearing());
        locData.setHeading(getHeading());
        locData.setAccuracy(getAccuracy());
        locData.setSpeed(getSpeed());
        locData.setRot(getRot());
        locData.setMmsi(getMmsi());
        locData.setDateTime(getDateTime());
        locData.setDimensions(getDimensions());

        dataViewModel.setLocationData(locData);
        // Stamped after the view model is updated; the connection check compares against this
        // time.
        prevTime = new Date();
    }

    /*** Tracking management and handling ***/

    public void startTracking() {
        // Runs on the tracking thread, so the new id is set before any trackpoint task queued
        // after this call runs; fixes queued earlier store no point.
        trkHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();

                // New track: a label from resources, a start stamp from the last fix time in
                // yyyy-MM-dd HH:mm:ss format, and showing set to 0.
                values.put("name", getResources().getString(R.string.label_recording));
                values.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                values.put("showing", 0);

                Uri newUri = getContentResolver().insert(IbcProvider.TRACK_URI, values);
                // The URI returned by the provider ends with the new row id.
                trackingId = Integer.parseInt(newUri.getLastPathSegment());
            }
        });
    }

    public void stopTracking() {
        // Clears the id directly; a trackpoint task that is already running keeps the id it read
        // and may still store one last point.
        trackingId = null;
    }

    public boolean isTracking() {
        return trackingId != null;
    }

    public Integer getTrackId() {
        synchronized (lock) {
            return trackingId;
        }
    }

    private void handleTrackingUpdate() {
        // The id is read once: stopTracking may clear it while this update runs.
        Integer trackId = getTrackId();
        if (trackId != null) {

            ContentResolver cr = getContentResolver();
            String strFilter = "track_id = ?";
            // Fetches only the newest trackpoint of this track, by sorting on _id descending with
            // LIMIT 1 appended to the sort order.
            Cursor cur = cr.query(IbcProvider.TRACKPOINT_URI,
                    new String[]{
                            "_id",
                            "stamp",
                            "latitude",
                            "longitude"
                    },
                    strFilter,
                    new String[]{trackId.toString()},
                    "_id DESC LIMIT 1"
            );

            // insert starts true and intervalBetween at 0. When the track has no points yet, the
            // read below throws, the catch keeps these values, and the first point is stored with
            // a span of 0.
            boolean insert = true;
            double intervalBetween = 0.0;
            if (cur != null) {
                try {
                    cur.moveToFirst();

                    String lastStamp = cur.getString(cur.getColumnIndexOrThrow("stamp"));
                    Date prevDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastStamp);
                    long currentDiffTime = getDateTime().getTime() - prevDate.getTime();
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(currentDiffTime);

                    // Skips the point when fewer seconds than the trackingSeconds preference have
                    // passed since the stored point; stamps have one-second resolution.
                    insert = (int) diffInSec < defPreferencesFacade.getInt(TRACKING_SECONDS_PREF, 0) ? false : true;

                    double from_lat = cur.getDouble(cur.getColumnIndexOrThrow("latitude"));
                    double from_lon = cur.getDouble(cur.getColumnIndexOrThrow("longitude"));

                    // Distance in metres from the stored point to the current fix; it also becomes
                    // the new point's span_length.
                    intervalBetween = MapUtils.distanceBetween(from_lat, from_lon, getLatitude(), getLongitude());

                    // The metre test can only turn insert off. With preferences of 10 s and 20 m,
                    // a point 12 s old but 15 m away is skipped; 15.9 m also counts as 15 after
                    // the int cast.
                    insert = (int) intervalBetween < defPreferencesFacade.getInt(TRACKING_METERS_PREF, 0) ? false : insert;

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed whether or not reading it threw.
                    cur.close();
                }
            }
            // With both preferences at 0, neither test skips a fix whose time is not before the
            // stored one.
            if (insert) {

                ContentValues values = new ContentValues();

                values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getDateTime()));
                values.put("latitude", getLatitude());
                values.put("longitude", getLongitude());
                values.put("speed", getSpeed());
                values.put("span_length", intervalBetween);
                values.put("track_id", trackId);
                getContentResolver().insert(IbcProvider.TRACKPOINT_URI, values);
            }
        }
    }

    /*** LOCATION DATA MANAGEMENT AREA ***/
    public void setLatitude(double latitude) {
        // Every position and goal field below is read and written under the shared lock, so values
        // written on one handler thread are seen on the others, and doubles are never read
        // half-written.
        synchronized (lock) {
            this.latitude = latitude;
        }
    }

    public double getLatitude() {
        synchronized (lock) {
            return this.latitude;
        }
    }

    public void setLongitude(double longitude) {
        synchronized (lock) {
            this.longitude = longitude;
        }
    }

    public double getLongitude() {
        synchronized (lock) {
            return this.longitude;
        }
    }

    public void setBearing(float bearing) {
        synchronized (lock) {
            this.bearing = bearing;
        }
    }

    public float getBearing() {
        synchronized (lock) {
            return this.bearing;
        }
    }

    public void setHeading(int heading) {
        synchronized (lock) {
            this.heading = heading;
        }
    }

    public int getHeading() {
        synchronized (lock) {
            return this.heading;
        }
    }

    public void setAccuracy(float accuracy) {
        synchronized (lock) {
            this.accuracy = accuracy;
        }
    }

    public float getAccuracy() {
        synchronized (lock) {
            return this.accuracy;
        }
    }

    public void setSpeed(double speed) {
        synchronized (lock) {
            this.speed = speed;
        }
    }

    public double getSpeed() {
        synchronized (lock) {
            return this.speed;
        }
    }

    /**
     * Static, and guarded by the same static lock as the instance fields.
     */
    public static void setMmsi(int mmsi) {
        synchronized (LocationService.lock) {
            LocationService.mmsi = mmsi;
        }
    }

    public static int getMmsi() {
        synchronized (LocationService.lock) {
            return LocationService.mmsi;
        }
    }

    public void setRot(double rot) {
        synchronized (lock) {
            this.rot = rot;
        }
    }

    public double getRot() {
        synchronized (lock) {
            return this.rot;
        }
    }

    public void setDateTime(Date dateTime) {
        synchronized (lock) {
            this.dateTime = dateTime;
        }
    }

    public Date getDateTime() {
        synchronized (lock) {
            return this.dateTime;
        }
    }

    public void setLatH(String latH) {
        synchronized (lock) {
            this.latH = latH;
        }
    }

    public String getLatH() {
        synchronized (lock) {
            return this.latH;
        }
    }

    public void setLonH(String lonH) {
        synchronized (lock) {
            this.lonH = lonH;
        }
    }

    public String getLonH() {
        synchronized (lock) {
            return this.lonH;
        }
    }

    public void setDimensions(double[] dimensions) {
        synchronized (lock) {
            this.dimensions = dimensions;
        }
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes what later
     * LocationModels receive.
     */
    public double[] getDimensions() {
        synchronized (lock) {
            return this.dimensions;
        }
    }

    /**
     * Returns the live map, without taking the lock.
     */
    public Map<Integer, AisVesselModel> getAisMap() {
        return this.aisMap;
    }

    /*** ROUTING AREA ***/

    public synchronized void startRouting(Integer routeId, int type, int direction) {

        // Loads route points ordered by _id, ascending or descending, into routingList. It is
        // synchronized on the instance, like the other routing methods, so handleRoutingUpdate
        // never sees a half-built list. Types other than Routing.TYPE_ROUTE only reset the index.
        Cursor cursor = null;

        setRouteIndex(0);

        if (type == Routing.TYPE_ROUTE) {
            setRoutingType(Routing.TYPE_ROUTE);
            if (direction == Routing.DIRECTION_ASC) {
                // Ascending order reads the points as stored, with their stored bearings and
                // next-leg distances.
                cursor = getContentResolver().query(
                        IbcProvider.ROUTEPOINT_URI,
                        new String[]{
                                "name",
                                "latitude",
                                "longitude",
                                "bearing_next",
                                "bearing_prev",
                                "distance_next",
                                "span_length"
                        },
                        "route_id = ?",
                        new String[]{routeId.toString()},
                        "_id");
            } else if (direction == Routing.DIRECTION_DESC) {
                cursor = getContentResolver().query(
                        IbcProvider.ROUTEPOINT_URI,
                        new String[]{
                                "name",
                                "latitude",
                                "longitude",
                                "bearing_next",
                                "bearing_prev",
                                "distance_next",
                                "span_length"
                        },
                        "route_id = ?",
                        new String[]{routeId.toString()},
                        "_id DESC");
            }

            // A direction other than ascending or descending leaves the cursor null, and the list
            // and route id stay unchanged.
            if (cursor != null) {
                routingList = new ArrayList<>();

                // The loop index i becomes each point's index, so indices match list positions.
                cursor.moveToFirst();
                LatLong oldLatLong = null;
                double oldDistance = -1;

                for (int i = 0; cursor.isAfterLast() == false; i++) {
                    if (direction == Routing.DIRECTION_ASC) {
                        routingList.add(
                                new RoutingPoint(
                                        i,
                                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                        new LatLong(
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
                                        ),
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next")),
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev")),
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("distance_next"))
                                )
                        );
                    } else {
                        // Walking the route backwards: distances and courses are recomputed/inverted
                        double currLat = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                        double currLon = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                        // In reverse order, the previous point's next leg runs back to this stored
                        // point, so that distance is computed here and patched into distanceNext
                        // of the point added last. With stored A, B, C: C is built with -1 and
                        // patched to |CB|; B is built with |CB| and patched to |BA|; A is built
                        // with |BA| and never patched.
                        if (oldLatLong != null) {
                            oldDistance = MapUtils.distanceBetween(
                                    oldLatLong.latitude,
                                    oldLatLong.longitude,
                                    currLat,
                                    currLon
                            );
                            routingList.get(routingList.size() - 1).distanceNext = oldDistance;
                        }

                        oldLatLong = new LatLong(currLat, currLon);
                        double bearingPrev = cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_prev"));
                        double bearingNext = cursor.getDouble(cursor.getColumnIndexOrThrow("bearing_next"));
                        // Both stored bearings are inverted for the reverse direction, except -1,
                        // which is kept as is; they also swap argument positions compared with the
                        // ascending constructor call.
                        bearingNext = (bearingNext != -1 ? MapUtils.invertCourse(bearingNext) : bearingNext);
                        bearingPrev = (bearingPrev != -1 ? MapUtils.invertCourse(bearingPrev) : bearingPrev);
                        routingList.add(
                                new RoutingPoint(
                                        i,
                                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                        new LatLong(
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
                                        ),
                                        bearingPrev,
                                        bearingNext,
                                        oldDistance
                                )
                        );
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // Cleared so that the next handleRoutingUpdate captures a fresh base course; the
                // route id is set only once the list is complete.
                firstBearing = BEARING_NOT_AVAILABLE;
                setRouteId(routeId);
            }
        }
    }

    public synchronized void startRoutingToPoint(Integer wptId, LatLong pointLatLong) {
        // Builds a one-point routingList for the target; like startRouting, it is synchronized on
        // the instance.
        setRoutingType(Routing.TYPE_POINT);
        setRouteIndex(0);
        routingList = new ArrayList<>();

        String wptName = Routing.NAV_TO_POINT;
        // An id of 0 gets the name Routing.NAV_TO_POINT; any other id is looked up in the waypoint
        // table for its name.
        if(!wptId.equals(0)) {
            Cursor cursor = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId), new String[]{"_id", "name"}, null, null, null);
            cursor.moveToFirst();

            wptName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            cursor.close();
        }
        // The single point gets index 0, bearings of -1 and 0 as its last argument.
        routingList.add(new RoutingPoint(0, wptName, pointLatLong, -1, -1, 0));
        firstBearing = BEARING_NOT_AVAILABLE;
        setRouteId(null);
        setWptId(wptId);
    }

    /**
     * routingList is created only by startRouting or startRoutingToPoint, so one of them must have
     * run first. These three and handleRoutingUpdate are synchronized, so the routing thread never
     * reads the list while the UI clears or replaces it.
     */
    public synchronized void stopRouting() {
        routingList.clear();
        setRouteId(null);
        setWptId(null);
        setRouteIndex(0);
        setRoutingType(Routing.TYPE_NO_ROUTING);
        setOnlyFav(false);
        // Every goal field goes back to its marker, which makes updateViewModelData leave the
        // routing boxes blank.
        setGoalLatitude(LATITUDE_NOT_AVAILABLE);
        setGoalLongitude(LONGITUDE_NOT_AVAILABLE);
        firstBearing = BEARING_NOT_AVAILABLE;
        setGoalBearing(BEARING_NOT_AVAILABLE);
        setGoalBearingNext(BEARING_NOT_AVAILABLE);
        setGoalDistance(DISTANCE_NOT_AVAILABLE);
        setGoalWpt("");
        setGoalXtk(XTK_NOT_AVAILABLE);
        setTotalEte(0);
        setTotalEta(null);
    }

    public boolean isRouting() {
        return getRoutingType() != Routing.TYPE_NO_ROUTING;
    }

    public Integer getRouteId() {
        synchronized (lock) {
            return routeId;
        }
    }

    private void setRouteId(Integer routeId) {
        synchronized (lock) {
            this.routeId = routeId;
        }
    }

    public Integer getWptId() {
        synchronized (lock) {
            return wptId;
        }
    }

    private void setWptId(Integer wptId) {
        synchronized (lock) {
            this.wptId = wptId;
        }
    }

    public Integer getRoutingType() {
        synchronized (lock) {
            return routingType;
        }
    }

    private void setRoutingType(Integer routingType) {
        synchronized (lock) {
            this.routingType = routingType;
        }
    }

    public Integer getRouteIndex() {
        synchronized (lock) {
            return currRouteIndex;
        }
    }

    private void setRouteIndex(Integer currRouteIndex) {
        synchronized (lock) {
            this.currRouteIndex = currRouteIndex;
        }
    }

    private synchronized void handleRoutingUpdate() {

        // Runs on the routing thread for each fix, and does nothing until routing is active and a
        // real position is known.
        if (isRouting() && getLatitude() != LATITUDE_NOT_AVAILABLE
                && getLongitude() != LONGITUDE_NOT_AVAILABLE) {

            // Determining Closest Point
            double min_dist = Double.MAX_VALUE;
            int index_min = -1;
            for (int i = 0; i < routingList.size(); i++) {
                RoutingPoint rp = routingList.get(i);
                double dist = MapUtils.distanceBetween(getLatitude(), getLongitude(), rp.point.latitude, rp.point.longitude);
                // i == 0 seeds the minimum from the first point whatever its distance; later
                // points replace it only when strictly closer, so ties keep the earlier point.
                if ((i == 0) || (dist < min_dist)) {
                    min_dist = dist;
                    index_min = i;
                }
            }

            //Adjustment of New Point to be navigated
            RoutingPoint goal = routingList.get(index_min);
            // -1 seeds for the two bearings, which are computed only when the matching condition
            // is positive.
            Float bc = -1f, bb = -1f;
            boolean c1_ok = false, c2_ok = false;

            // With a positive condition, the bearing from the point to the boat is brought into 0
            // to 360, offset by c1_coumin and wrapped again, then tested with
            // RoutingPoint.semiCourse. Example: a bearing of -30 becomes 330, and with c1_coumin
            // 350 the difference -20 becomes 340.
            if (goal.condition > 0) {
                bc = MapUtils.bearingBetween(
                        goal.point.latitude, goal.point.longitude,
                        getLatitude(), getLongitude()
                );
                bc = bc < 0 ? bc + 360 : bc;
                double bcDiff = bc - goal.c1_coumin;
                bcDiff = bcDiff < 0 ? bcDiff + 360 : bcDiff;
                c1_ok = (RoutingPoint.semiCourse(bcDiff) > 0);
            }

            // The same test, run against buffPoint and c2_coumin when condition2 is positive.
            if (goal.condition2 > 0) {
                bb = MapUtils.bearingBetween(
                        goal.buffPoint.latitude,
                        goal.buffPoint.longitude,
                        getLatitude(), getLongitude()
                );
                bb = bb < 0 ? bb + 360 : bb;
                double bbDiff = bb - goal.c2_coumin;
                bbDiff = bbDiff < 0 ? bbDiff + 360 : bbDiff;
                c2_ok = (RoutingPoint.semiCourse(bbDiff) > 0);
            }

            // When the closest point has a nonzero condition, the route has more than one point
            // and neither test passed, the goal moves on to the following point in the list.
            if (goal.condition != 0
                    && routingList.size() != 1
                    && !c1_ok
                    && !c2_ok) {
                goal = routingList.get(index_min + 1);
            }

            setGoalLatitude(goal.point.latitude);
            setGoalLongitude(goal.point.longitude);
            // Distance and bearing are measured from the current fix to the chosen goal.
            setGoalDistance(
                    MapUtils.distanceBetween(
                            getLatitude(), getLongitude(),
                            getGoalLatitude(), getGoalLongitude()
                    )
            );
            setGoalBearing(
                    MapUtils.bearingBetween(
                            getLatitude(), getLongitude(),
                            getGoalLatitude(), getGoalLongitude()
                    )
            );

            // The goal's own course becomes the next-course value, and its name fills the waypoint
            // box.
            setGoalBearingNext(goal.course);
            setGoalWpt(goal.name);

            // Compared before the new index is stored, so the broadcast goes out only when the
            // goal changes.
            if (getRouteIndex() != goal.index) {

                Intent intent = new Intent();
                intent.setAction(BROADCAST_GOAL_UPDATE);
                intent.putExtra(ROUTEINDEX, goal.index);
                sendBroadcast(intent);
            }

            setRouteIndex(goal.index);

            // Captured once per routing start, from the first goal bearing after startRouting,
            // startRoutingToPoint or stopRouting cleared it.
            if (firstBearing == BEARING_NOT_AVAILABLE) {
                firstBearing = getGoalBearing();
            }

            // Cross-track error is measured from the goal's previous-leg course when condition2 is
            // positive, and otherwise from the bearing captured at the start.
            double base_bearing = (goal.condition2)>0 ? goal.prevcourse : firstBearing;

            setGoalXtk(GeoUtils.xtk(getGoalDistance(), base_bearing, getGoalBearing()));

            // Speed is in knots, so speed × 1852 is metres per hour and the quotient is hours:
            // 3704 m at 4 kn gives 0.5 h, which adds 1800 s to the fix time.
            double ATE = getGoalDistance() / (getSpeed() * 1852);
            double accumulatedDist = getGoalDistance();

            Calendar cal = Calendar.getInstance();
            cal.setTime(getDateTime());
            cal.add(Calendar.SECOND, (int) (ATE * 60 * 60));

            // From the current goal onwards, each point gets its distance, time en route and
            // arrival time from the boat. Continuing the example with a 7408 m leg after the goal,
            // the goal gets 0.5 h and the next point 1.5 h, arriving 5400 s after the fix.
            for (int j = getRouteIndex(); j < routingList.size(); j++) {
                RoutingPoint rp = routingList.get(j);
                rp.farDistance = accumulatedDist;
                rp.ete = ATE;
                rp.eta = cal.getTime();

                // The last point's own next distance is added to accumulatedDist but not to the
                // time, because the j + 1 check limits time to legs that lead to another point;
                // each leg's seconds are truncated to whole seconds.
                accumulatedDist += rp.distanceNext;
                if (j + 1 < routingList.size()) {
                    ATE += (rp.distanceNext / (getSpeed() * 1852));
                    cal.add(Calendar.SECOND, (int) ((rp.distanceNext / (getSpeed() * 1852)) * 60 * 60));
                }
            }

            // The totals are those reached at the last route point. At zero speed there is no time
            // to arrival, and they keep the not-available markers that leave the boxes blank.
            setTotalEte(getSpeed() > 0 ? ATE : 0);
            setTotalEta(getSpeed() > 0 ? cal.getTime() : null);
            // Signals RoutingLoader listeners that the per-point distances and times have changed.
            Intent routeIntent = new Intent();
            routeIntent.setAction(RoutingLoader.BROADCAST_SIGNAL);
            sendBroadcast(routeIntent);

        }
    }

    /*** Determines what is the distance meeting point ***/
    public MeetingPoint calcMeetingOvertakePoint(Integer mmsi) {

        // Finds where a tracked vessel and this boat meet, or where one overtakes the other, along
        // the active route. An unknown vessel, no active routing or a vessel without a position
        // returns this empty MeetingPoint; every case that yields no point throws inside the try
        // and ends as null.
        MeetingPoint mPoint = new MeetingPoint();

        try {

            AisVesselModel aisVesselModel = getAisMap().get(mmsi);

            if (aisVesselModel == null || !isRouting()) {
                return mPoint;
            }

            if ((aisVesselModel.latitude == LATITUDE_NOT_AVAILABLE) ||
                    (aisVesselModel.longitude == LONGITUDE_NOT_AVAILABLE)) {
                return mPoint;
            }


            // Web Mercator (EPSG:3857) turns degrees into planar metres, so JTS segment distances
            // can be compared with the metre buffer.
            Projection projection = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");

            // Check what is the closest point
            double min_dist = Double.MAX_VALUE;
            int index_min = -1;
            // The same nearest-point search as in handleRoutingUpdate, measured from the vessel
            // instead of the boat.
            for (int i = 0; i < routingList.size(); i++) {
                RoutingPoint rp = routingList.get(i);
                double dist = MapUtils.distanceBetween(aisVesselModel.latitude, aisVesselModel.longitude, rp.point.latitude, rp.point.longitude);
                if ((i == 0) || (dist < min_dist)) {
                    min_dist = dist;
                    index_min = i;
                }
            }

            RoutingPoint pclosest = routingList.get(index_min);

            // transform takes longitude as x and latitude as y.
            Point2D.Double projClosest = projection.transform(new Point2D.Double(pclosest.point.longitude, pclosest.point.latitude), new Point2D.Double(0, 0));
            Coordinate cproj = new Coordinate(projClosest.x, projClosest.y);

            Point2D.Double projAIS = projection.transform(new Point2D.Double(aisVesselModel.longitude, aisVesselModel.latitude), new Point2D.Double(0, 0));
            Coordinate cAis = new Coordinate(projAIS.x, projAIS.y);

            Point2D.Double projMy = MapUtils.googleProjectedPoint(getLatitude(), getLongitude());
            Coordinate cMy = new Coordinate(projMy.x, projMy.y);

            // Checking if buffer distance is less than 1000 meters from route. CONSTANT VALUE
            double distToNext = Double.MAX_VALUE;
            LineSegment segmentToNext = null;
            // segmentToNext joins the point before the closest one to the closest one; it exists
            // only when the closest point is not the first.
            if (pclosest.index > 0) {
                RoutingPoint pclosestPrev = getRoutingList().get(pclosest.index - 1);
                Point2D.Double projClosestPrev =
                        projection
                                .transform(
                                        new Point2D.Double(pclosestPrev.point.longitude, pclosestPrev.point.latitude),
                                        new Point2D.Double(0, 0)
                                );

                Coordinate cprojPrev = new Coordinate(projClosestPrev.x, projClosestPrev.y);
                segmentToNext = new LineSegment(cprojPrev, cproj);
                distToNext = segmentToNext.distance(cAis);
            }

            double distToPrev = Double.MAX_VALUE;
            LineSegment segmentToPrev = null;
            // segmentToPrev joins the closest point to the one after it; it exists only when the
            // closest point is not the last. For a one-point route neither segment exists, both
            // distances stay at Double.MAX_VALUE, and the buffer test fails.
            if (pclosest.index + 1 != getRoutingList().size()) {
                RoutingPoint pclosestNext = getRoutingList().get(pclosest.index + 1);
                Point2D.Double projClosestNext =
                        projection
                                .transform(
                                        new Point2D.Double(pclosestNext.point.longitude, pclosestNext.point.latitude),
                                        new Point2D.Double(0, 0)
                                );

                Coordinate cprojNext = new Coordinate(projClosestNext.x, projClosestNext.y);
                segmentToPrev = new LineSegment(cproj, cprojNext);
                distToPrev = segmentToPrev.distance(cAis);
            }


            // The vessel must lie within MeetingPoint.MEETING_DISTANCE_BUFFER of a leg that
            // touches its closest point.
            if (distToNext <= MeetingPoint.MEETING_DISTANCE_BUFFER || distToPrev <= MeetingPoint.MEETING_DISTANCE_BUFFER) {
                List<DistancePoint> distancePoints = new ArrayList<>();
                DistancePoint dp;
                double crouComp = 0;
                int indRouComp = -1;

                // The nearer leg becomes the compared leg: the leg leaving the closest point uses
                // its course and index, and the leg arriving there uses its previous course and
                // the index before it. At index 0, distToNext is Double.MAX_VALUE, so the leaving
                // leg is always picked.
                if (distToPrev < distToNext) {
                    crouComp = pclosest.course;
                    indRouComp = pclosest.index;
                    segmentToPrev.closestPoint(cAis);
                } else {
                    crouComp = pclosest.prevcourse;
                    indRouComp = pclosest.index - 1;
                    segmentToNext.closestPoint(cAis);
                }

                double invertedCourse = MapUtils.invertCourse(crouComp);

                boolean sameLane;
                // sameLane is true when the vessel's course is nearer the reverse of the leg
                // course than the leg course itself, so true means the vessel heads against the
                // route direction. Example: leg 90, reverse 270, vessel 100 gives 10 < 170, so
                // sameLane is false.
                // Differences are taken around the circle: leg 10 and vessel 355 are 15 apart.
                double legDiff = Math.abs(crouComp - aisVesselModel.course) % 360;
                double invertedDiff = Math.abs(invertedCourse - aisVesselModel.course) % 360;
                if (Math.min(legDiff, 360 - legDiff) < Math.min(invertedDiff, 360 - invertedDiff)) {
                    sameLane = false;
                } else {
                    sameLane = true;
                }

                // Legs are numbered by their starting point, so the boat is on leg getRouteIndex()
                // - 1: a smaller leg index is behind the boat, an equal one is the boat's own leg,
                // and a larger one is ahead. Example: with the goal at index 4 the boat is on leg
                // 3, and a vessel on leg 1 is behind it.
                if (indRouComp < getRouteIndex() - 1) {
                    // AisVesselModel projected is behind me
                    if (sameLane) {
                        throw new Exception("ROU NO MEETING POINT");
                    }

                    // I navigate slowly than projected AisVesselModel
                    if (getSpeed() > aisVesselModel.speed) {
                        // An overtake from behind needs the vessel to be at least as fast as the
                        // boat.
                        throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL");
                    }

                    System.out.println("ROU CALC OVERTAKING POINT FROM VESSEL");
                    // The first speed belongs to the craft the distance chain starts from.
                    mPoint.setParameters(MeetingPoint.OVERTAKE, aisVesselModel.speed, getSpeed());
                    // The distance chain starts at the vessel with 0 and adds each link. For a
                    // vessel on leg 1 behind a boat on leg 3, it runs vessel, point 2, point 3,
                    // then the boat.
                    dp = new DistancePoint(aisVesselModel.latitude, aisVesselModel.longitude, 0);
                    distancePoints.add(dp);

                    // Adding points from routing to projected compensation point
                    for (int l = indRouComp + 1; l < getRouteIndex(); l++) {
                        RoutingPoint currentP = routingList.get(l);
                        dp = new DistancePoint(
                                currentP.name,
                                currentP.point.latitude,
                                currentP.point.longitude,
                                dp.partialDist + MapUtils.distanceBetween(
                                        dp.latitude,
                                        dp.longitude,
                                        currentP.point.latitude,
                                        currentP.point.longitude
                                )
                        );
                        distancePoints.add(dp);
                    }

                    dp = new DistancePoint(
                            getLatitude(),
                            getLongitude(),
                            dp.partialDist + MapUtils.distanceBetween(
                                    dp.latitude,
                                    dp.longitude,
                                    getLatitude(),
                                    getLongitude()
                            )
                    );
                    distancePoints.add(dp);
                } else if (indRouComp == getRouteIndex() - 1) {
                    // I am sailing in the same lane
                    if (MapUtils.distanceBetween(getLatitude(), getLongitude(), getGoalLatitude(), getGoalLongitude())
                            < MapUtils.distanceBetween(
                            aisVesselModel.latitude,
                            aisVesselModel.longitude,
                            getGoalLatitude(),
                            getGoalLongitude()
                    )) {
                        // I get closer to the target point

                        if (sameLane) {
                            // Here the boat is nearer the goal than the vessel, so the vessel is
                            // behind on the same leg and only an overtake by the vessel is
                            // possible.
                            throw new Exception("ROU NO MEETING POINT ON SAME ARM");
                        }

                        if (getSpeed() > aisVesselModel.speed) {
                            throw new Exception("ROU NO OVERTAKING POINT FROM VESSEL ON SAME ARM");
                        }

                        System.out.println("ROU CALC OVERTAKING POINT FROM VESSEL ON SAME ARM");
                        mPoint.setParameters(MeetingPoint.OVERTAKE, aisVesselModel.speed, getSpeed());
                        // A two-link chain from the vessel at 0 to the boat at their straight-line
                        // distance.
                        distancePoints.add(
                                new DistancePoint(
                                        routingList.get(indRouComp).name,
                                        aisVesselModel.latitude,
                                        aisVesselModel.longitude,
                                        0
                                )
                        );

                        distancePoints.add(
                                new DistancePoint(
                                        routingList.get(getRouteIndex()).name,
                                        getLatitude(),
                                        getLongitude(),
                                        MapUtils.distanceBetween(
                                                aisVesselModel.latitude,
                                                aisVesselModel.longitude,
                                                getLatitude(),
                                                getLongitude()
                                        )
                                )
                        );
                    } else {
                        // Projected point is closer to my goal point
                        if (sameLane) {
                            // The vessel is ahead of the boat on this leg and sailing against the
                            // route, so the two close head on along the chain from the boat to the
                            // vessel.
                            System.out.println("ROU CALC MEETING POINT ON SAME ARM");
                            mPoint.setParameters(MeetingPoint.MEETING, getSpeed(), aisVesselModel.speed);
                            distancePoints.add(new DistancePoint(routingList.get(indRouComp).name, getLatitude(), getLongitude(), 0));
                            distancePoints.add(
                                    new DistancePoint(
                                            routingList.get(getRouteIndex()).name,
                                            aisVesselModel.latitude,
                                            aisVesselModel.longitude,
                                            MapUtils.distanceBetween(
                                                    getLatitude(),
                                                    getLongitude(),
                                                    aisVesselModel.latitude,
                                                    aisVesselModel.longitude
                                            )
                                    )
                            );
                        } else {
                            // With the vessel ahead and sailing with the route, the boat overtakes
                            // only when it is strictly faster.
                            if (getSpeed() > aisVesselModel.speed) {
                                System.out.println("ROU CALC OVERTAKING POINT FROM ME ON SAME ARM");
                                mPoint.setParameters(MeetingPoint.OVERTAKE, getSpeed(), aisVesselModel.speed);
                                distancePoints.add(new DistancePoint(routingList.get(indRouComp).name, getLatitude(), getLongitude(), 0));

                                distancePoints.add(
                                        new DistancePoint(
                                                routingList.get(getRouteIndex()).name,
                                                aisVesselModel.latitude,
                                                aisVesselModel.longitude,
                                                MapUtils.distanceBetween(
                                                        getLatitude(),
                                                        getLongitude(),
                                                        aisVesselModel.latitude,
                                                        aisVesselModel.longitude
                                                )
                                        )
                                );
                            } else {
                                throw new Exception("ROU NO OVERTAKING POINT FROM ME ON SAME ARM");
                            }
                        }
                    }
                } else {
                    // AisVesselModel projected ahead of me on the route
                    if (sameLane) {
                        System.out.println("ROU CALC MEETING POINT");
                        mPoint.setParameters(MeetingPoint.MEETING, getSpeed(), aisVesselModel.speed);
                        // The chain runs from the boat through the goal and each later point up to
                        // the start of the compared leg, and ends at the vessel.
                        dp = new DistancePoint(getLatitude(), getLongitude(), 0);
                        distancePoints.add(dp);

                        // Adding points from routing to projected compensation point
                        for (int l = getRouteIndex(); l <= indRouComp; l++) {
                            RoutingPoint currentP = routingList.get(l);
                            dp = new DistancePoint(
                                    currentP.name,
                                    currentP.point.latitude,
                                    currentP.point.longitude,
                                    dp.partialDist +
                                            MapUtils.distanceBetween(
                                                    dp.latitude,
                                                    dp.longitude,
                                                    currentP.point.latitude,
                                                    currentP.point.longitude
                                            )
                            );
                            distancePoints.add(dp);
                        }

                        dp = new DistancePoint(
                                aisVesselModel.latitude,
                                aisVesselModel.longitude,
                                dp.partialDist + MapUtils.distanceBetween(
                                        dp.latitude,
                                        dp.longitude,
                                        aisVesselModel.latitude,
                                        aisVesselModel.longitude
                                )
                        );
                        distancePoints.add(dp);
                    } else {
                        // The same chain as in the meeting case, used when the boat is strictly
                        // faster than a vessel ahead that sails the same way.
                        if (getSpeed() > aisVesselModel.speed) {
                            System.out.println("ROU CALC OVERTAKING POINT FROM ME");
                            mPoint.setParameters(MeetingPoint.OVERTAKE, getSpeed(), aisVesselModel.speed);
                            dp = new DistancePoint(getLatitude(), getLongitude(), 0);
                            distancePoints.add(dp);

                            // Adding points from routing to projected compensation point
                            for (int l = getRouteIndex(); l <= indRouComp; l++) {
                                RoutingPoint currentP = routingList.get(l);
                                dp = new DistancePoint(
                                        currentP.name,
                                        currentP.point.latitude,
                                        currentP.point.longitude,
                                        dp.partialDist + MapUtils.distanceBetween(
                                                dp.latitude,
                                                dp.longitude,
                                                currentP.point.latitude,
                                                currentP.point.longitude
                                        )
                                );
                                distancePoints.add(dp);
                            }

                            dp = new DistancePoint(
                                    aisVesselModel.latitude,
                                    aisVesselModel.longitude,
                                    dp.partialDist + MapUtils.distanceBetween(
                                            dp.latitude,
                                            dp.longitude,
                                            aisVesselModel.latitude,
                                            aisVesselModel.longitude
                                    )
                            );
                            distancePoints.add(dp);
                        } else {
                            throw new Exception("ROU NO OVERTAKING POINT FROM ME");
                        }
                    }
                }

                // MeetingPoint works out its distance from the total length of the chain; the
                // point is then placed at that distance along the chain.
                mPoint.calcTimeAndDistance(distancePoints.get(distancePoints.size() - 1).partialDist);

                DistancePoint distanceBase = null;
                DistancePoint distancePointEnd = null;

                // Finds the first chain point beyond that distance; the point before it and this
                // one bound the link that holds the event. Example: a chain of 0, 800 and 2000 m
                // with a distance of 1200 picks the 800 m and 2000 m points.
                for (int k = 0; k < distancePoints.size(); k++) {
                    if (mPoint.getDistance() < distancePoints.get(k).partialDist) {
                        distanceBase = distancePoints.get(k - 1);
                        distancePointEnd = distancePoints.get(k);
                        break;
                    }
                }

                if (distanceBase != null) {
                    float courseCalculation = MapUtils.bearingBetween(
                            distanceBase.latitude,
                            distanceBase.longitude,
                            distancePointEnd.latitude,
                            distancePointEnd.longitude
                    );

                    // Moves from the link's start toward its end by the remaining distance, 1200 -
                    // 800 = 400 m in the example.
                    LatLong projectedPoint = MapUtils.getDestinationPoint(
                            new LatLong(distanceBase.latitude, distanceBase.longitude),
                            courseCalculation,
                            mPoint.distance - distanceBase.partialDist
                    );

                    mPoint.setCoords(projectedPoint.latitude, projectedPoint.longitude);
                    mPoint.basePoint = distanceBase;
                    mPoint.endPoint = distancePointEnd;

                } else {
                    // A distance at or beyond the chain's end gives no bounding link.
                    throw new Exception("ROU CALC OUT OF ROUTE");
                }
            } else {
                throw new Exception("ROUT DISTANCE BUFFER EXCEDEED");
            }
        } catch (Exception e) {
            // Every thrown case lands here, prints its reason and returns null to the caller.
            e.printStackTrace();
            return null;
        }

        return mPoint;
    }

    /**
     * Returns the live list, not a copy; the cast holds because both routing starts assign an
     * ArrayList.
     */
    public ArrayList<RoutingPoint> getRoutingList() {
        synchronized (lock) {
            return (ArrayList<RoutingPoint>) routingList;
        }
    }

    /**
     * Goal fields are written by handleRoutingUpdate on the routing thread, reset by stopRouting,
     * and read by updateViewModelData and calcMeetingOvertakePoint.
     */
    public void setGoalLatitude(double goalLatitude) {
        synchronized (lock) {
            this.goalLatitude = goalLatitude;
        }
    }

    public double getGoalLatitude() {
        synchronized (lock) {
            return this.goalLatitude;
        }
    }

    public void setGoalLongitude(double goalLongitude) {
        synchronized (lock) {
            this.goalLongitude = goalLongitude;
        }
    }

    public double getGoalLongitude() {
        synchronized (lock) {
            return this.goalLongitude;
        }
    }

    public void setGoalBearingNext(double goalBearingNext) {
        synchronized (lock) {
            this.goalBearingNext = goalBearingNext;
        }
    }

    public double getGoalBearingNext() {
        synchronized (lock) {
            return this.goalBearingNext;
        }
    }

    public void setGoalBearing(double goalBearing) {
        synchronized (lock) {
            this.goalBearing = goalBearing;
        }
    }

    public double getGoalBearing() {
        synchronized (lock) {
            return this.goalBearing;
        }
    }

    public void setGoalDistance(double goalDistance) {
        synchronized (lock) {
            this.goalDistance = goalDistance;
        }
    }

    public double getGoalDistance() {
        synchronized (lock) {
            return this.goalDistance;
        }
    }

    public void setGoalWpt(String goalWpt) {
        synchronized (lock) {
            this.goalWpt = goalWpt;
        }
    }

    public String getGoalWpt() {
        synchronized (lock) {
            return this.goalWpt;
        }
    }

    public void setGoalXtk(double goalXtk) {
        synchronized (lock) {
            this.goalXtk = goalXtk;
        }
    }

    public double getGoalXtk() {
        synchronized (lock) {
            return this.goalXtk;
        }
    }

    public void setTotalEte(double totalEte) {
        synchronized (lock) {
            this.totalEte = totalEte;
        }
    }

    public double getTotalEte() {
        synchronized (lock) {
            return this.totalEte;
        }
    }

    public void setTotalEta(Date totalEta) {
        synchronized (lock) {
            this.totalEta = totalEta;
        }
    }

    public Date getTotalEta() {
        synchronized (lock) {
            return this.totalEta;
        }
    }

    /**
     * stopRouting clears it to false; apart from that, this class only stores and returns the
     * flag.
     */
    public void setOnlyFav(boolean onlyFav) {
        synchronized (lock) {
            this.onlyFav = onlyFav;
        }
    }

    public boolean isOnlyFav() {
        synchronized (lock) {
            return this.onlyFav;
        }
    }

}
