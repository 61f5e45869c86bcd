/*
 * Hosts the map screen and the list screens in one container, swapping fragments as the left and
 * right drawers report selections, and acts as the callback target for the drawers, list adapters
 * and dialogs. Those callbacks update rows behind IbcProvider URIs, drive the bound
 * LocationService (track recording, routing to a route or a point) and refresh whichever fragment
 * is visible, which they find by its tag. Imports run as AsyncTasks that copy a picked document
 * into app storage and then insert rows, unpack tile packs into the TileStore folder, or parse
 * KML, KMZ and GPX into waypoint, track and route rows. Exports run the other way: tasks read
 * rows, build KML, zip it into a KMZ and hand it to a share chooser. mService may be used only
 * after onServiceConnected has set mBound, and the right-drawer toggles live in fields carried
 * across recreation by the instance-state bundle.
 */
package ibc.mobile.agroformap;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.TimeStamp;

import ibc.mobile.agroformap.adapters.InstalledMapsAdapter;
import ibc.mobile.agroformap.adapters.MapfilesAdapter;
import ibc.mobile.agroformap.adapters.RouteListAdapter;
import ibc.mobile.agroformap.adapters.RoutingListAdapter;
import ibc.mobile.agroformap.adapters.TrackListAdapter;
import ibc.mobile.agroformap.adapters.WayPointListAdapter;
import ibc.mobile.agroformap.adapters.ZipMapsAdapter;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.dialogs.ConfirmActionDialogFragment;
import ibc.mobile.agroformap.dialogs.ConfirmClearCacheDialogFragment;
import ibc.mobile.agroformap.dialogs.ConfirmClearSwapCacheDialogFragment;
import ibc.mobile.agroformap.dialogs.ImportKmlDialogFragment;
import ibc.mobile.agroformap.dialogs.MapfileDownloadDialogFragment;
import ibc.mobile.agroformap.dialogs.MarkerDialogFragment;
import ibc.mobile.agroformap.dialogs.NavPointDialogFragment;
import ibc.mobile.agroformap.dialogs.NavigationDialogFragment;
import ibc.mobile.agroformap.dialogs.StartNavPointDialogFragment;
import ibc.mobile.agroformap.dialogs.TrackRecordedDialogFragment;
import ibc.mobile.agroformap.dialogs.TrackRecordingDeleteDialogFragment;
import ibc.mobile.agroformap.filters.FilterByFileExtension;
import ibc.mobile.agroformap.filters.FilterByFileExtensions;
import ibc.mobile.agroformap.fragments.BaseMapFragment;
import ibc.mobile.agroformap.fragments.InstalledMapsFragment;
import ibc.mobile.agroformap.fragments.MapFragment;
import ibc.mobile.agroformap.fragments.RouteListFragment;
import ibc.mobile.agroformap.fragments.RoutingListFragment;
import ibc.mobile.agroformap.fragments.TrackListFragment;
import ibc.mobile.agroformap.fragments.WayPointListFragment;
import ibc.mobile.agroformap.fragments.ZipMapsFragment;
import ibc.mobile.agroformap.kml.KmlModel;
import ibc.mobile.agroformap.kml.LinePlacemarkModel;
import ibc.mobile.agroformap.kml.PlacemarkModel;
import ibc.mobile.agroformap.parsers.GpxParser;
import ibc.mobile.agroformap.parsers.GpxRoutePoint;
import ibc.mobile.agroformap.routing.Routing;
import ibc.mobile.agroformap.routing.RoutingPoint;
import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.Constants;
import ibc.mobile.agroformap.utils.CustomTypefaceSpan;
import ibc.mobile.agroformap.utils.FormatUtils;
import ibc.mobile.agroformap.utils.MapUtils;
import ibc.mobile.agroformap.viewmodels.DataViewModel;
import ibc.mobile.agroformap.workers.UnzipWorker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

/**
 * Implements the callback interface of each drawer, list fragment, adapter and dialog it hosts, so
 * those pieces report to this activity instead of to each other. A typical callback writes a
 * ContentValues row through the content resolver, calls the location service, then looks up the
 * affected fragment by tag and refreshes it only when it is visible.
 */
public class ITripActivity extends AppCompatActivity implements
        /* NAVIGATION DRAWER CALLBACKS */
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        /* RIGHT DRAWER CALLBACKS */
        RightDrawerFragment.RightDrawerCallbacks,

        /* TRIP CALLBACKS */
        TrackRecordedDialogFragment.OnTrackRecordedListener,
        TrackListFragment.OnTrackListFragmentListener,
        TrackListAdapter.OnTrackListListener,
        WayPointListFragment.OnWayPointListener,
        WayPointListAdapter.OnWayPointListListener,
        RouteListAdapter.OnRouteListListener,
        RouteListFragment.OnRouteListFragmentListener,
        RoutingListAdapter.OnRoutingListListener,

        /* MAP CALLBACKS */
        MarkerDialogFragment.OnMarkerDialogListener,
        NavPointDialogFragment.OnNavPointDialogListener,
        NavigationDialogFragment.OnNavigationMenuListener,
        StartNavPointDialogFragment.OnNavigationPointMenuListener,

        /* BASE MAP CALLBACKS */
        ImportKmlDialogFragment.OnImportKmlListener,
        MapfileDownloadDialogFragment.OnMapfileDownloadListener,
        MapfilesAdapter.OnMapfilesListListener,
        InstalledMapsAdapter.OnInstalledMapsListener,
        InstalledMapsFragment.OnInstalledMapsFragmentListener,
        ZipMapsAdapter.OnZipMapsListener,
        ZipMapsFragment.OnZipMapsFragmentListener,

        /* CONFIRM ACTION CALLBACKS */
        ConfirmClearCacheDialogFragment.ConfirmClearCacheListener,
        ConfirmClearSwapCacheDialogFragment.ConfirmClearSwapListener,
        ConfirmActionDialogFragment.ConfirmActionListener {
    /**
     * Tags under which fragments and dialogs are added. Handlers find the live map with
     * findFragmentByTag(MAP_FRAGMENT_TAG), so a map fragment added under any other tag would be
     * invisible to every map refresh, snap and marker call below.
     */
    public static final String MAP_CUSTOM_FRAGMENT_TAG = "fragment_map_custom_tag";
    public static final String TILE_MAP_FRAGMENT_TAG = "fragment_tile_map_tag";
    public static final String GRID_FRAGMENT_TAG = "fragment_grid_tag";
    public static final String MAP_FRAGMENT_TAG = "fragment_map_tag";
    public static final String MARKER_DIALOG_TAG = "fragment_marker_dialog";
    public static final String SHIP_DIALOG_TAG = "fragment_ship_dialog";
    public static final String TRACK_RECORDED_DIALOG_TAG = "fragment_track_recorded_dialog";
    public static final String TRACK_RECORDING_DELETE_DIALOG_TAG = "fragment_track_recording_delete_dialog";
    public static final String CONFIRM_CLEAR_SWAP_DIALOG_TAG = "fragment_confirm_clear_swap_dialog";

    /**
     * Key of the boolean stored in the DAYNIGHT_SETTING preferences file; onInvertClick writes it
     * and isInvertEnabled reads it, defaulting to false.
     */
    public static final String INVERT = "invert";
    /**
     * Key of a name stored in the ITRIP_VALID_PREFS file; it is read only when the app_name_key
     * resource equals "itrip", to extend the toolbar title.
     */
    private static final String ITRIP_NAME = "nombre";
    private static final String ITRIP_VALID_PREFS = "iTripValidPrefs";

    /**
     * Keys for onSaveInstanceState and onCreate. The three window arrays are written as parallel
     * arrays: index i of each describes the same popup window.
     */
    private static final String BUNDLE_MMSI_WINDOWS = "mmsiWindows";
    private static final String BUNDLE_XPOS_WINDOWS = "xposWindows";
    private static final String BUNDLE_YPOS_WINDOWS = "yposWindows";
    private static final String BUNDLE_CURRENT_GPS_MODE = "currentGpsMode";
    private static final String BUNDLE_NORTH_FIXED = "northFixed";
    private static final String BUNDLE_SCREEN_OFFSET = "screenOffset";
    private static final String BUNDLE_XTKBAR_VISIBLE = "xtkBarVisible";
    private static final String BUNDLE_TRUEMOTION_ENABLED = "trueMotionEnabled";
    private static final String BUNDLE_RINGS_ENABLED = "ringsEnabled";
    private static final String BUNDLE_PICTURE_PATH = "picturePath";
    private static final String BUNDLE_IMAGENAME = "imageName";
    private static final String BUNDLE_POIID = "poiId";
    private static final String BUNDLE_LAST_STAMP = "lastStamp";


    /**
     * Names of private SharedPreferences files and keys inside them. BASEMAP_TILE_COUNT is a
     * running total that DecompressPackTask increases after each successful unpack.
     */
    public static final String DAYNIGHT_SETTING = "dayNightSetting";
    public static final String BASEMAP_SETTING = "baseMapSetting";
    public static final String BASEMAP_TYPE = "baseMapType";
    public static final String BASEMAP_TILE = "baseMapTile";
    public static final String BASEMAP_TILE_COUNT = "baseMapTileCount";

    private static final String NAVIGATION_DIALOG_TAG = "fragment_navigation_dialog";
    private static final String NAVIGATION_POINT_DIALOG_TAG = "fragment_navigation_point_dialog";
    private static final String IMPORT_KML_DIALOG_TAG = "fragment_import_kml_dialog";

    /**
     * Actions broadcast with no extras: BROADCAST_ADDED_TILES after DecompressPackTask succeeds
     * and BROADCAST_CLEARED_TILES after ClearTilesFolderTask wipes the tile folder.
     */
    public static final String BROADCAST_ADDED_TILES = "added_tiles";
    public static final String BROADCAST_CLEARED_TILES = "cleared_tiles";

    public static final String BASE_MAP_FRAGMENT_TAG = "fragment_base_map_tag";
    public static final String BASE_LAYERS_FRAGMENT_TAG = "fragment_base_layers_tag";
    public static final String INSTALLED_MAP_FRAGMENT_TAG = "fragment_installed_map_tag";
    public static final String MAP_LIBRARY_FRAGMENT_TAG = "fragment_map_library_tag";
    public static final String WAYPOINT_LIST_FRAGMENT_TAG = "fragment_waypoint_list_tag";
    public static final String TRACK_LIST_FRAGMENT_TAG = "fragment_track_list_tag";
    public static final String ROUTE_LIST_FRAGMENT_TAG = "fragment_route_list_tag";
    public static final String ROUTING_FRAGMENT_TAG = "fragment_routing_tag";
    public static final String ZIPS_MAP_FRAGMENT_TAG = "fragment_zips_map_tag";

    public static final String INFO_DIALOG_TAG = "fragment_info_dialog";
    public static final String CONFIRM_CLEAR_CACHE_DIALOG_TAG = "fragment_confirm_clear_cache_dialog";
    public static final String CONFIRM_ACTION_DIALOG_TAG = "fragment_confirm_action_dialog";
    public static final String NAVPOINT_DIALOG_TAG = "fragment_navpoint_dialog";
    /**
     * BRIGHTNESS_VALUE holds the window brightness as a fraction in the BRIGHTNESS_SETTING file;
     * the brightness seek bar stores its progress divided by 100 under this key.
     */
    public static final String BRIGHTNESS_VALUE = "brightnessValue";
    public static final String BRIGHTNESS_SETTING = "brightnessSetting";


    private PreferencesFacade dayNightPrefs;
    private PreferencesFacade baseMapPrefs;
    private PreferencesFacade brightnessPrefs;
    private SharedPreferences preferences;

    /**
     * Set by the first back press on the map and cleared by a runnable posted 2000 ms later; a
     * second press while it is true exits the app.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private String selectedKml = null;

    private CharSequence mTitle;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
     * the copy or import task for the returned URI.
     */
    private static final int SELECT_MAP_FILE = 0;
    private static final int REQUEST_TAKE_CODE = 1;
    private static final int SELECT_GPX_FILE = 3;
    private static final int SELECT_KML_FILE = 7;
    private static final int SELECT_MAP_PACK = 8;
    private static final int PICK_PDF_FILE = 13;

    private static final int REQUEST_CONNECT_DEVICE_SECURE = 10;
    private static final int REQUEST_ENABLE_BT = 12;

    /**
     * Photos are saved as PHOTOPREFIX + stamp + ".jpg", while the name handed to the marker dialog
     * and stored in rows leaves out the ".jpg" suffix.
     */
    private static final String PHOTOPREFIX = "photo_";

    private static final FileFilter FILE_FILTER_EXTENSION_MAP = new FilterByFileExtension(".map");
    private static final FileFilter FILE_FILTER_EXTENSION_ZIP = new FilterByFileExtension(".zip");
    private static final FileFilter FILE_FILTER_EXTENSION_GPX = new FilterByFileExtension(".gpx");
    private static final FileFilter FILE_FILTER_EXTENSION_KML_KMZ = new FilterByFileExtensions(new String[]{".kml", ".kmz"});

    private DataViewModel dataViewModel;

    private Menu mainMenu;

    /**
     * mBound turns true in onServiceConnected and false on disconnect or unbind; mService holds a
     * value only once the connection has been made.
     */
    private boolean mBound = false;
    private LocationService mService;

    /*
     * Location objects
     */

    private int btType = 0;
    /**
     * Saved and restored through the instance-state bundle; the only mode the menu handler sets is
     * GPS_MODE_GPSINT.
     */
    private int currentGpsMode = LocationService.GPS_MODE_GPSINT;

    /*
     * UI Objects
     */

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private RightDrawerFragment mRightDrawerFragment;
    private FrameLayout container;
    private ProgressBar loadingBar;


    private BluetoothAdapter mBtAdapter;
    /**
     * Popups keyed by the int that onSaveInstanceState writes under BUNDLE_MMSI_WINDOWS. Each
     * popup's content view must carry an int[] tag whose first two items are the x and y saved for
     * it.
     */
    private HashMap<Integer, PopupWindow> shipWindows = new HashMap<Integer, PopupWindow>();

    private Dialog brightnessDialog;

    /**
     * Toggles for the right drawer buttons, flipped by the matching on...Click handlers and read
     * by the map through the public getters. They are not written to preferences, so only the
     * instance-state bundle keeps them across recreation.
     */
    public boolean northFixed = false;
    public boolean screenOffset = false;
    public boolean xtkBarVisible = false;
    public boolean trueMotionEnabled = false;
    public boolean ringsEnabled = false;

    /**
     * Kept across recreation because the activity may be rebuilt while the camera app is in front;
     * handleCameraPhoto needs lastStamp once the result comes back.
     */
    private String picturePath;
    private String lastStamp;
    /**
     * Set to true by CopyMapTask from its background thread after a map file has been copied.
     */
    public boolean loadedMap = false;

    private AudioManager audioManager;
    /**
     * volume is computed once in onCreate as the music stream's current level over its maximum,
     * e.g. level 6 of 15 gives 0.4, and it is used for both channels when the alarm plays.
     */
    float actVolume, maxVolume, volume;
    private SoundPool soundPool;
    private int soundID;
    /**
     * Set by the SoundPool load-complete listener; goalReceiver plays the alarm only after it
     * turns true, because play on a sample that has not finished loading produces no sound.
     */
    boolean soundLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen-on flag keeps the display awake for as long as this window is visible.
        setContentView(R.layout.activity_itrip);
        // keep screen on while app runs

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ITripApplication application = (ITripApplication) getApplication();
        // Passing the application as the ViewModelStoreOwner scopes DataViewModel to the
        // application rather than to this activity, so it outlives recreation of the activity.
        dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
        // Runs for each downloaded-file value. A .zip that exists under Documents/Temp is handed
        // to UnzipWorker through WorkManager, which unpacks it into Documents/TileStore outside
        // this activity's lifecycle.
        dataViewModel.getDownloadedData().observe(this, filePath -> {
            if(filePath != null) {
                // getExtension returns the text after the last dot without the dot, and equals is
                // case-sensitive, so "pack.zip" matches while "pack.ZIP" is skipped.
                String extension = FilenameUtils.getExtension(filePath);
                if(extension.equals("zip")) {
                    // filePath is used as a name relative to the Temp folder, not as an absolute
                    // path.
                    File source = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Temp", filePath);
                    if(source.exists()) {
                        Data input = new Data.Builder()
                                .putString("zipFilePath", source.getAbsolutePath())
                                .putString("destDirectory", getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/TileStore")
                                .build();
                        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(UnzipWorker.class)
                                .setInputData(input)
                                .build();
                        WorkManager.getInstance(this).enqueue(oneTimeWorkRequest);
                    }
                }
                // Resetting to null stops the same file from being handled again when the observer
                // receives the held value after a new registration; the null that this delivers is
                // ignored by the check above.
                dataViewModel.setDownloadedData(null);
            }
        });
        //Setup Audio playback

        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        actVolume = (float) audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = (float) audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = actVolume / maxVolume;

        //Use volume button function
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A pool of up to ten streams on the music stream, matching the stream that
        // setVolumeControlStream binds to the volume keys.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                soundLoaded = true;
            }
        });

        // load returns a sample id at once and decodes in the background; soundLoaded marks when
        // it can actually be played.
        soundID = soundPool.load(this, R.raw.marine_alarm, 1);

        // Three separate preference files back the day/night, base map and brightness settings,
        // each wrapped as a PreferencesFacade whose puts take effect once save is called.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.dayNightPrefs = new AndroidPreferences(getSharedPreferences(DAYNIGHT_SETTING, MODE_PRIVATE));
        this.baseMapPrefs = new AndroidPreferences(getSharedPreferences(BASEMAP_SETTING, MODE_PRIVATE));
        this.brightnessPrefs = new AndroidPreferences(getSharedPreferences(BRIGHTNESS_SETTING, MODE_PRIVATE));

        // The brightness value is reset to 0.4 on every creation, so a level chosen earlier with
        // the brightness dialog does not survive a relaunch.
        resetBrightness();

        container = findViewById(R.id.container);
        loadingBar = findViewById(R.id.loadingBar);

        /* UI Setup */
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mRightDrawerFragment = (RightDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.right_drawer);

        /* Toolbar setup */
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is built from two TextViews, each styled with its own font span
        // instead of the action bar title, which is turned off below.
        TextView sufTV = toolbar.findViewById(R.id.sufTextView);
        TextView posTV = toolbar.findViewById(R.id.posTextView);


            SpannableString sufCS = new SpannableString(getResources().getString(R.string.app_name_suf));
            sufCS.setSpan(new CustomTypefaceSpan("SourceSansProBold", Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.bold.ttf")), 0, sufCS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString posCS = new SpannableString(getResources().getString(R.string.app_name_pos));
            // With app_name_key "itrip" a non-empty stored name is appended after " - "; e.g. a
            // stored "Field 3" turns the suffix into "<app_name_pos> - Field 3", while an empty
            // name leaves it unchanged.
            if (getResources().getString(R.string.app_name_key).equals("itrip")) {
                AndroidPreferences itripPrefs = new AndroidPreferences(getSharedPreferences(ITRIP_VALID_PREFS, 0));
                String itripName = itripPrefs.getString(ITRIP_NAME, "");
                posCS = new SpannableString(getResources().getString(R.string.app_name_pos) + (!itripName.equals("") ? " - " + itripName : ""));
            }
            // With app_name_key "aispilot" the second part becomes "Map " plus the package version
            // name; if the lookup throws, the default text built above stays.
            if (getResources().getString(R.string.app_name_key).equals("aispilot")) {
                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    posCS = new SpannableString("Map " + (pinfo != null ? pinfo.versionName : ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            posCS.setSpan(new CustomTypefaceSpan("SourceSansProRegular", Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf")), 0, posCS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sufTV.setText(sufCS);
        posTV.setText(posCS);

        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(false);

        mTitle = getTitle();

        // Both drawer fragments must be declared in activity_itrip, since they are found by id
        // above and set up against the same DrawerLayout here.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        mRightDrawerFragment.setUp(R.id.right_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));


        /* Bluetooth setup*/

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        /* Activity setup */
        mRightDrawerFragment.switchInvertButton(this.isInvertEnabled());

        // Each saved toggle that was true is restored by switching its button and then calling its
        // click handler. The handlers flip their flag, and the flags start false on a new
        // instance, so one call leaves each restored flag true.
        if (savedInstanceState != null) {

            MarkerDialogFragment markerDialog = (MarkerDialogFragment) getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
            // A pending photo name is given back to the marker dialog only for a new marker,
            // marked by poi id 0; an existing marker's dialog keeps its own image.
            if (markerDialog != null && savedInstanceState.containsKey(BUNDLE_IMAGENAME) && savedInstanceState.containsKey(BUNDLE_POIID)) {
                String imageName = savedInstanceState.getString(BUNDLE_IMAGENAME);
                Integer poiId = savedInstanceState.getInt(BUNDLE_POIID);
                if (imageName != null && poiId == 0) {
                    markerDialog.setImageName(imageName);
                }
            }

            this.picturePath = savedInstanceState.getString(BUNDLE_PICTURE_PATH);
            this.lastStamp = savedInstanceState.getString(BUNDLE_LAST_STAMP);

            // onSaveInstanceState always writes this key, so the getInt default of 0 is not
            // reached on restore.
            currentGpsMode = savedInstanceState.getInt(BUNDLE_CURRENT_GPS_MODE);
            if (savedInstanceState.getBoolean(BUNDLE_NORTH_FIXED)) {
                mRightDrawerFragment.switchNorthFixedButton(true);
                onNorthFixedClick();
            }
            if (savedInstanceState.getBoolean(BUNDLE_SCREEN_OFFSET)) {
                mRightDrawerFragment.switchScreenOffsetButton(true);
                onScreenOffsetClick();
            }
            if (savedInstanceState.getBoolean(BUNDLE_XTKBAR_VISIBLE)) {
                mRightDrawerFragment.switchXtkBarButton(true);
                onXtkBarClick();
            }
            if (savedInstanceState.getBoolean(BUNDLE_TRUEMOTION_ENABLED)) {
                mRightDrawerFragment.switchTrueMotionButton(true);
                onTrueMotionClick();
            }
            if (savedInstanceState.getBoolean(BUNDLE_RINGS_ENABLED)) {
                mRightDrawerFragment.switchRingsButton(true);
                onRingsClick();
            }
        }

        /* Bind Location service */

        bindLocationService();
   }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing the drawer toggle after onPostCreate makes its icon match the drawer's restored
        // open or closed state.
        mNavigationDrawerFragment.getDrawerToggle().syncState();
    }

    public void openRightDrawer() {
        if (mRightDrawerFragment != null) {
            mRightDrawerFragment.openDrawer();
        }
    }

    public void closeRightDrawer() {
        if (mRightDrawerFragment != null) {
            mRightDrawerFragment.closeDrawer();
        }
    }

    /**
     * Writes 0.4 then reads it back, so the window brightness becomes 0.4 of full; the value read
     * is the one just written.
     */
    private void resetBrightness() {
        brightnessPrefs.putFloat(BRIGHTNESS_VALUE, 0.4f);
        brightnessPrefs.save();
        float currentBrightness = brightnessPrefs.getFloat(BRIGHTNESS_VALUE, 0.4f);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = currentBrightness;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so download completions that arrive
        // while the activity is paused are not handled by this receiver.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The system's download provider, another app, sends the completion broadcast.
        registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }

    private void bindLocationService() {

        // Guarded by mBound so repeated calls do not register the receivers twice. startService
        // plus bindService keeps the service running after unbinding, until stopService is called
        // on exit in onBackPressed.
        if (!mBound) {
            Intent intent = new Intent(this, LocationService.class);
            registerReceiver(locationReceiver, new IntentFilter(LocationService.BROADCAST_LOCATION_UPDATE), RECEIVER_NOT_EXPORTED);
            registerReceiver(goalReceiver, new IntentFilter(LocationService.BROADCAST_GOAL_UPDATE), RECEIVER_NOT_EXPORTED);
            startService(intent);
            bindService(intent, mConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Registered for the service's location broadcast in bindLocationService and unregistered in
     * onDestroy; it reads the service only while bound.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            System.out.println("LOCATION ACTIVITY RECEIVED");

            if (mBound) {
                try {

                    Location mLocation;

                    if (mService.getLocation() != null) {
                        mLocation = mService.getLocation();
                        LatLong latLong = new LatLong(mLocation.getLatitude(), mLocation.getLongitude());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles the service's goal broadcast. The ROUTEINDEX extra, defaulting to 0, picks an entry
     * of the service's routing list; the map, if visible, shows a bubble on it and the alarm
     * plays. An index outside the list throws and is only printed.
     */
    private final BroadcastReceiver goalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mBound) {
                try {

                    RoutingPoint routePoint = mService.getRoutingList().get(intent.getIntExtra(LocationService.ROUTEINDEX, 0));

                    MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                    if (mapFrag != null && mapFrag.isVisible()) {
                        mapFrag.showBubbleOnRoutePoint(routePoint);
                    }

                    if (soundLoaded) {
                        soundPool.play(soundID, volume, volume, 1, 0, 1f);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

        /**
         * The cast to LocationService.LocalBinder requires the service to run in this process; the
         * activity then calls it directly instead of through IPC.
         */
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {

                // We've bound to LocalService, cast the IBinder and get LocalService instance

                LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mBound = false;
            }
        };

    /**
     * Saves the toggles, the GPS mode, the photo state, the marker dialog's poi id and image name,
     * and one entry per ship popup, all read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state

        outState.putInt(BUNDLE_CURRENT_GPS_MODE, currentGpsMode);
        outState.putBoolean(BUNDLE_NORTH_FIXED, isNorthFixed());
        outState.putBoolean(BUNDLE_SCREEN_OFFSET, isScreenOffset());
        outState.putBoolean(BUNDLE_XTKBAR_VISIBLE, isXtkBarVisible());
        outState.putBoolean(BUNDLE_TRUEMOTION_ENABLED, isTrueMotionEnabled());
        outState.putBoolean(BUNDLE_RINGS_ENABLED, isRingsEnabled());


        outState.putString(BUNDLE_PICTURE_PATH, this.picturePath);
        outState.putString(BUNDLE_LAST_STAMP, this.lastStamp);
        MarkerDialogFragment markerDialog = (MarkerDialogFragment) getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
        if (markerDialog != null) {
            outState.putInt(BUNDLE_POIID, markerDialog.getPoiId());
            outState.putString(BUNDLE_IMAGENAME, markerDialog.getImageName());
        }

        // For each popup the key and the x and y from its content view's int[] tag go into three
        // arrays at the same index; e.g. two popups give arrays of length 2 in map iteration
        // order.
        if (this.shipWindows != null && this.shipWindows.size() > 0) {
            int mmsis[] = new int[this.shipWindows.size()];
            int xpos[] = new int[this.shipWindows.size()];
            int ypos[] = new int[this.shipWindows.size()];
            int i = 0;
            for (Map.Entry<Integer, PopupWindow> shipWindow : this.shipWindows.entrySet()) {
                mmsis[i] = shipWindow.getKey();
                int[] windata = (int[]) shipWindow.getValue().getContentView().getTag();
                xpos[i] = windata[0];
                ypos[i] = windata[1];
                i++;
            }
            outState.putIntArray(BUNDLE_MMSI_WINDOWS, mmsis);
            outState.putIntArray(BUNDLE_XPOS_WINDOWS, xpos);
            outState.putIntArray(BUNDLE_YPOS_WINDOWS, ypos);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receivers registered in bindLocationService and unbinds; the service
        // keeps running because it was also started with startService.
        super.onDestroy();
         unregisterReceiver(locationReceiver);
        unregisterReceiver(goalReceiver);
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back anywhere other than the visible map returns to the map; on the map, two presses
        // within 2000 ms stop the location service and end the process.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        // executePendingTransactions runs the map transaction at once, so a quick second press
        // already finds the map visible.
        if (mapFrag == null || !mapFrag.isVisible()) {
            mNavigationDrawerFragment.selectItem(0);
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // The service is stopped before the process is killed so it does not go on recording
            // or routing once the app is gone.
            if (doubleBackToExitPressedOnce) {
                if (mapFrag != null && mapFrag.isVisible()) {
                    mapFrag.onPause();
                }
                this.stopService(new Intent(this, LocationService.class));
                super.onBackPressed();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.msg_press_back_again), Toast.LENGTH_SHORT).show();

            // A Handler created on the main thread posts the reset there, so it never races with
            // the back handler reading the flag.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Left drawer positions: 0 map, 1 base maps, 3 routing list; any other position gets a
        // PlaceholderFragment numbered position + 1, e.g. position 2 shows section 3.
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (position) {
            case 0:
                fragmentManager.beginTransaction().replace(R.id.container, MapFragment.newInstance(), MAP_FRAGMENT_TAG).commit();
                break;
            case 1:
                fragmentManager.beginTransaction().replace(R.id.container, BaseMapFragment.newInstance(), BASE_MAP_FRAGMENT_TAG).commit();
                break;
            case 3:
                fragmentManager.beginTransaction().replace(R.id.container, RoutingListFragment.newInstance(), ROUTING_FRAGMENT_TAG).commit();
                break;
            default:
                fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position + 1)).commit();
                break;
        }

        // Clearing the right drawer's checks leaves only one drawer showing a selected item.
        if(mRightDrawerFragment != null) {
            mRightDrawerFragment.uncheckAll();
        }
    }

    @Override
    public void onRightDrawerItemSelected(int position) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Right drawer positions: 0 tracks, 1 waypoints, 2 routes; other positions get a
        // placeholder numbered position + 1.
        switch (position) {
            case 0:
                fragmentManager.beginTransaction().replace(R.id.container, TrackListFragment.newInstance(), TRACK_LIST_FRAGMENT_TAG).commit();
                break;
            case 1:
                fragmentManager.beginTransaction().replace(R.id.container, WayPointListFragment.newInstance(), WAYPOINT_LIST_FRAGMENT_TAG).commit();
                break;
            case 2:
                fragmentManager.beginTransaction().replace(R.id.container, RouteListFragment.newInstance(), ROUTE_LIST_FRAGMENT_TAG).commit();
                break;
            default:
                fragmentManager.beginTransaction().replace(R.id.container, PlaceholderFragment.newInstance(position + 1)).commit();
                break;
        }

        mNavigationDrawerFragment.uncheckAll();
    }

    /**
     * Called by PlaceholderFragment.onAttach with its section number; numbers 1 to 5 pick a title
     * string and any other number keeps the current mTitle.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_map);
                break;
            case 2:
                mTitle = getString(R.string.title_boxes);
                break;
            case 3:
                mTitle = getString(R.string.title_ais);
                break;
            case 4:
                mTitle = getString(R.string.title_layers);
                break;
            case 5:
                mTitle = getString(R.string.title_routing);
                break;
        }
    }

    /**
     * Shows mTitle in the action bar, even though onCreate turned the title display off in favour
     * of the custom toolbar text.
     */
    public void restoreActionBar() {

        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu reference is kept for the update...Menu methods, which dereference mainMenu;
        // they must therefore run only after this has been called.
        this.mainMenu = menu;
        getMenuInflater().inflate(R.menu.itrip, menu);

        return true;
    }

    /**
     * Re-run each time the menu is prepared, so the GPS, recording and navigation items reflect
     * the service's state when the menu is next shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        this.mainMenu = menu;
        updateGpsModeMenu();
        updateRecMenu();
        updateNavMenu();

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if (id == R.id.action_settings) {
            Intent myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(myIntent);
            return true;
        }

        // Menu actions that need the service do nothing while unbound but still return true, so
        // the event counts as handled.
        if (id == R.id.action_gps_mode_gpsint) {
            if (mBound) {
                mService.startGpsModeGpsInt();
                currentGpsMode = LocationService.GPS_MODE_GPSINT;
                updateGpsModeMenu();
            }
            return true;
        }

        if(id == R.id.action_rec_track) {
            if(mBound) {
                // Toggles recording: starting adds the tracking layer to a visible map and shows
                // the active icon; stopping removes the layer and opens the recorded-track dialog.
                if(!mService.isTracking()) {
                    mService.startTracking();
                    MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                    if (mapFrag != null && mapFrag.isVisible()) {
                        mapFrag.addTrackingLayer();
                    }
                    mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec_active));
                    Toast.makeText(this, getResources().getString(R.string.msg_start_track), Toast.LENGTH_SHORT).show();
                } else {
                    // The track id is taken before stopTracking, and the recorded-track dialog
                    // receives that id.
                    Integer trackId = mService.getTrackId();
                    mService.stopTracking();
                    mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec));
                    MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                    if (mapFrag != null && mapFrag.isVisible()) {
                        mapFrag.removeTrackingLayer();
                    }
                    TrackRecordedDialogFragment.newInstance(trackId).show(getSupportFragmentManager(), TRACK_RECORDED_DIALOG_TAG);
                }
            }
            return true;
        }

        if(id == R.id.action_gpx) {
          startGpxFilePicker();
          return true;
        }

        if(id == R.id.action_map_file) {
            startMapFilePicker();
            return true;
        }

        if(id == R.id.action_package_file) {
            startMapPackagePicker();
            return true;
        }

        if(id == R.id.action_nav_stop) {
            stopNavigation();
            return true;
        }

        if(id == R.id.action_nav_routes) {
            mRightDrawerFragment.selectItem(2);
            return true;
        }

        if(id == R.id.action_nav_routing) {
            mNavigationDrawerFragment.selectItem(3);
            return true;
        }

        if(id == R.id.action_kml_points || id == R.id.action_kml_tracks) {
           startKMLFilePicker();
           return true;
        }

        return super.onContextItemSelected(item);
     }

    public void onRouteListButtonClick() {
        mRightDrawerFragment.selectItem(2);
    }

    /**
     * Sets the GPS mode item's title to the GPSINT abbreviation whatever currentGpsMode holds.
     */
    private void updateGpsModeMenu() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainMenu.findItem(R.id.action_gps_mode).setTitle(getResources().getString(R.string.gps_mode_gpsint_abr));
            }
        });



    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
     * Unbound, the idle recording icon is shown.
     */
    private void updateRecMenu() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if(mBound) {
            if(!mService.isTracking()) {
                mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec));
            } else {
                mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec_active));
                }
            } else {
            mainMenu.findItem(R.id.action_rec_track).setIcon(getResources().getDrawable(R.drawable.menu_rec));
        }
            }
        });

    }

    /**
     * Unbound or not routing: plain nav icon and the stop item hidden; while routing: activated
     * icon and the stop item shown.
     */
    private void updateNavMenu() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if(mBound) {
            if(!mService.isRouting()) {
                mainMenu.findItem(R.id.action_nav).setIcon(getResources().getDrawable(R.drawable.nav_icon));
                mainMenu.findItem(R.id.action_nav_stop).setVisible(false);
            } else {
                mainMenu.findItem(R.id.action_nav).setIcon(getResources().getDrawable(R.drawable.nav_icon_activated));
                mainMenu.findItem(R.id.action_nav_stop).setVisible(true);
            }
            } else {
            mainMenu.findItem(R.id.action_nav).setIcon(getResources().getDrawable(R.drawable.nav_icon));
            mainMenu.findItem(R.id.action_nav_stop).setVisible(false);
        }
            }
        });

    }

    public void setLoadedMap(boolean loadedMap) {
        this.loadedMap = loadedMap;
    }

    public boolean isLoadedMap() {
        return this.loadedMap;
    }

    /**
     * For a content URI it reads the DATA column of the first row; for a file URI it returns the
     * path. Any exception, an empty cursor or another scheme yields null.
     */
    public String getPathFromUri(Context context, Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Each import case requires RESULT_OK and a non-null intent; the URI then goes to a
        // background task that copies the document before anything reads it.
        switch (requestCode) {
            case SELECT_MAP_PACK:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;
                    if (returnedIntent != null) {
                        uri = returnedIntent.getData();
                        CopyZipTask docopy = new CopyZipTask();
                        docopy.execute(uri);
                    }
                }
                break;
            case SELECT_MAP_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;
                    if (returnedIntent != null) {
                        uri = returnedIntent.getData();
                        CopyMapTask docopy = new CopyMapTask();
                        docopy.execute(uri);
                    }
                }
                break;
            case REQUEST_TAKE_CODE: {
                if (resultCode == RESULT_OK) {
                    handleCameraPhoto();
                }
                break;
            }
            case SELECT_GPX_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;
                    if (returnedIntent != null) {
                        uri = returnedIntent.getData();
                        new GpxLoader(false, false, true).execute(uri);
                    }
                }
                break;
            case SELECT_KML_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;
                    if (returnedIntent != null) {
                        uri = returnedIntent.getData();
                        new CopyKmlTask().execute(uri);
                    }
                }
                break;
        }
    }

    /** The map view fills the screen: the ratio that MapFragment sizes its tile caches with. */
    public float getScreenRatio() {
        return 1f;
    }

    @Override
    public void onConfirmClearCache() {
        // Runs when the clear-cache dialog is confirmed; the task wipes and recreates the
        // TileStore folder behind a progress dialog.
        new ClearTilesFolderTask().execute();
    }

    @Override
    public void onConfirmAction(int actionId) {
        // actionId is the menu id the confirm dialog was created with. Deleting all tracks or
        // routes also deletes every row in the matching point table, since points are stored apart
        // from their parent rows.
        if (actionId == R.id.action_waypoint_remove_all) {
            this.getContentResolver().delete(IbcProvider.WAYPOINT_URI, null, null);
        } else  if (actionId == R.id.action_track_remove_all) {
            this.getContentResolver().delete(IbcProvider.TRACK_URI, null, null);
            this.getContentResolver().delete(IbcProvider.TRACKPOINT_URI, null, null);
        } else  if (actionId == R.id.action_route_remove_all) {
            this.getContentResolver().delete(IbcProvider.ROUTE_URI, null, null);
            this.getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, null, null);
        }
    }

    private boolean copyFile(File src, File dst) throws IOException {

        if (!src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            try {
                System.out.println("MAPFILE VAMOS A COPIAR..." + src.exists() + " | " + dst.exists());
                FileUtils.copyFile(src, dst);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Picks the import dialog's default options from the visible list: track list visible gives
     * points false and lines true; waypoint list visible (track list not) gives points true and
     * lines false; neither visible gives both true.
     */
    private void showImportKmlDialog(String filename) {

        boolean points = false;
        boolean lines = true;

        WayPointListFragment pointList = (WayPointListFragment) getSupportFragmentManager().findFragmentByTag(WAYPOINT_LIST_FRAGMENT_TAG);
        boolean pointListHidden = pointList == null || !pointList.isVisible();

        TrackListFragment trackList = (TrackListFragment) getSupportFragmentManager().findFragmentByTag(TRACK_LIST_FRAGMENT_TAG);
        if(trackList == null || !trackList.isVisible()) {
            points = true;
            lines = pointListHidden;
        }

       ImportKmlDialogFragment.newInstance(filename, points, lines).show(getSupportFragmentManager(), IMPORT_KML_DIALOG_TAG);
    }

    /**
     * False while unbound as well as while the service is not recording.
     */
    public boolean isTracking() {
       if(this.mBound && this.mService.isTracking()) {
           return true;
       }

       return false;
    }

    /**
     * Returns the live map, so changes made by the caller affect what onSaveInstanceState writes.
     */
    public HashMap<Integer, PopupWindow> getShipWindows() {
        return this.shipWindows;
    }

    /* Track Menu Actions */

    @Override
    public void onTrackShare(Integer trackId) {
        new ShareTrackTask().execute(trackId);
    }

    @Override
    public void onTrackShow(Integer trackId) {
        // Make sure that its showing

        ContentValues values = new ContentValues();
        // The track row is marked showing = 1 before the map is involved, so the map finds it
        // among the tracks it draws.
        values.put("showing", 1);
        getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString()), values, null, null);

        // Trigger Show action on Map Fragment

        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        // If no map fragment exists yet, the map is opened through the drawer; when it already
        // exists it is asked to show the track.
        if (mapFrag == null) {
            mNavigationDrawerFragment.selectItem(0);
            getSupportFragmentManager().executePendingTransactions();
            mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        } else {
            mapFrag.showTrack(trackId);
        }

    }

    @Override
    public void onTrackDialogDismissed() {
        // Restarting the loader makes a visible track list re-query, picking up a name or other
        // change made in the dialog.
        TrackListFragment trackListFrag = (TrackListFragment) getSupportFragmentManager().findFragmentByTag(TRACK_LIST_FRAGMENT_TAG);
        if(trackListFrag != null && trackListFrag.isVisible()) {
            trackListFrag.restartLoader();
        }
    }

    @Override
    public void onTrackListShowClick(Integer trackId, Integer showing) {
        ContentValues values = new ContentValues();
        // showing is stored as given: 0 hides the row on the map and any other value shows it,
        // with a toast naming the new state.
        values.put("showing", showing);
        getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI+"/"+trackId.toString()), values, null, null);
        if(showing == 0) {
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,  getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTrackListSnapClick(Integer trackId, Integer showing) {
        // A hidden track is switched to showing = 1 first, so the map can draw what it snaps to.
        if(showing == 0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI+"/"+trackId.toString()), values, null, null);
        }

        // The code relies on selectItem(0) committing the map transaction;
        // executePendingTransactions runs it now so the lookup below finds the map and snapToTrack
        // is not called on null.
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFragment.snapToTrack(trackId);
    }

    @Override
    public void onTrackListDelete(int trackId) {
        // The track being recorded is not deleted here; a dialog is shown instead, and the rows
        // stay untouched.
        if(this.mBound && mService.isTracking() && mService.getTrackId() == trackId) {
            TrackRecordingDeleteDialogFragment.newInstance().show(getSupportFragmentManager(), TRACK_RECORDING_DELETE_DIALOG_TAG);
        } else {
            getContentResolver().delete(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), null, null);
            // Points are deleted by track_id in a separate call, because deleting the track row
            // through its URI leaves its point rows in place.
            getContentResolver().delete(IbcProvider.TRACKPOINT_URI, "track_id = ?", new String[]{Integer.toString(trackId)});
        }
    }

    @Override
    public void onTracksShare() {
        new ShareTracksTask().execute();
    }

    @Override
    public void onTrackDeleteAll() {
        ConfirmActionDialogFragment.newInstance(R.id.action_track_remove_all, getResources().getString(R.string.msg_confirm_track_delete_all)).show(getSupportFragmentManager(), CONFIRM_ACTION_DIALOG_TAG);
    }

    /* Send Tracks */

    public void shareToGMail(String[] to, String subject, String message, Uri attachment) {

        // Builds a send intent with recipients, subject, text and a stream attachment, then aims
        // it at a matching mail activity when one is installed.
        Intent customIntent = new Intent(Intent.ACTION_SEND);

        customIntent.putExtra(Intent.EXTRA_EMAIL, to);

        customIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        customIntent.putExtra(Intent.EXTRA_STREAM, attachment);

        customIntent.setType("text/plain");

        customIntent.putExtra(Intent.EXTRA_TEXT, message);

        // check that GMail is installed

        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(customIntent, 0);

        ResolveInfo best = null;

        for (final ResolveInfo info : resInfo) {

            // An activity matches when its package ends in ".gm" or its class name contains
            // "gmail"; the loop keeps the last match, not the first.
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                best = info;
            }
        }

        // Without a match the intent stays implicit, and the system resolves it or offers a choice
        // of apps.
        if (best != null) {
            customIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }

        startActivity(customIntent);
    }

    /* WayPoint List Fragment */

    @Override
    public void onWayPointListShowClick(Integer poiId, Integer showing) {
        // Same showing update as for tracks, applied to the waypoint row.
        ContentValues values = new ContentValues();

        values.put("showing", showing);
        getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId.toString()), values, null, null);
        if(showing == 0)  {
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,  getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onWayPointListSnapClick(Integer poiId, Integer showing) {
        // A hidden waypoint is made visible before the switch to the map and the snap to it.
        if(showing == 0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+poiId.toString()), values, null, null);
        }
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFragment.snapToPoi(poiId);
    }

    @Override
    public void onWayPointListNavClick(Integer poiId, Integer showing) {
        // currId is the waypoint being routed to when the service routes to a point, else 0; the
        // dialog gets it alongside the chosen poi id.
        long currId = 0;
        if(this.mBound && mService.getRoutingType() == Routing.TYPE_POINT) {
            currId = mService.getWptId();
        }
        StartNavPointDialogFragment.newInstance((long)poiId, currId).show(getSupportFragmentManager(), NAVIGATION_POINT_DIALOG_TAG);
    }

    /* Routing List Fragment */

    @Override
    public void onRoutingListSnapClick(int position) {
        // Reads the service's routing list without checking mBound; the position comes from the
        // routing list adapter.
        RoutingPoint routePoint = mService.getRoutingList().get(position);
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFragment.snapToRoutePoint(routePoint);
    }

    @Override
    public void onRoutingListFavCheck(int position, boolean favourite) {
        // The favourite flag is set on the service's RoutingPoint object, not in the provider, so
        // it lasts only as long as that routing list.
        if(mBound && mService.isRouting()) {
            RoutingPoint routePoint = mService.getRoutingList().get(position);
            routePoint.setFavourite(favourite);
        }
    }

    /* MARKER DIALOG */

    public void showMarkerDialog(int poiId, LatLong mapCenter) {

        // A previous marker dialog is removed in the same transaction that shows the new one, so
        // two dialogs never share the tag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
        if (prev != null) {
            transaction.remove(prev);
        }

        MarkerDialogFragment markerDialog = MarkerDialogFragment.newInstance();
        int currId = 0;
        if(this.mBound && mService.getRoutingType() == Routing.TYPE_POINT) {
            currId = mService.getWptId();
        }

        Bundle args = new Bundle();
        args.putInt("_id", poiId);
        // hasFix compares the service latitude with its not-available sentinel; this makes the
        // method require a bound service.
        boolean hasFix = mService.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE;
        // Without a map centre the device position is used, if known; with neither, the dialog
        // gets only the poi id and no position arguments.
        if (mapCenter == null && hasFix) {
            mapCenter = new LatLong(mService.getLatitude(), mService.getLongitude());
        }

        if(mapCenter != null) {
            String defaultUnit = preferences.getString("measureUnit", getResources().getString(R.string.pref_measure_unit_default));
            args.putInt("currId", currId);
            args.putDouble("latitude", mapCenter.latitude);
            args.putDouble("longitude", mapCenter.longitude);
            args.putDouble("myLatitude", mService.getLatitude());
            args.putDouble("myLongitude", mService.getLongitude());
            // Without a fix the distance is formatted from Double.MAX_VALUE and the bearing from
            // -1, and FormatUtils turns these into its display strings.
            args.putString("distance", FormatUtils.formatDistance(hasFix ? MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(), mapCenter.latitude, mapCenter.longitude) : Double.MAX_VALUE, defaultUnit));
            args.putString("bearing", FormatUtils.formatBearing(hasFix ? MapUtils.bearingBetween(mService.getLatitude(), mService.getLongitude(), mapCenter.latitude, mapCenter.longitude) : -1));
            args.putString("measureunit", defaultUnit);
        }
        markerDialog.setArguments(args);
        markerDialog.show(transaction, MARKER_DIALOG_TAG);
    }

    @Override
    public void onMarkerDialogDismiss() {
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
            // Dismissing the marker dialog removes the temporary marker the map placed for it.
            mapFrag.removeToolMarker();
        }
    }

    @Override
    public void onMarkerInsert(Uri poiUri) {
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
            mapFrag.showPoiMarker(poiUri);
        }
    }

    @Override
    public void onMarkerDelete(int poiId) {
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
            mapFrag.deletePoiMarker(poiId);
        }
    }

    @Override
    public void onMarkerEdit(int poiId) {
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
            // An edited marker is removed and re-added from its provider row, so the map shows the
            // values just saved.
            mapFrag.deletePoiMarker(poiId);
            mapFrag.showPoiMarker(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId));
        }
    }

    @Override
    public void onWayPointsShare() {
        new SharePoisTask().execute();
    }

    @Override
    public void onWayPointShare(int poiId) {
        new SharePoiTask().execute(poiId);
    }

    @Override
    public void onWayPointDeleteAll() {
        ConfirmActionDialogFragment.newInstance(R.id.action_waypoint_remove_all, getResources().getString(R.string.msg_confirm_waypoint_delete_all)).show(getSupportFragmentManager(), CONFIRM_ACTION_DIALOG_TAG);
    }

    /* File pickers */

    private void startMapFilePicker() {
        // ACTION_OPEN_DOCUMENT returns a content URI that the copy tasks read through the content
        // resolver; CATEGORY_OPENABLE limits the picker to documents that can be opened as
        // streams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Map files have no registered MIME type, so the picker filters on
        // application/octet-stream.
        intent.setType("application/octet-stream");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
        startActivityForResult(intent, SELECT_MAP_FILE);
    }

    public void startMapPackagePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
        startActivityForResult(intent, SELECT_MAP_PACK);
    }

    private void startGpxFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
        startActivityForResult(intent, SELECT_GPX_FILE);
    }

    private void startKMLFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
        startActivityForResult(intent, SELECT_KML_FILE);
    }

    /* Route List Fragment */

    @Override
    public void onRouteListShowClick(Integer routeId, Integer showing) {
        ContentValues values = new ContentValues();
        values.put("showing", showing);
        getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI+"/"+routeId.toString()), values, null, null);
        if(showing == 0) {
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,  getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRouteListShare(int routeId) {
        // Routes are shared by the track task given the route tables; their points are selected by
        // route_id and carry no stamp column.
        new ShareTrackTask(IbcProvider.ROUTE_URI, IbcProvider.ROUTEPOINT_URI, "route", new String[]{"_id", "latitude", "longitude", "route_id"}).execute(routeId);
    }

    @Override
    public void onRouteListSnapClick(Integer routeId, Integer showing) {
        if(showing == 0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI+"/"+routeId.toString()), values, null, null);
        }

        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFragment.snapToRoute(routeId);
    }

    @Override
    public void onRouteListNavClick(Integer routeId, Integer showing) {

        // currId is the route being followed when the service routes along a route, else 0, for
        // the navigation dialog to compare with routeId.
        long currId = 0;
        if(this.mBound && mService.isRouting()) {
            if(mService.getRoutingType() == Routing.TYPE_ROUTE) {
                currId = mService.getRouteId();
            }
        }

        NavigationDialogFragment.newInstance((long)routeId, currId).show(getSupportFragmentManager(), NAVIGATION_DIALOG_TAG);

    }

    @Override
    public void onRouteListClick(int routeId) {

        long currId = 0;
        if(this.mBound && mService.isRouting()) {
            if(mService.getRoutingType() == Routing.TYPE_ROUTE) {
                currId = mService.getRouteId();
            }
        }

        // A tap on the row opens the same navigation dialog as the nav button.
        NavigationDialogFragment.newInstance((long)routeId, currId).show(getSupportFragmentManager(), NAVIGATION_DIALOG_TAG);

    }

    @Override
    public void onRouteListDeleteAll() {
        ConfirmActionDialogFragment.newInstance(R.id.action_route_remove_all, getResources().getString(R.string.msg_confirm_route_delete_all)).show(getSupportFragmentManager(), CONFIRM_ACTION_DIALOG_TAG);
    }

    /* NAVIGATION DIALOG */

    @Override
    public void onNavigationIni(long routeId, Integer showing, int routingMode) {

        // Any navigation in progress is stopped first, so the lists and map markers it refreshed
        // are reset before the new route starts. mService is used without an mBound check.
        if(mService.isRouting()) {
            stopNavigation();
        }

        // The long route id is narrowed to int for the service; the routing type marks it as a
        // route rather than a single point.
        mService.startRouting((int)routeId, Routing.TYPE_ROUTE, routingMode);
        updateNavMenu();

        if(showing == 0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            getContentResolver().update(Uri.parse(IbcProvider.ROUTE_URI+"/"+Long.toString(routeId)), values, null, null);
        }

        // The code relies on selectItem(0) committing the map transaction, which
        // executePendingTransactions then runs; the map is used without a null check to turn on
        // snap-to-location and the focus marker.
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        mapFrag.enableSnapToLocation(true);
        mapFrag.showFocusMarker();

        Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavigationEnd() {
        stopNavigation();
    }

    /**
     * Does nothing unless bound and routing. Otherwise it stops the service's routing, resets the
     * nav menu, refreshes each visible route, waypoint or routing list, and clears the map's focus
     * marker and routing line.
     */
    private void stopNavigation() {
        if(this.mBound && mService.isRouting()) {
            mService.stopRouting();
            updateNavMenu();
            RouteListFragment routeListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentByTag(ROUTE_LIST_FRAGMENT_TAG);
            if (routeListFragment != null && routeListFragment.isVisible()) {
                routeListFragment.refreshList();
            }
            WayPointListFragment wptListFragment = (WayPointListFragment) getSupportFragmentManager().findFragmentByTag(WAYPOINT_LIST_FRAGMENT_TAG);
            if (wptListFragment != null && wptListFragment.isVisible()) {
                wptListFragment.restartLoader();
            }
            MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (mapFrag != null && mapFrag.isVisible()) {
                mapFrag.hideFocusMarker();
                mapFrag.hideRoutingLine();
            }
            RoutingListFragment routingListFragment = (RoutingListFragment) getSupportFragmentManager().findFragmentByTag(ROUTING_FRAGMENT_TAG);
            if (routingListFragment != null && routingListFragment.isVisible()) {
                routingListFragment.refreshList();
            }

        }
    }

    @Override
    public void onRouteListDelete(int routeId) {
        getContentResolver().delete(Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId), null, null);
        getContentResolver().delete(IbcProvider.ROUTEPOINT_URI, "route_id = ?", new String[]{Integer.toString(routeId)});
    }

    /*  Right Drawer Fragment **/
    @Override
    public void onNorthFixedClick() {

        // Flips northFixed; when the map is visible it is rebuilt through onMapFragmentRefresh.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);

        if (isNorthFixed()) {
            this.northFixed = false;
        } else {
            this.northFixed = true;
        }
        if (mapFrag != null && mapFrag.isVisible()) {
            if (isNorthFixed()) {
                onMapFragmentRefresh();
            } else {
                onMapFragmentRefresh();
            }
        }

    }

    /**
     * Replaces a visible map with a new instance under the same tag; nothing happens when the map
     * is absent or hidden.
     */
    public void onMapFragmentRefresh() {
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, MapFragment.newInstance(), MAP_FRAGMENT_TAG).commit();
            }
    }

    @Override
    public void onScreenOffsetClick() {
        // Flips screenOffset and, if the map is following the location, snaps again so the new
        // offset takes effect at once.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (isScreenOffset()) {
            this.screenOffset = false;
        } else {
            this.screenOffset = true;
        }
        if (mapFrag != null && mapFrag.isVisible()) {
            if(mapFrag.isSnapToLocationEnabled()) {
                mapFrag.snapToMe();
            }
        }
    }

    /**
     * Flips the flag and asks a visible map to update the bar's visibility from it.
     */
    @Override
    public void onXtkBarClick() {
        if (this.isXtkBarVisible()) {
            this.xtkBarVisible = false;
        } else {
            this.xtkBarVisible = true;
        }
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
            mapFrag.updateXtkBarVisibility();
        }
    }

    @Override
    public void onTrueMotionClick() {
        // Only flips the flag; the map reads it through isTrueMotionEnabled.
        if (this.isTrueMotionEnabled()) {
            this.trueMotionEnabled = false;
        } else {
            this.trueMotionEnabled = true;
        }
    }

    @Override
    public void onRingsClick() {
        // Only flips the flag; the map reads it through isRingsEnabled.
        if (this.isRingsEnabled()) {
            this.ringsEnabled = false;
        } else {
            this.ringsEnabled = true;
        }
    }

    @Override
    public void onInvertClick() {

        // Unlike the other toggles, invert is saved to preferences, then each visible screen is
        // refreshed: the map is replaced by a new instance and the lists restart their loaders or
        // refresh.
        if (this.isInvertEnabled()) {
            this.dayNightPrefs.putBoolean(INVERT, false);
        } else {
            this.dayNightPrefs.putBoolean(INVERT, true);
        }
        this.dayNightPrefs.save();
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, MapFragment.newInstance(), MAP_FRAGMENT_TAG).commit();
        }
        RouteListFragment routeListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentByTag(ROUTE_LIST_FRAGMENT_TAG);
        if (routeListFragment != null && routeListFragment.isVisible()) {
            routeListFragment.restartLoader();
        }

        TrackListFragment trackListFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag(TRACK_LIST_FRAGMENT_TAG);
        if (trackListFragment != null && trackListFragment.isVisible()) {
            trackListFragment.restartLoader();
        }

        WayPointListFragment wptListFragment = (WayPointListFragment) getSupportFragmentManager().findFragmentByTag(WAYPOINT_LIST_FRAGMENT_TAG);
        if (wptListFragment != null && wptListFragment.isVisible()) {
            wptListFragment.restartLoader();
        }

        RoutingListFragment routingListFragment = (RoutingListFragment) getSupportFragmentManager().findFragmentByTag(ROUTING_FRAGMENT_TAG);
        if (routingListFragment != null && routingListFragment.isVisible()) {
            routingListFragment.refreshList();
        }

        BaseMapFragment baseMapFrag = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFrag != null && baseMapFrag.isVisible()) {
            baseMapFrag.refreshDownloadMapList();
            baseMapFrag.refreshInstalledMapList();
            baseMapFrag.refreshZipMapList();
        }
    }

    public boolean isNorthFixed() {
        return northFixed;
    }

    public boolean isScreenOffset() {
        return screenOffset;
    }

    public boolean isXtkBarVisible() {
        return xtkBarVisible;
    }

    public boolean isTrueMotionEnabled() {
        return trueMotionEnabled;
    }

    public boolean isRingsEnabled() {
        return ringsEnabled;
    }

    /**
     * Reads the same file as dayNightPrefs through a fresh wrapper, so it sees the value
     * onInvertClick saved; it also works in onCreate before any flip.
     */
    public boolean isInvertEnabled() {
        AndroidPreferences dayNightPrefs = new AndroidPreferences(getSharedPreferences(DAYNIGHT_SETTING, MODE_PRIVATE));
        return dayNightPrefs.getBoolean(INVERT, false);
    }

    /**
     * Both base map checks read BASEMAP_SETTING through a fresh wrapper, default to false, and see
     * values once saved.
     */
    public boolean isTileBaseMap() {
        AndroidPreferences baseMapPrefs = new AndroidPreferences(getSharedPreferences(BASEMAP_SETTING, MODE_PRIVATE));
        return baseMapPrefs.getBoolean(BASEMAP_TILE, false);
    }

    public boolean isPNGBaseMap() {
        AndroidPreferences baseMapPrefs = new AndroidPreferences(getSharedPreferences(BASEMAP_SETTING, MODE_PRIVATE));
        return baseMapPrefs.getBoolean(BASEMAP_TYPE, false);
    }

    /* NAVPOINT DIALOG */

    @Override
    public void onNavPointDialogDismiss(LatLong currPosition) {

        // Circle layers drawn for the point dialog are dropped whether or not navigation starts; a
        // null position means the dialog was left without a choice.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if(mapFrag != null && mapFrag.isVisible()) {
            mapFrag.dropCircleLayers();
        }

        if (currPosition != null) {
            if (mService.isRouting()) {
                stopNavigation();
            }
            // Point id 0 is used for a target with no waypoint row, as in onMarkerNavStart when it
            // routes to the map centre.
            mService.startRoutingToPoint(0, currPosition);
            updateNavMenu();
            if (mapFrag != null && mapFrag.isVisible()) {
                mapFrag.showFocusMarker();
                mapFrag.showRoutingLine();
            }
            Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
        }
    }

    public void showNavPointDialog(LatLong currPosition) {
        // Requires a bound service because the distance and bearing below come from the service
        // position; while unbound nothing is shown.
        if (this.mBound) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(NAVPOINT_DIALOG_TAG);
            if (prev != null) {
                transaction.remove(prev);
            }

            NavPointDialogFragment navPointDialog = NavPointDialogFragment.newInstance();
            Bundle args = new Bundle();
            if (currPosition != null) {
                String defaultUnit = preferences.getString("measureUnit", getResources().getString(R.string.pref_measure_unit_default));
                args.putDouble("latitude", currPosition.latitude);
                args.putDouble("longitude", currPosition.longitude);
                args.putString("distance", FormatUtils.formatDistance(MapUtils.distanceBetween(mService.getLatitude(), mService.getLongitude(), currPosition.latitude, currPosition.longitude), defaultUnit));
                args.putString("bearing", FormatUtils.formatBearing(MapUtils.bearingBetween(mService.getLatitude(), mService.getLongitude(), currPosition.latitude, currPosition.longitude)));
            }
            navPointDialog.setArguments(args);
            navPointDialog.show(transaction, NAVPOINT_DIALOG_TAG);
        }
    }

    @Override
    public void onNavigationPointIni(long wptId, Integer showing) {

        // mapFrag is looked up before the switch to the map, so the focus marker and routing line
        // are added only if the map was visible beforehand.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if(mapFrag != null && mapFrag.isVisible()) {
            mapFrag.dropCircleLayers();
        }

        if(mService.isRouting()) {
            stopNavigation();
        }

        // The waypoint row is expected to exist; its latitude and longitude become the target and
        // the cursor is closed right after.
        Cursor cursor = this.getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId), new String[]{"_id", "latitude", "longitude"}, null, null, null);
        cursor.moveToFirst();

        mService.startRoutingToPoint((int)wptId, new LatLong(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")), cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
        cursor.close();
        updateNavMenu();

        if(showing == 0) {
            ContentValues values = new ContentValues();
            values.put("showing", 1);
            getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI+"/"+Long.toString(wptId)), values, null, null);
        }

        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        if(mapFrag != null && mapFrag.isVisible()) {
            mapFrag.showFocusMarker();
            mapFrag.showRoutingLine();
        }
        Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavigationPointEnd() {
        stopNavigation();
    }

    @Override
    public void onMarkerNavStart(int wptId) {

        // wptId above 0 routes to a stored waypoint, 0 routes to the current map centre (only if a
        // map fragment exists), and any other value starts no routing, though the menu update, map
        // switch and toast still run.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if(mapFrag != null && mapFrag.isVisible()) {
            mapFrag.dropCircleLayers();
        }

        if (mService.isRouting()) {
            stopNavigation();
        }

        if (wptId > 0) {
            Cursor cursor = this.getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId), new String[]{"_id", "latitude", "longitude"}, null, null, null);
            cursor.moveToFirst();

            mService.startRoutingToPoint(wptId, new LatLong(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")), cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))));
            cursor.close();
        } else if (wptId == 0) {
            if (mapFrag != null) {
                mService.startRoutingToPoint(0, mapFrag.getMapCenter());
            }
        }
        updateNavMenu();
        mNavigationDrawerFragment.selectItem(0);
        getSupportFragmentManager().executePendingTransactions();
        if (mapFrag != null && mapFrag.isVisible()) {
            mapFrag.showFocusMarker();
            mapFrag.showRoutingLine();
        }
        Toast.makeText(this, getResources().getString(R.string.msg_start_nav), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMarkerNavStop() {
        stopNavigation();
    }

    /* Map files list */

    @Override
    public void onMapfilesListShowClick(String fileName, Integer showing) {
        // Visibility of downloadable map files is stored inverted: hiding inserts a MAP_URI row
        // with showing 0 under the file name, and showing deletes every row with that name.
        if (showing == 1) {
            ContentValues values = new ContentValues();
            values.put("name", fileName);
            values.put("showing", 0);
            getContentResolver().insert(IbcProvider.MAP_URI, values);
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        } else {
            getContentResolver().delete(IbcProvider.MAP_URI,"name = ?", new String[] {fileName});
            Toast.makeText(this,  getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
        }
        BaseMapFragment baseMapFrag = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if (baseMapFrag != null && baseMapFrag.isVisible()) {
            baseMapFrag.refreshDownloadMapList();
        }
    }

    /* Import KML Dialog */

    @Override
    public void onImportKmlConfirm(String filePath, boolean[] options) {
        // options[0] selects import of points and options[1] of lines, in the order the import
        // dialog was built with.
        new KmlLoader(options[0], options[1]).execute(filePath);
    }

    @Override
    public void onBrightnessClick() {

        // Closes the right drawer and replaces any open brightness dialog. The new dialog closes
        // by itself 3000 ms after opening or after the last touch start, and each seek bar change
        // is applied to the window and saved.
        this.closeRightDrawer();

        final Handler handler = new Handler();
        if (brightnessDialog != null) {
            brightnessDialog.cancel();
            brightnessDialog = null;
        }

        brightnessDialog = new Dialog(this);

        brightnessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflate the layout

        brightnessDialog.setContentView(R.layout.brightness_dialog);

        SeekBar bar = brightnessDialog.findViewById(R.id.brightnessControl);

        Window window = brightnessDialog.getWindow();
        // FLAG_NOT_FOCUSABLE keeps input focus in the window behind, and clearing FLAG_DIM_BEHIND
        // leaves the map undimmed while the level is adjusted.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        brightnessDialog.show();

        final Runnable dismisser = new Runnable() {

            @Override
            public void run() {
                if (brightnessDialog.isShowing()) {
                    brightnessDialog.dismiss();
                }
            }

        };

        // Removing the pending dismisser on dismiss stops it from acting after the dialog has
        // already closed or been replaced.
        brightnessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(dismisser);
            }
        });

        handler.postDelayed(dismisser, 3000);

        // The stored fraction is scaled to the bar's range: 0.4 becomes progress 40. A progress of
        // 0 is applied as 0.01 and 55 as 0.55.
        bar.setProgress((int) (brightnessPrefs.getFloat(BRIGHTNESS_VALUE, 0.4f) * 100));

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // never go fully dark
                float currentBrightness = (progress < 1 ? 1 : progress) / 100.0f;
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = currentBrightness;
                getWindow().setAttributes(lp);
                brightnessPrefs.putFloat(BRIGHTNESS_VALUE, currentBrightness);
                brightnessPrefs.save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Only the start of a touch restarts the 3000 ms timer, so a drag longer than that
                // can still close the dialog.
                handler.removeCallbacks(dismisser);
                handler.postDelayed(dismisser, 3000);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    @Override
    public void onMapfileDownloadInit() {
        BaseMapFragment baseMapFrag = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if(baseMapFrag != null && baseMapFrag.isVisible()) {
            baseMapFrag.refreshDownloadMapList();
        }
    }

    @Override
    public void onInstalledMapShowClick(Integer mapId, Integer showing) {
        ContentValues values = new ContentValues();
        values.put("showing", showing);
        // Installed map visibility is stored directly on the map row, unlike downloadable maps;
        // the base map screen re-reads its installed list afterwards.
        getContentResolver().update(Uri.parse(IbcProvider.MAP_URI+"/"+mapId.toString()), values, null, null);
        if(showing == 0) {
            Toast.makeText(this, getResources().getString(R.string.label_hidden), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,  getResources().getString(R.string.label_visible), Toast.LENGTH_SHORT).show();
        }
        BaseMapFragment baseMapFrag = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if(baseMapFrag != null && baseMapFrag.isVisible()) {
            baseMapFrag.refreshInstalledMapList();
        }
    }

    @Override
    public void onUninstallMap(int mapId) {
        // Deletes the file named by the row under Documents/Maps, then the row itself.
        Uri uri = Uri.parse(IbcProvider.MAP_URI + "/" + Integer.toString(mapId));
        final Cursor cursor = getContentResolver().query(uri, new String[]{"_id", "name"}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            File localfile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/Maps", cursor.getString(cursor.getColumnIndexOrThrow("name")));
            if (localfile.exists()) {
                localfile.delete();
            }
            cursor.close();
        }
        getContentResolver().delete(uri, null, null);
    }

    @Override
    public void onConfirmClearSwapCache(Integer mapId, Integer showing) {

        // All tile packs are set to showing 0, then the chosen one to the given value, so at most
        // one pack is marked shown at a time.
        ContentValues values = new ContentValues();
        values.put("showing", 0);
        getContentResolver().update(IbcProvider.TILEMAP_URI, values, null, null);

        ContentValues mapValues = new ContentValues();
        mapValues.put("showing", showing);
        getContentResolver().update(Uri.parse(IbcProvider.TILEMAP_URI+"/"+mapId.toString()), mapValues, null, null);

        String filename = "";
        final Cursor cursor = getContentResolver().query(Uri.parse(IbcProvider.TILEMAP_URI+"/"+mapId.toString()), new String[]{"_id", "name"}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            filename = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            // The pack's zip is expected under the Downloads folder; it is unpacked with preClear,
            // which empties TileStore first so only this pack's tiles remain.
            File localfile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
            if(localfile.exists()) {
                new DecompressPackTask(true).execute(localfile.getAbsolutePath());
            }
            cursor.close();
        }

        if (showing == 1) {
        }

        BaseMapFragment baseMapFrag = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if(baseMapFrag != null && baseMapFrag.isVisible()) {
            baseMapFrag.refreshZipMapList();
            if(!filename.equals("")) {
                baseMapFrag.refreshTileImageType(filename);
            }
        }
    }

    @Override
    public void onConfirmOnlyClearCache(Integer mapId, Integer showing) {

        // Same visibility update as the swap above, but the tile folder is only emptied; no pack
        // is unpacked into it.
        ContentValues values = new ContentValues();
        values.put("showing", 0);
        getContentResolver().update(IbcProvider.TILEMAP_URI, values, null, null);

        ContentValues mapValues = new ContentValues();
        mapValues.put("showing", showing);
        getContentResolver().update(Uri.parse(IbcProvider.TILEMAP_URI+"/"+mapId.toString()), mapValues, null, null);

        new ClearTilesFolderTask().execute();

        if (showing == 1) {
        }

        BaseMapFragment baseMapFrag = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASE_MAP_FRAGMENT_TAG);
        if(baseMapFrag != null && baseMapFrag.isVisible()) {
            baseMapFrag.refreshZipMapList();
        }
    }

    /* ZIP Maps List Fragment */

    @Override
    public void onZipMapShowClick(Integer mapId, Integer showing) {

        // Only opens the confirm dialog with the pack id and the requested showing; the dialog
        // calls back onConfirmClearSwapCache or onConfirmOnlyClearCache.
        DialogFragment confirmClearCacheFrag = new ConfirmClearSwapCacheDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", mapId);
        args.putInt("showing", showing);
        confirmClearCacheFrag.setArguments(args);
        confirmClearCacheFrag.show(getSupportFragmentManager(), CONFIRM_CLEAR_SWAP_DIALOG_TAG);

    }

    @Override
    public void onUninstallZip(int mapId) {
        // Deletes the pack's zip from Downloads; if the pack was the one shown, its tiles sit in
        // TileStore, so the folder is cleared too. The row is deleted last.
        Uri uri = Uri.parse(IbcProvider.TILEMAP_URI + "/" + Integer.toString(mapId));
        final Cursor cursor = getContentResolver().query(uri, new String[]{"_id", "name", "showing"}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            File localfile = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), cursor.getString(cursor.getColumnIndexOrThrow("name")));
            if (localfile.exists()) {
                localfile.delete();
            }
            if (cursor.getInt(cursor.getColumnIndexOrThrow("showing")) == 1) {
                new ClearTilesFolderTask().execute();
            }
            cursor.close();
        }
        getContentResolver().delete(uri, null, null);
    }

    /* PHOTOS */

    private void takePicture(Long poiId) {
        // Builds a camera capture intent aimed at a new file named from a 14-digit yyyyMMddHHmmss
        // stamp; lastStamp keeps that stamp for handleCameraPhoto.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File photoFile;
            lastStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            photoFile = createImageFile(PHOTOPREFIX + lastStamp + ".jpg");
            // The camera app writes through a FileProvider URI; the authority string must match
            // the provider declared for the app.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "ibc.mobile.agroformap.provider", photoFile)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivityForResult(takePictureIntent, REQUEST_TAKE_CODE);
    }

    /**
     * Creates the pictures folder and an empty file if needed, and records its absolute path in
     * picturePath as a side effect.
     */
    private File createImageFile(String strFileName) throws IOException {
        new File(Constants.PICTURES_FOLDER).mkdirs();
        File storageDir = new File(Constants.PICTURES_FOLDER);
        File image = new File(storageDir, strFileName);
        if (!image.exists()) {
            try {
                image.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        picturePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Hands the marker dialog the photo name without ".jpg"; without an open marker dialog the
     * photo stays on disk unlinked.
     */
    private void handleCameraPhoto() {

        try {
            MarkerDialogFragment markerDialog = (MarkerDialogFragment) getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
            if (markerDialog != null) {
                markerDialog.setImageFile(PHOTOPREFIX + lastStamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMarkerPhotoTake(int poiId) {

        // When the map is visible and no marker dialog shows, a new-marker dialog (poi id 0) is
        // opened at the map centre so the photo has a dialog to attach to.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFrag != null && mapFrag.isVisible()) {
                MarkerDialogFragment markerDialog = (MarkerDialogFragment) getSupportFragmentManager().findFragmentByTag(MARKER_DIALOG_TAG);
                if (markerDialog == null || !markerDialog.isVisible()) {
                    showMarkerDialog(0, mapFrag.getMapCenter());
                }
                }

        takePicture((long) poiId);
    }

    @Override
    public void onMarkerPointShare(int poiId) {
        new SharePoiTask().execute(poiId);
    }

    /**
     * Copies a picked tile-pack zip into the Downloads folder as HHmmss_<display name>, e.g.
     * "143005_pack.zip", inserts a TILEMAP row marked showing, and unpacks it into TileStore after
     * clearing it.
     */
    private class CopyZipTask extends AsyncTask<Uri, Void, Boolean> {
        private File srcFile;
        private File dstFile;

        public CopyZipTask() {
        }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                Uri uri = params[0];
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(
                                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        String size = cursor.getString(
                                cursor.getColumnIndex(OpenableColumns.SIZE));
                        // The time-of-day prefix keeps repeated imports of the same file apart;
                        // two imports within the same second get the same name.
                        dstFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), new SimpleDateFormat("HHmmss").format(new Date())+"_"+displayName);
                        try (InputStream inputStream = getContentResolver().openInputStream(uri);
                             OutputStream outputStream = new FileOutputStream(dstFile)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, len);
                            }
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingBar.setVisibility(View.GONE);
            if (result) {

                // The row records the copy's name, length and last-modified day as yyyy-MM-dd;
                // download fields are 0 because the file came from the picker.
                ContentValues values = new ContentValues();
                values.put("name", dstFile.getName());
                values.put("size", dstFile.length());
                values.put("stamp",  new SimpleDateFormat("yyyy-MM-dd").format(dstFile.lastModified()));
                values.put("downloaded", 0);
                values.put("download_id", 0);
                values.put("showing", 1);
                ITripActivity.this.getContentResolver().insert(IbcProvider.TILEMAP_URI, values);
                new DecompressPackTask(true).execute(dstFile.getAbsolutePath());

            }
        }
    }

    /**
     * Deletes and recreates the TileStore folder behind a non-cancelable progress dialog, then
     * broadcasts BROADCAST_CLEARED_TILES on success.
     */
    private class ClearTilesFolderTask extends AsyncTask<Void, Integer, Boolean> {

        private String zip;
        private String loc;
        int totalcount;
        int partialcount;
        int tilescount;

        ProgressDialog mProgressDialog = new ProgressDialog(ITripActivity.this);

        public ClearTilesFolderTask() {
            new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore").mkdirs();
            totalcount = 0;
            tilescount = 0;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage("Vac\u00edando cache de mosaicos...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            // Locking orientation keeps a rotation from recreating the activity while the task
            // holds a dialog bound to it; onPostExecute restores sensor orientation.
            ITripActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;

            this.loc = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore";

            try {
                // deleteDirectory throws if the folder cannot be fully removed; then result stays
                // false and no broadcast is sent.
                FileUtils.deleteDirectory(new File(loc));
                new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore").mkdirs();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ITripActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (result) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_CLEARED_TILES);
                sendBroadcast(intent);
            }
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Unpacks a tile-pack zip into TileStore in two passes over the file: the first counts
     * entries, the second extracts them while publishing a percentage to the progress dialog.
     */
    private class DecompressPackTask extends AsyncTask<String, Integer, Boolean> {

        private String zip;
        private String loc;
        boolean preClear = false;
        int totalcount;
        int partialcount;
        int tilescount;

        ProgressDialog mProgressDialog = new ProgressDialog(ITripActivity.this);

        public DecompressPackTask(boolean preClear) {
            new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore").mkdirs();
            totalcount = 0;
            tilescount = 0;
            this.preClear = preClear;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage("Calculando tama\u00f1o de paquete...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            ITripActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            dirChecker("");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;

            this.zip = params[0];
            loc = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore";

            try {

                // With preClear the old tiles are removed first, so only this pack's tiles remain
                // and the count pass below sees none of them on disk.
                if (preClear) {
                    FileUtils.deleteDirectory(new File(loc));
                    new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore").mkdirs();
                }

                ZipEntry ze = null;

                //To get number of tiles

                try (FileInputStream fis = new FileInputStream(zip);
                     ZipInputStream zis = new ZipInputStream(fis)) {
                    while ((ze = zis.getNextEntry()) != null) {
                        // tilescount counts entries not already on disk, while totalcount counts
                        // all entries, directories included. E.g. 500 entries with 200 present
                        // gives tilescount 300 and totalcount 500.
                        if(!new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/TileStore"+"/"+ze.getName()).exists()) {
                            tilescount++;
                        }
                        totalcount++;
                    }
                }

                // The message is changed on the UI thread because ProgressDialog is a view object.
                ITripActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("Desempaquetando...");
                    }
                });

                //Zip loop

                unzip();

                result = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ITripActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (result) {
                // The running total grows by tilescount only, so unpacking a pack again over
                // existing tiles adds nothing.
                int downloaded = baseMapPrefs.getInt(BASEMAP_TILE_COUNT,0);
                baseMapPrefs.putInt(BASEMAP_TILE_COUNT, downloaded + tilescount);
                baseMapPrefs.save();
                Intent intent = new Intent();
                intent.setAction(ITripActivity.BROADCAST_ADDED_TILES);
                sendBroadcast(intent);
            }
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        /**
         * Each entry is resolved against loc by resolveZipEntry, which throws for a name that
         * would land outside it and so aborts the unpack. Progress is integer percent: the 250th
         * of 500 entries publishes 50.
         */
        public void unzip() throws IOException {
            try (FileInputStream fis = new FileInputStream(zip);
                 ZipInputStream zis = new ZipInputStream(fis)) {
                ZipEntry ze = null;
                partialcount = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    Log.v("Decompress", "Unzipping " + ze.getName());
                    File target = resolveZipEntry(loc, ze.getName());
                    if (ze.isDirectory()) {
                        dirChecker(ze.getName());
                    } else {
                        byte[] buffer = new byte[16384];
                        // Parent folders are created per file, since a file entry may come before,
                        // or without, its directory entry.
                        target.getParentFile().mkdirs();
                        try (FileOutputStream fout = new FileOutputStream(target)) {
                            int size = 0;
                            while ((size = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, size);
                            }
                        }

                        // closeEntry ends the current entry before getNextEntry moves on.
                        zis.closeEntry();

                    }
                    partialcount++;
                    int progress = partialcount*100 / totalcount;
                    this.publishProgress(progress);
                }
            } catch (Exception e) {
                Log.e("Decompress", "unzip", e);
                // the task reports the failure: no tile count and no tiles-added broadcast
                throw e;
            }
        }

        private void dirChecker(String dir) {
            // Creates loc plus the given subfolder when it is not already a directory.
            File f = new File(loc + "/" + dir);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }

    /**
     * Copies a picked map file to Documents/Maps as HHmmss_<display name>, inserts a MAP row
     * marked showing, and asks a visible map to reload its layers.
     */
    private class CopyMapTask extends AsyncTask<Uri, Void, Boolean> {
        private File srcFile;
        private File dstFile;

        public CopyMapTask() {
            }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                Uri uri = params[0];
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(
                                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        String size = cursor.getString(
                                cursor.getColumnIndex(OpenableColumns.SIZE));

                        System.out.println("MAPFILE DISPLAYNAME: "+ displayName);

                        dstFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Maps", new SimpleDateFormat("HHmmss").format(new Date())+"_"+displayName);
                        try (InputStream inputStream = getContentResolver().openInputStream(uri);
                             OutputStream outputStream = new FileOutputStream(dstFile)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, len);
                            }
                        }
                    }
                }
                // Called on the background thread; loadedMap is a plain field, so the UI thread
                // may see the change late.
                ITripActivity.this.setLoadedMap(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingBar.setVisibility(View.GONE);
            if (result) {
                ContentValues values = new ContentValues();
                values.put("name", dstFile.getName());
                values.put("size", dstFile.length());
                values.put("stamp",  new SimpleDateFormat("yyyy-MM-dd").format(dstFile.lastModified()));
                values.put("downloaded", 0);
                values.put("download_id", 0);
                values.put("showing", 1);
                ITripActivity.this.getContentResolver().insert(IbcProvider.MAP_URI, values);
                MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                if (mapFrag != null && mapFrag.isVisible()) {
                    mapFrag.refreshMapLayers();
                }
            }
        }
    }

    /**
     * Copies a picked KML or KMZ into the external cache as HHmmss_<display name>, then opens the
     * import dialog with that path so the user picks what to import.
     */
    private class CopyKmlTask extends AsyncTask<Uri, Void, Boolean> {
        private File dstFile;

        public CopyKmlTask() {
            }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                Uri uri = params[0];
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String displayName = cursor.getString(
                                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                        System.out.println("KML DISPLAY NAME: "+ displayName);

                        String size = cursor.getString(
                                cursor.getColumnIndex(OpenableColumns.SIZE));

                        dstFile = new File(getExternalCacheDir(), new SimpleDateFormat("HHmmss").format(new Date())+"_"+displayName);
                        try (InputStream inputStream = getContentResolver().openInputStream(uri);
                             OutputStream outputStream = new FileOutputStream(dstFile)) {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, len);
                            }
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingBar.setVisibility(View.GONE);
            if (result) {
                    showImportKmlDialog(dstFile.getAbsolutePath());
                }
        }
    }

    /**
     * Reads a KML, or the KML inside a KMZ, and inserts a waypoint row for each Point geometry and
     * a track with its points for each LineString, limited by the points and lines flags.
     */
    private class KmlLoader extends AsyncTask<String, Void, Boolean> {

        boolean points;
        boolean lines;
        int pointIndex;
        int lineIndex;

        Serializer kmlSerializer;

        public KmlLoader(boolean points, boolean lines) {

            // IMPORTS_FOLDER receives extracted KMZ contents; it is emptied after a KMZ import, so
            // files left there by earlier runs do not last.
            new File(Constants.IMPORTS_FOLDER).mkdirs();
            this.kmlSerializer = new Serializer();
            this.points = points;
            this.lines = lines;
            this.pointIndex = 0;
            this.lineIndex = 0;
        }

        @Override
        protected void onPreExecute() {
            // The files subfolder must exist before extraction because KMZ photo entries are
            // written as files/<name> without a directory entry of their own.
            File localfile = new File(Constants.IMPORTS_FOLDER+"/"+"files");
            if(!localfile.isDirectory()) {
                localfile.mkdirs();
            }
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... filenames) {

            try {

                String filename = filenames[0];

                boolean isExtracted = false;

                // A KMZ is extracted and the name of its KML entry, taken relative to
                // IMPORTS_FOLDER, replaces the file name to parse.
                if (filename.endsWith(".kmz")) {
                    filename = this.unzip(filename);
                    filename = Constants.IMPORTS_FOLDER+"/"+filename;
                    isExtracted = true;
                }

                Kml kml;
                try (FileInputStream fio = new FileInputStream(filename)) {
                    kml = kmlSerializer.read(fio);
                }

                // The root feature is cast to Document; a KML with another root throws, the
                // exception is printed, and nothing is imported.
                Document kmlDocument = (Document) kml.getFeature();

                for (Feature feature : kmlDocument.getFeatureList()) {
                    parseFeature(feature, this.points, this.lines);
                }

                if (isExtracted) {
                    FileUtils.cleanDirectory(new File(Constants.IMPORTS_FOLDER));
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ITripActivity.this.loadingBar.setVisibility(View.GONE);
        }

        /**
         * Extracts each entry into IMPORTS_FOLDER through resolveZipEntry and returns the name of
         * the last entry ending in ".kml", or "doc.kml" when there is none. E.g. entries "doc.kml"
         * and "files/a.jpg" return "doc.kml".
         */
        public String unzip(String zipfile) {

            String kmlEntryName = "doc.kml";

            try (FileInputStream fis = new FileInputStream(zipfile);
                 ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry zentry = null;
            while ((zentry = zis.getNextEntry()) != null) {
                System.out.println("Unzipping " + zentry.getName() + " || "+"IS DIRECTORY "+zentry.isDirectory());
                File target = resolveZipEntry(Constants.IMPORTS_FOLDER, zentry.getName());
                if (zentry.isDirectory()) {
                    dirChecker(zentry.getName());
                } else {
                    try (FileOutputStream fout = new FileOutputStream(target)) {
                        IOUtils.copy(zis, fout);
                    }
                    zis.closeEntry();
                    if (zentry.getName().endsWith(".kml")) {
                        kmlEntryName = zentry.getName();
                    }
                }
            }
            } catch (Exception e) {
                Log.e("Decompress", "unzip", e);
            }

            return kmlEntryName;
        }

        private void dirChecker(String dir) {
            // Same folder check as DecompressPackTask.dirChecker, but rooted at IMPORTS_FOLDER.
            File f = new File(Constants.IMPORTS_FOLDER+"/"+dir);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }

        private void parseFeature(Feature feature, boolean points, boolean lines) {

            // Folders are walked recursively and placemarks parsed; the class test is exact, so
            // other feature types, and subclasses of these two, are skipped.
            if (feature.getClass() == Folder.class) {
                Folder folder = (Folder) feature;
                if ((folder != null) && (folder.getFeatureList() != null) && (folder.getFeatureList().size() > 0)) {
                    for (Feature folderFeature : folder.getFeatureList()) {
                        parseFeature(folderFeature, points, lines);
                    }
                }
            } else if (feature.getClass() == Placemark.class) {
                Placemark placemark = (Placemark) feature;
                parsePlacemark(placemark, points, lines);
            }
        }

        private void parsePlacemark(Placemark placemark, boolean points, boolean lines) {
            // Each geometry is handled in its own try block, so one broken geometry does not stop
            // the others in the same placemark.
            for (Geometry geometry : placemark.getGeometryList()) {
                try {
                    System.out.println("KML GEOMETRY: " + geometry.getClass());
                    if (points && geometry.getClass() == Point.class) {
                        // pointIndex counts imported points in this run and names unnamed ones,
                        // e.g. the third unnamed point becomes "POI3".
                        this.pointIndex++;
                        Point point = (Point) geometry;
                        Coordinate latLng = point.getCoordinates();

                        ContentValues values = new ContentValues();
                        values.put("name", placemark.getName() != null && !placemark.getName().equals("") ? placemark.getName() : "POI"+this.pointIndex);
                        // A stamp such as "<date>T<time>Z" loses its last character and is split
                        // on "T", giving "<date> <time>"; the code expects exactly one "T" and a
                        // trailing character to drop.
                        if(placemark.getTimePrimitive() != null && ((TimeStamp)placemark.getTimePrimitive()).getWhen().length() > 0) {
                            String [] when = ((TimeStamp)placemark.getTimePrimitive()).getWhen().substring(0, ((TimeStamp) placemark.getTimePrimitive()).getWhen().length() - 1).split("T");
                            values.put("stamp", when[0] + " " + when[1]);
                        }
                        values.put("latitude", latLng.getLatitude());
                        values.put("longitude", latLng.getLongitude());
                        String cleanDescription = placemark.getDescription();
                        // Notes keep the text before the first "<img src" marker, so image markup
                        // does not end up in the stored notes.
                        if(cleanDescription != null && cleanDescription.indexOf("<img src") != -1) {
                            cleanDescription = cleanDescription.substring(0, cleanDescription.indexOf("<img src"));
                        }
                        values.put("notes", cleanDescription);
                        values.put("showing", 1);
                        Uri uri = ITripActivity.this.getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);
                        int wptId = Integer.parseInt(uri.getLastPathSegment());

                        // The photo path is cut from the original description between "img
                        // src='files/" and "'/><br/>", the same markup SharePoisTask writes, and
                        // copied to the pictures folder as photo_<new id>.jpg.
                        String [] pieces = placemark.getDescription().split("img src=\'files/");

                        if(pieces.length > 1) {

                            String photopath = pieces[1];

                            photopath = photopath.substring(0, photopath.lastIndexOf("'/><br/>"));
                            FileUtils.copyFile(new File(Constants.IMPORTS_FOLDER+"/files", photopath), new File(Constants.PICTURES_FOLDER, PHOTOPREFIX+wptId+".jpg"));

                            ContentValues updateValues = new ContentValues();
                            updateValues.put("imagefile", PHOTOPREFIX + wptId);
                            ITripActivity.this.getContentResolver().update(uri, updateValues, null, null);
                        }

                    } else if (lines && geometry.getClass() == LineString.class) {
                        // lineIndex names unnamed tracks the same way, e.g. "Track2" for the
                        // second unnamed line.
                        this.lineIndex++;
                        LineString line = (LineString) geometry;

                        ContentValues values = new ContentValues();
                        values.put("name", placemark.getName() != null && !placemark.getName().equals("") ? placemark.getName() : "Track"+this.lineIndex);
                        String timeStamp = null;
                        if(placemark.getTimePrimitive() != null) {
                            timeStamp = ((TimeStamp)placemark.getTimePrimitive()).getWhen();
                            if(timeStamp.length() > 0) {
                                String[] when = ((TimeStamp) placemark.getTimePrimitive()).getWhen().substring(0, ((TimeStamp) placemark.getTimePrimitive()).getWhen().length() - 1).split("T");
                                values.put("stamp_ini", when[0] + " " + when[1]);
                            }
                        }
                        values.put("showing", 1);
                        Uri uri = ITripActivity.this.getContentResolver().insert(IbcProvider.TRACK_URI, values);
                        int trackId = Integer.parseInt(uri.getLastPathSegment());
                        Coordinate firstPoint = null;
                        // span_length is the distance from the previous coordinate and 0 for the
                        // first; firstPoint holds the previous coordinate after each pass.
                        for (Coordinate coordinate : line.getCoordinates().getList()) {
                            ContentValues pointValues = new ContentValues();
                            pointValues.put("latitude", coordinate.getLatitude());
                            pointValues.put("longitude", coordinate.getLongitude());
                            pointValues.put("track_id", trackId);
                            pointValues.put("speed", 0);
                            // Every point gets the placemark's single timestamp, since a
                            // LineString carries no per-point times.
                            if(timeStamp != null && timeStamp.length() > 0) {
                                String[] when = timeStamp.substring(0, timeStamp.length() - 1).split("T");
                                pointValues.put("stamp",  when[0] + " " + when[1]);
                            }
                            if(firstPoint == null) {
                                pointValues.put("span_length", 0);
                            } else {
                                pointValues.put("span_length", MapUtils.distanceBetween(firstPoint.getLatitude(), firstPoint.getLongitude(), coordinate.getLatitude(), coordinate.getLongitude()));
                            }
                            ITripActivity.this.getContentResolver().insert(IbcProvider.TRACKPOINT_URI, pointValues);
                            firstPoint = coordinate;
                        }
                    }
                } catch (Exception e) {
                e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies a picked GPX into the external cache and parses it; onActivityResult creates it with
     * only rte set, so routes are imported, each into ROUTE and ROUTEPOINT rows.
     */
    private class GpxLoader extends AsyncTask<Uri, Void, Boolean> {

        boolean wpt;
        boolean tck;
        boolean rte;

        private File dstFile;

        public GpxLoader(boolean wptChecked, boolean tckChecked, boolean rteChecked) {
            this.wpt = wptChecked;
            this.tck = tckChecked;
            this.rte = rteChecked;
        }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {

            boolean result = false;

                try {
                    Uri uri = params[0];
                    try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            String displayName = cursor.getString(
                                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            String size = cursor.getString(
                                    cursor.getColumnIndex(OpenableColumns.SIZE));

                            String filename = new SimpleDateFormat("HHmmss").format(new Date())+"_"+displayName;
                            dstFile = new File(getExternalCacheDir(), filename);
                            try (InputStream inputStream = getContentResolver().openInputStream(uri);
                                 OutputStream outputStream = new FileOutputStream(dstFile)) {
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buf)) > 0) {
                                    outputStream.write(buf, 0, len);
                                }
                            }
                        }
                    }

                    GpxParser parser = new GpxParser(dstFile.getAbsolutePath());

                    if (parser.parse()) {
                        if (this.tck) {
                            parser.getTracks().size();
                        }

                        if (this.rte) {
                            if (parser.getRoutes().size() > 0) {

                                for (GpxParser.Route route : parser.getRoutes()) {


                                    ContentValues values = new ContentValues();
                                    values.put("name", route.getName());
                                    values.put("showing", 0);
                                    // The parser's point times are in seconds; multiplying by
                                    // 1000L converts to milliseconds for Date without int
                                    // overflow.
                                    values.put("stamp_ini", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(route.getFirstPointTime() * 1000L)));
                                    values.put("stamp_end", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(route.getLastPointTime() * 1000L)));
                                    Uri routeUri = getContentResolver().insert(IbcProvider.ROUTE_URI, values);

                                    // Points A, B, C: A is inserted with distance_next,
                                    // span_length and bearing_prev -1; at B, A is updated with
                                    // bearing and distance A→B and B is inserted with span_length
                                    // and bearing_prev A→B; at C the same happens for B→C. The
                                    // last point's bearing_next stays -1.
                                    double distanceNext = -1;
                                    float bearingNext = -1;
                                    LatLong prevPoint = null;
                                    Uri prevUri = null;

                                    for (GpxRoutePoint point : route.getPoints()) {

                                        ContentValues prValues = new ContentValues();
                                        prValues.put("name", point.getName());
                                        prValues.put("latitude", point.getLatitude());
                                        prValues.put("longitude", point.getLongitude());
                                        // The route id is the last path segment of the inserted
                                        // route URI, stored as its string.
                                        prValues.put("route_id", routeUri.getLastPathSegment());

                                        if (prevPoint != null) {
                                            distanceNext = MapUtils.distanceBetween(prevPoint.latitude, prevPoint.longitude, point.getLatitude(), point.getLongitude());
                                            bearingNext = MapUtils.bearingBetween(prevPoint.latitude, prevPoint.longitude, point.getLatitude(), point.getLongitude());
                                            ContentValues prevValues = new ContentValues();
                                            prevValues.put("bearing_next", bearingNext);
                                            prevValues.put("distance_next", distanceNext);
                                            getContentResolver().update(prevUri, prevValues, null, null);
                                        }
                                        prevPoint = new LatLong(point.getLatitude(), point.getLongitude());
                                        prValues.put("distance_next", distanceNext);
                                        prValues.put("span_length", distanceNext);
                                        prValues.put("bearing_prev", bearingNext);
                                        prValues.put("bearing_next", -1);
                                        prevUri = getContentResolver().insert(IbcProvider.ROUTEPOINT_URI, prValues);
                                    }
                                }
                            }
                        }

                        if (this.wpt) {
                            parser.getWayPoints().size();
                        }


                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Canonical paths resolve "..", so an entry must be the base folder or lie beneath it. With
     * base /x/TileStore, "12/3/4.png" is accepted and "../Maps/a" is rejected; the added separator
     * also rejects a sibling such as /x/TileStore2.
     */
    private static File resolveZipEntry(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside of target folder: " + entryName);
        }
        return target;
    }

    public static void hideKeyboardFrom(Context context, View view) {
        // Hides the soft keyboard for the window the given view is attached to.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_itrip, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((ITripActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    /* Share Tracks as KML zipped file */

    private class ShareTracksTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The model and output file are set in doInBackground and read by onPostExecute, which
         * runs after it on the UI thread.
         */
        private KmlModel kml;
        private File kmzFile;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Exports all tracks as one KMZ: one line placemark per track, its points ordered by
            // _id, each titled with the track name.
            Cursor trackCursor = ITripActivity.this.getContentResolver().query(IbcProvider.TRACK_URI, new String[]{"_id", "name", "stamp_ini"}, null, null, null);
            if (trackCursor != null) {
                kml = new KmlModel();

                trackCursor.moveToFirst();
                while (!trackCursor.isAfterLast()) {
                    Cursor trackPointCursor = ITripActivity.this.getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "track_id"}, "track_id = ?", new String[]{trackCursor.getString(trackCursor.getColumnIndexOrThrow("_id"))}, "_id");
                    if (trackPointCursor != null) {

                        LinePlacemarkModel line = new LinePlacemarkModel();
                        kml.addLinePlacemark(line);
                        try {
                            // stamp_ini is parsed as "yyyy-MM-dd HH:mm:ss" and written with a "T"
                            // between date and time and "Z" appended; a missing or unparsable
                            // stamp leaves the line without a timestamp.
                            Date objDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_ini")));
                            line.addTimestamp((new SimpleDateFormat("yyyy-MM-dd").format(objDate)+"T"+new SimpleDateFormat("HH:mm:ss").format(objDate)+"Z"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        line.addTitle(trackCursor.getString(trackCursor.getColumnIndexOrThrow("name")));
                        trackPointCursor.moveToFirst();
                        while (!trackPointCursor.isAfterLast()) {
                            // Points go to the last placemark in the model, which is the line
                            // added for this track above.
                            kml.getLinePlacemarks().get((kml.getLinePlacemarks().size()-1)).addPoint(trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("latitude")), trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("longitude")));
                            trackPointCursor.moveToNext();
                        }
                        trackPointCursor.close();
                    }
                    trackCursor.moveToNext();
                }
                trackCursor.close();
                // The ddMMyyyyHHmmss stamp names the .kml, the .kmz and the single zip entry
                // inside it.
                String savedString = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());

                try {

                    new File(Constants.KML_FOLDER).mkdirs();
                    File kmlFile = new File(Constants.KML_FOLDER, "tracks_" + savedString + ".kml");
                    FileOutputStream fileos = new FileOutputStream(kmlFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileos);
                    outputStreamWriter.write(kml.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    byte[] buffer = new byte[1024];
                    kmzFile = new File(Constants.KML_FOLDER, "tracks_" + savedString + ".kmz");
                    FileOutputStream fos = new FileOutputStream(kmzFile);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    ZipEntry ze = new ZipEntry("tracks_" + savedString + ".kml");
                    zos.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The KMZ is shared through the FileProvider authority, so receiving apps read it
                // by content URI rather than by file path.
                sendIntent.setType("application/vnd.google-earth.kmz");
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ITripActivity.this, "ibc.mobile.agroformap.provider", kmzFile));
                startActivity(Intent.createChooser(sendIntent, "Compartir Tracks KMZ"));
            }
        }
    }

    /* Share Track as KML zipped file */

    private class ShareTrackTask extends AsyncTask<Integer, Void, Boolean> {
        private KmlModel kml;
        private File kmzFile;
        // A route is shared the same way, from its own tables ("route", "route_id").
        private final Uri lineUri;
        private final Uri pointUri;
        private final String kind;
        private final String[] pointColumns;

        /**
         * Default arguments for a track: track tables, kind "track", point columns including
         * stamp.
         */
        ShareTrackTask() {
            this(IbcProvider.TRACK_URI, IbcProvider.TRACKPOINT_URI, "track", new String[]{"_id", "stamp", "latitude", "longitude", "track_id"});
        }

        ShareTrackTask(Uri lineUri, Uri pointUri, String kind, String[] pointColumns) {
            this.lineUri = lineUri;
            this.pointUri = pointUri;
            this.kind = kind;
            this.pointColumns = pointColumns;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // The parent row is queried by id; kind + "_id" builds the point filter column, e.g.
            // "track_id" or "route_id", with points ordered by _id.
            Cursor trackCursor = ITripActivity.this.getContentResolver().query(Uri.parse(lineUri + "/" + params[0].toString()), new String[]{"_id", "name", "stamp_ini"}, null, null, null);

            if (trackCursor != null) {
                trackCursor.moveToFirst();

                Cursor trackPointCursor = ITripActivity.this.getContentResolver().query(pointUri, pointColumns, kind + "_id = ?", new String[]{params[0].toString()}, "_id");
                if (trackPointCursor != null) {
                    kml = new KmlModel();

                    LinePlacemarkModel line = new LinePlacemarkModel();

                    try {
                        Date objDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(trackCursor.getString(trackCursor.getColumnIndexOrThrow("stamp_ini")));
                        line.addTimestamp((new SimpleDateFormat("yyyy-MM-dd").format(objDate)+"T"+new SimpleDateFormat("HH:mm:ss").format(objDate)+"Z"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    line.addTitle(trackCursor.getString(trackCursor.getColumnIndexOrThrow("name")));
                    kml.addLinePlacemark(line);
                    trackPointCursor.moveToFirst();
                    while (!trackPointCursor.isAfterLast()) {
                        // All points go to the only placemark in the model, index 0.
                        kml.getLinePlacemarks().get(0).addPoint(trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("latitude")), trackPointCursor.getDouble(trackPointCursor.getColumnIndexOrThrow("longitude")));
                        trackPointCursor.moveToNext();
                    }
                    trackPointCursor.close();

                    String savedString = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());

                    try {

                        new File(Constants.KML_FOLDER).mkdirs();
                        File kmlFile = new File(Constants.KML_FOLDER, kind + "_" + savedString + ".kml");
                        FileOutputStream fileos = new FileOutputStream(kmlFile);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileos);
                        outputStreamWriter.write(kml.toString());
                        outputStreamWriter.flush();
                        outputStreamWriter.close();

                        byte[] buffer = new byte[1024];
                        kmzFile = new File(Constants.KML_FOLDER, kind + "_" + savedString + ".kmz");
                        FileOutputStream fos = new FileOutputStream(kmzFile);
                        ZipOutputStream zos = new ZipOutputStream(fos);
                        ZipEntry ze = new ZipEntry(kind + "_" + savedString + ".kml");
                        zos.putNextEntry(ze);
                        FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        in.close();
                        zos.closeEntry();
                        zos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        trackCursor.close();
                        return false;
                    }
                    trackCursor.close();
                    return true;
                }
            }
        return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/vnd.google-earth.kmz");
                // The application context is given to FileProvider here, while the other share
                // tasks pass the activity.
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Objects.requireNonNull(getApplicationContext()), "ibc.mobile.agroformap.provider", kmzFile));
                startActivity(Intent.createChooser(sendIntent, "Compartir Track KMZ"));
            }
        }
    }

    /* Share Pois */

    private class SharePoisTask extends AsyncTask<Void, Void, Boolean> {
        private KmlModel kml;
        private File kmzFile;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Exports all waypoints ordered by _id into one KMZ; a waypoint with a stored photo
            // gets a scaled JPEG copy in files/ and an img tag in its description.
            Cursor poiCursor = ITripActivity.this.getContentResolver().query(IbcProvider.WAYPOINT_URI, new String[]{"_id", "stamp", "latitude", "longitude", "name", "notes", "imagefile"}, null, null, "_id");
            if (poiCursor != null) {
                String savedString = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
                kml = new KmlModel();

                poiCursor.moveToFirst();

                File photoFile = null;
                File photoDir = null;

                while (!poiCursor.isAfterLast()) {

                    PlacemarkModel poi = new PlacemarkModel(poiCursor.getDouble(poiCursor.getColumnIndexOrThrow("latitude")), poiCursor.getDouble(poiCursor.getColumnIndexOrThrow("longitude")));
                    poi.addTitle(poiCursor.getString(poiCursor.getColumnIndexOrThrow("name")));
                    Long rowId = poiCursor.getLong(poiCursor.getColumnIndexOrThrow("_id"));

                    String description = poiCursor.getString(poiCursor.getColumnIndexOrThrow("notes"));
                    String imageFile = poiCursor.getString(poiCursor.getColumnIndexOrThrow("imagefile"));

                    // A photo is added only when imagefile is non-empty and the matching .jpg
                    // exists in the pictures folder.
                    if(imageFile != null && !imageFile.equals("") && new File(Constants.PICTURES_FOLDER, imageFile+".jpg").exists()) {
                        // Read only the image dimensions
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // The first decode reads only the image's width and height and allocates
                        // no pixels.
                        bmOptions.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" +imageFile + ".jpg", bmOptions);

                        int photoWidth = bmOptions.outWidth;
                        int photoHeight = bmOptions.outHeight;

                        // Determine how much to scale down the image
                        int scaleFactor = Math.min(photoWidth / 480, photoHeight / 360);

                        // Decode the image file scaled down
                        bmOptions.inJustDecodeBounds = false;
                        // E.g. 1920×1080 gives min(1920/480, 1080/360) = min(4, 3) = 3, used as
                        // inSampleSize to decode a reduced bitmap.
                        bmOptions.inSampleSize = scaleFactor;
                        bmOptions.inPurgeable = true;

                        Bitmap bitmap = BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" +imageFile + ".jpg", bmOptions);
                        // All photos of one export share the files_<stamp> folder and are named
                        // photo_<row id>.jpg.
                        photoDir = new File(Constants.KML_FOLDER + "/files_" + savedString);

                        photoDir.mkdirs();
                        photoFile = new File(photoDir, PHOTOPREFIX + rowId.toString() + ".jpg");

                        FileOutputStream fOut;
                        try {
                            fOut = new FileOutputStream(photoFile);
                            BufferedOutputStream bos = new BufferedOutputStream(fOut);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                            bos.flush();
                            bos.close();
                            // The appended markup is the exact form that KmlLoader.parsePlacemark
                            // cuts the photo path out of on import.
                            description = description+"<img src='files/"+PHOTOPREFIX+rowId.toString()+".jpg'/><br/>";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                        poi.addDescription(description);
                        try {
                            Date objDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(poiCursor.getString(poiCursor.getColumnIndexOrThrow("stamp")));
                            poi.addTimestamp((new SimpleDateFormat("yyyy-MM-dd").format(objDate)+"T"+new SimpleDateFormat("HH:mm:ss").format(objDate)+"Z"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    kml.addPlacemark(poi);
                    poiCursor.moveToNext();
                }

                poiCursor.close();

                try {
                    new File(Constants.KML_FOLDER).mkdirs();
                    File kmlFile = new File(Constants.KML_FOLDER, "pois_" + savedString + ".kml");
                    FileOutputStream fileos = new FileOutputStream(kmlFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileos);
                    outputStreamWriter.write(kml.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    byte[] buffer = new byte[1024];
                    kmzFile = new File(Constants.KML_FOLDER, "pois_" + savedString + ".kmz");
                    FileOutputStream fos = new FileOutputStream(kmzFile);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    ZipEntry ze = new ZipEntry("pois_" + savedString + ".kml");
                    zos.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();

                    // Each photo becomes a files/<name> entry beside the KML, and the temporary
                    // copies and their folder are deleted once written.
                    if(photoDir != null && photoDir.exists()) {

                        File[] files = photoDir.listFiles();

                        for(File tempFile : files) {
                            if(tempFile.exists()) {
                                ze = new ZipEntry("files/"+tempFile.getName());
                                zos.putNextEntry(ze);
                                in = new FileInputStream(tempFile.getAbsolutePath());
                                while ((len = in.read(buffer)) > 0) {
                                    zos.write(buffer, 0, len);
                                }
                                in.close();
                                tempFile.delete();
                            }
                        }
                        photoDir.delete();
                    }
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            return true;
            }
        return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/vnd.google-earth.kmz");
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ITripActivity.this, "ibc.mobile.agroformap.provider", kmzFile));
                startActivity(Intent.createChooser(sendIntent, "Compartir POIs KMZ"));
            }
        }
    }

    /* Share Poi */

    private class SharePoiTask extends AsyncTask<Integer, Void, Boolean> {
        private KmlModel kml;
        private File kmzFile;

        @Override
        protected Boolean doInBackground(Integer... params) {

            // Exports one waypoint by id; unlike the bulk export its photo copy is named from the
            // export stamp, photo_<stamp>.jpg, not from the row id.
            Cursor poiCursor = getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + params[0]), new String[]{"_id", "stamp", "latitude", "longitude", "name", "notes", "imagefile"}, null, null, null);
            if (poiCursor != null) {

                String savedString = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());
                kml = new KmlModel();

                // The waypoint row is expected to exist; its fields are read from the first row
                // without checking the cursor.
                poiCursor.moveToFirst();

                PlacemarkModel poi = new PlacemarkModel(poiCursor.getDouble(poiCursor.getColumnIndexOrThrow("latitude")), poiCursor.getDouble(poiCursor.getColumnIndexOrThrow("longitude")));
                poi.addTitle(poiCursor.getString(poiCursor.getColumnIndexOrThrow("name")));

                String description = poiCursor.getString(poiCursor.getColumnIndexOrThrow("notes"));
                String imageFile = poiCursor.getString(poiCursor.getColumnIndexOrThrow("imagefile"));

                File photoFile = null;
                File photoDir = null;

                if(imageFile != null && !imageFile.equals("") && new File(Constants.PICTURES_FOLDER, imageFile+".jpg").exists()) {

                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" +imageFile + ".jpg", bmOptions);

                    int photoWidth = bmOptions.outWidth;
                    int photoHeight = bmOptions.outHeight;

                    // Determine how much to scale down the image
                    int scaleFactor = Math.min(photoWidth / 480, photoHeight / 360);

                    // Decode the image file scaled down
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    Bitmap bitmap = BitmapFactory.decodeFile(Constants.PICTURES_FOLDER + "/" +imageFile + ".jpg", bmOptions);
                    photoDir = new File(Constants.KML_FOLDER + "/files_" + savedString);

                    photoDir.mkdirs();
                    photoFile = new File(photoDir, PHOTOPREFIX + savedString + ".jpg");

                    FileOutputStream fOut;
                    try {
                        fOut = new FileOutputStream(photoFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fOut);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                        bos.flush();
                        bos.close();
                        description = description+"<img src='files/"+PHOTOPREFIX+savedString+".jpg'/><br/>";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                poi.addDescription(description);
                try {
                    Date objDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(poiCursor.getString(poiCursor.getColumnIndexOrThrow("stamp")));
                    poi.addTimestamp((new SimpleDateFormat("yyyy-MM-dd").format(objDate)+"T"+new SimpleDateFormat("HH:mm:ss").format(objDate)+"Z"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                kml.addPlacemark(poi);

                poiCursor.close();

                try {

                    new File(Constants.KML_FOLDER).mkdirs();
                    File kmlFile = new File(Constants.KML_FOLDER, "poi_" + savedString + ".kml");
                    FileOutputStream fileos = new FileOutputStream(kmlFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileos);
                    outputStreamWriter.write(kml.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    byte[] buffer = new byte[1024];
                    kmzFile = new File(Constants.KML_FOLDER, "poi_" + savedString + ".kmz");
                    FileOutputStream fos = new FileOutputStream(kmzFile);
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    ZipEntry ze = new ZipEntry("poi_" + savedString + ".kml");
                    zos.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(kmlFile.getAbsolutePath());
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    in.close();

                    // The photo entry is written only if the scaled copy was actually created;
                    // then the copy and its folder are removed.
                    if (photoFile != null && photoFile.exists()) {
                        ze = new ZipEntry("files/" + PHOTOPREFIX + savedString + ".jpg");
                        zos.putNextEntry(ze);
                        in = new FileInputStream(photoFile.getAbsolutePath());
                        while ((len = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        in.close();
                        photoFile.delete();
                        photoDir.delete();
                    }
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/vnd.google-earth.kmz");
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ITripActivity.this, "ibc.mobile.agroformap.provider", kmzFile));
                startActivity(Intent.createChooser(sendIntent, "Compartir POI KMZ"));
            }
        }
    }

    public void requestPermissions(Activity activity) {
    }

    /**
     * Handles the system's download-complete broadcast. A successful download whose id matches a
     * MAP row has its "<name>.download" file copied from Downloads to Documents/Maps/<name> and
     * deleted; then the download_id of matching MAP and TILEMAP rows is reset to 0.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                System.out.println("DOWNLOAD ED FILE");
                // An intent without the extra yields -1, which matches no row, so the deletes
                // below remove nothing.
                Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                DownloadManager downloadManager = (DownloadManager) ITripActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        ContentValues values = new ContentValues();
                        // A download_id of 0 marks a row as finished, the same value the copy
                        // tasks use for files imported from the picker.
                        values.put("download_id", 0);
                        Cursor mapCursor = ITripActivity.this.getContentResolver().query(IbcProvider.MAP_URI, new String[]{"name"}, "download_id = ?", new String[] {downloadId.toString()}, null);
                        if(mapCursor != null) {
                           if(mapCursor.getCount() > 0) {
                               mapCursor.moveToFirst();
                                File downloadedFile = new File(ITripActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mapCursor.getString(mapCursor.getColumnIndexOrThrow("name"))+".download");
                                if(downloadedFile.exists()) {
                                    try {
                                        try (FileInputStream in = new FileInputStream(downloadedFile.getAbsolutePath());
                                             FileOutputStream out = new FileOutputStream(ITripActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/"+"Maps"+"/"+mapCursor.getString(mapCursor.getColumnIndexOrThrow("name")))) {
                                            IOUtils.copy(in, out);
                                        }
                                        downloadedFile.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                           }
                            mapCursor.close();
                        }

                        ITripActivity.this.getContentResolver().update(IbcProvider.MAP_URI, values, "download_id = ?", new String[] {downloadId.toString()});
                        ITripActivity.this.getContentResolver().update(IbcProvider.TILEMAP_URI, values, "download_id = ?", new String[] {downloadId.toString()});
                    } else {
                        // A failed or missing download removes every MAP and TILEMAP row that was
                        // waiting on this id.
                        ITripActivity.this.getContentResolver().delete(IbcProvider.MAP_URI, "download_id = ?", new String[] {downloadId.toString()});
                        ITripActivity.this.getContentResolver().delete(IbcProvider.TILEMAP_URI, "download_id = ?", new String[] {downloadId.toString()});
                    }
                } else {
                    ITripActivity.this.getContentResolver().delete(IbcProvider.MAP_URI, "download_id = ?", new String[] {downloadId.toString()});
                    ITripActivity.this.getContentResolver().delete(IbcProvider.TILEMAP_URI, "download_id = ?", new String[] {downloadId.toString()});
                }
                cursor.close();
            // The map layers and download list are refreshed after every broadcast, whether or not
            // a row matched the id.
            MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if(mapFrag != null && mapFrag.isVisible()) {
                mapFrag.refreshMapLayers();
           }

            BaseMapFragment baseMapFrag = (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(ITripActivity.BASE_MAP_FRAGMENT_TAG);
            if(baseMapFrag != null && baseMapFrag.isVisible()) {
                baseMapFrag.refreshDownloadMapList();
            }
        }
    };

}
