/*
 * Splash screen that shows branding and the version, then either starts app initialization at once
 * or, for one app key, first checks for a newer APK that it can download and install before
 * initializing. Initialization and the version check run in headless fragments found by tag. They
 * report back through the callback interfaces this activity implements, which drive the progress
 * bar, the dialogs and the continue button. A DownloadManager id kept in a private preferences
 * file tracks the installer download across restarts, and a receiver registered while resumed
 * finishes map downloads recorded in the content provider. The continue button opens
 * ITripActivity; it becomes visible after initialization and enabled once permissions are granted.
 */
package ibc.mobile.agroformap;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import ibc.mobile.agroformap.apis.NotificationHelper;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.dialogs.DownloadPackageDialogFragment;
import ibc.mobile.agroformap.dialogs.LocationAlertDialogFragment;
import ibc.mobile.agroformap.dialogs.NotAuthorizedDialogFragment;
import ibc.mobile.agroformap.dialogs.OutdatedWarningDialogFragment;
import ibc.mobile.agroformap.fragments.CheckVersionFragment;
import ibc.mobile.agroformap.fragments.InitTaskFragment;
import ibc.mobile.agroformap.utils.Constants;
import ibc.mobile.agroformap.utils.CustomTypefaceSpan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

/**
 * Each implemented interface is the return path of a fragment or dialog that this activity adds or
 * shows; the callbacks below update this screen's views and state.
 */
public class SplashActivity extends AppCompatActivity implements
        InitTaskFragment.InitTaskCallbacks,
        NotAuthorizedDialogFragment.OnNotAuthorizedListener,
        OutdatedWarningDialogFragment.OnOutdatedWarningListener,
        CheckVersionFragment.CheckVersionTaskCallbacks,
        DownloadPackageDialogFragment.DownloadPackageListener,
        LocationAlertDialogFragment.OnLocationAlertDialogListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int ITRIP_PERMISSIONS = 1;
    /**
     * Name of the SharedPreferences file that, in this class, holds only the pending installer
     * download id, so clear() on it drops exactly that id.
     */
    private static final String DOWNLOAD_PREFS = "downloadPrefs";

    private long splashDelay = 1000;
    public static final String FRAGMENT_INIT_TAG = "init_task_fragment";
    public static final String FRAGMENT_VERSION_TAG = "version_task_fragment";

    private static final String NOT_AUTHORIZED_DIALOG_TAG = "fragment_not_authorized_dialog";
    private static final String OUTDATED_DIALOG_TAG = "fragment_outdated_warning_dialog";
    private static final String DOWNLOAD_PACKAGE_DIALOG_TAG = "fragment_download_package_dialog";
    private static final String LOCATION_ALERT_DIALOG = "fragment_location_alert";

    private static final int MANAGE_ALL_FILES = 99;
    public static final String INIT_COMPLETED = "initCompleted";
    public static final String POST_CONTENT = "postContent";
    public static final String POST_TITLE = "postTitle";
    public static final String POST_IMAGE = "postImage";
    public static final String POST_LINK = "postLink";
    public static final String POST_IMAGE_SIZE = "postImageSize";
    public static final String POST_IMAGE_MTIME = "postImageMTime";
    /**
     * Day of month joined to the month and year taken from versionName to build the validity date
     * shown in the keyed build.
     */
    private static final String BREAK_DAY = "20";
    /**
     * Key of the pending installer download id; 0, the default used on every read, means no
     * download is pending.
     */
    private static final String DOWNLOAD_ID = "downloadId";
    boolean mBound = false;

    private FragmentManager fm;

    /**
     * Saved in onSaveInstanceState and read back in onCreate, so the continue button stays visible
     * after the activity is recreated.
     */
    boolean initCompleted = false;
    private ProgressBar initProgressBar;
    private TextView iniTextView;
    private TextView postTitleView;
    private TextView postContentView;
    private Button continueButton;
    private ImageView postImageView;
    private TextView progressView;
    private DownloadManager downloadManager;
    private PreferencesFacade downloadPrefs;

    @Override
    protected void onCreate(Bundle inBundle){
        super.onCreate(inBundle);

        setContentView(R.layout.activity_splash);
        //Crear chanel de descargas
        NotificationHelper.createDownloadChannel(this);

        // Opened before any branch below because both the pending-download check in onCreate and
        // the polling thread in resumeDownloadingProgressBar read it.
        downloadPrefs = new AndroidPreferences(this.getSharedPreferences(
                DOWNLOAD_PREFS, Context.MODE_PRIVATE));

        // One system service instance used to enqueue the installer, to query its progress and to
        // remove it.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        fm = getSupportFragmentManager();

        TextView sufLogoView = this.findViewById(R.id.sufLogoView);
        TextView posLogoView = this.findViewById(R.id.posLogoView);

        SpannableString sufName = new SpannableString(getResources().getString(R.string.app_name_suf));
        // The span covers the whole suffix string and draws it in the bundled bold font asset.
        sufName.setSpan(new CustomTypefaceSpan("SourceSansProBold", Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.bold.ttf")), 0, sufName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Numero de version
        SpannableString posName = new SpannableString(getResources().getString(R.string.app_name_pos));

        // If the package lookup throws, posName keeps the resource text; a null PackageInfo gives
        // "Map " followed by an empty version.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo != null ? pInfo.versionName : "";
            posName = new SpannableString("Map "+version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        posName.setSpan(new CustomTypefaceSpan("SourceSansProRegular", Typeface.createFromAsset(getAssets(), "fonts/source-sans-pro.regular.ttf")), 0, posName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sufLogoView.setText(sufName);
        posLogoView.setText(posName);

        postImageView = findViewById(R.id.postImageView);
        postTitleView = findViewById(R.id.postTitleView);
        postContentView = findViewById(R.id.postContentView);
        initProgressBar = findViewById(R.id.initProgressBar);
        iniTextView = findViewById(R.id.iniTextView);
        progressView = findViewById(R.id.progressView);

        continueButton = findViewById(R.id.continueButton);

        // The file is named after the class's simple name; onChangePost opens the same file, so
        // both read the post title, content, image and link from one place.
        final PreferencesFacade preferences = new AndroidPreferences(this.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));

        // Only for this app key is the stored post shown; each value falls back to a string
        // resource when nothing is stored.
        if (getResources().getString(R.string.app_name_key).equals("funade")){
            postTitleView.setText(preferences.getString(
                    POST_TITLE, getResources().getString(R.string.msg_post_title)));
            postContentView.setText(preferences.getString(
                    POST_CONTENT, getResources().getString(R.string.msg_post_content)));

            String postImage = preferences.getString(
                    POST_IMAGE, "");

            if (postImage != "") {
                // The image name is resolved under Constants.APP_FOLDER and decoded only if that
                // file exists; otherwise the image view keeps what the layout gives it.
                File imageFile = new File(Constants.APP_FOLDER + "/", postImage);
                if (imageFile.exists()) {
                    Bitmap imgBmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    postImageView.setImageBitmap(imgBmp);
                }
            }

        }

        TextView itripSerialView = findViewById(R.id.itripSerialView);
        itripSerialView.setText(Build.SERIAL);

        TextView itripUntilView = findViewById(R.id.itripUntilView);
        // Builds with any other key start initialization at once; the keyed build first shows a
        // validity date, then either resumes a pending installer download or runs the version
        // check.
        if (!getResources().getString(R.string.app_name_key).equals("itrip")){
            initializeApp();
        } else {
            // VERSIÓN
            try {
                String versionApp = "";
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionApp = pInfo.versionName;

                // versionName is read as two underscore-separated parts, month then year; with no
                // underscore, index 1 throws, the catch prints it and the until text is not set.
                String[] versionSegmented = versionApp.split("_");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The parsed date is day BREAK_DAY of that month, and one month is added before
                // display, so a month part of 12 rolls into January of the next year.
                // SimpleDateFormat is lenient by default, so out-of-range parts also roll forward
                // instead of failing.
                Date d = sdf.parse( versionSegmented[1]+"-"+versionSegmented[0]+"-"+BREAK_DAY );
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                cal.add(Calendar.MONTH, 1);

                d = cal.getTime();

                SimpleDateFormat dt1 = new SimpleDateFormat("dd/MM/yyyy");
                itripUntilView.setText(getResources().getString(R.string.msg_itrip_until)+" "+dt1.format(d));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A nonzero stored id means an installer download was started earlier; DownloadManager
            // is asked whether it still has a row for that id.
            if (downloadPrefs.getLong(DOWNLOAD_ID, 0) != 0) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadPrefs.getLong(DOWNLOAD_ID, 0));
                Cursor c = downloadManager.query(q);

                if (c != null) {
                    // The body runs at most once: when the cursor has a row, polling of that
                    // download resumes and the version check is not started here.
                    while (c.moveToFirst()) {
                        resumeDownloadingProgressBar();
                        break;
                    }
                    // With no row the system no longer knows the download, so the stale id is
                    // cleared and the version check runs instead.
                    if (!c.moveToFirst()) {
                        downloadPrefs.clear();
                        downloadPrefs.save();
                        checkAppVersion();
                    }
                    c.close();
                }
            } else {
                checkAppVersion();
            }
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing the splash after starting ITripActivity keeps it out of the back
                // stack.
                Intent intent = new Intent().setClass(
                        SplashActivity.this, ITripActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        });

        postImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target comes from the stored post link, with a built-in fallback address
                // when none is stored.
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(preferences.getString(
                                POST_LINK,
                                "http://www.shop.example/index.php?main_page=product_info&products_id=97")));
                startActivity(browserIntent);
            }
        });

        // Restores the button's visibility after recreation without waiting for the init callbacks
        // again.
        if (inBundle != null && inBundle.getBoolean(INIT_COMPLETED)) {
            initCompleted = true;
            continueButton.setVisibility(View.VISIBLE);
        }

        // Enabling is a separate gate from visibility: the button can be visible after
        // initialization yet stay disabled until the permissions are granted.
        if (checkAndRequestPermissions()) {
            continueButton.setEnabled(true);
        }

    }

    /**
     * Collects fine location and, from API level TIRAMISU on, notification permission when either
     * is missing. If any is missing, it requests them together and returns false, and the answer
     * arrives in onRequestPermissionsResult; it returns true only when nothing is missing.
     */
    private boolean checkAndRequestPermissions() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION );
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.POST_NOTIFICATIONS ) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    ITRIP_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Only grantResults[0] is checked: that is location when location was requested, and
            // notifications when only they were. A denial disables the button and shows the
            // location alert, whose close callback asks again.
            case ITRIP_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    continueButton.setEnabled(true);

                } else {
                    continueButton.setEnabled(false);
                    LocationAlertDialogFragment.newInstance().show(getSupportFragmentManager(), LOCATION_ALERT_DIALOG);
                }
                return;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INIT_COMPLETED, initCompleted);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles every download-complete broadcast received while resumed, whatever its id. On
     * success it moves a finished map file into place and sets download_id to 0 in the map and
     * tile map tables. On failure, or when the manager has no row for the id, it deletes the rows
     * that point at that id.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the broadcast carries no download id extra.
            Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor c = downloadManager.query(query);

            if (c.moveToFirst()) {
                int columnStatus = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (c.getInt(columnStatus) == DownloadManager.STATUS_SUCCESSFUL) {
                    // Shared by both updates below: a download_id of 0 marks the row as no longer
                    // downloading.
                    ContentValues values = new ContentValues();
                    values.put("download_id", 0);

                    Cursor cursor = getContentResolver().query(
                            IbcProvider.MAP_URI,
                            new String[]{"name"},
                            "download_id = ?",
                            new String[]{downloadId.toString()},
                            null
                    );

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            // The map name from the provider row names both the partial file,
                            // <name>.download in the app's Downloads directory, and the target,
                            // Documents/Maps/<name>.
                            File external = getExternalFilesDir (Environment.DIRECTORY_DOWNLOADS);
                            String mapName = cursor.getString (cursor.getColumnIndexOrThrow("name"));
                            File source = new File(external, mapName+".download");

                            // Move the finished map download into the Maps documents folder
                            if (source.exists()) {
                                try {
                                    // try-with-resources closes both streams before the source is
                                    // deleted; if the copy throws, the source file stays and the
                                    // error is only printed.
                                    try (FileInputStream in = new FileInputStream(source.getAbsolutePath());
                                         FileOutputStream out = new FileOutputStream(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/Maps/"+mapName)) {
                                        IOUtils.copy(in, out);
                                    }
                                    source.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        cursor.close();
                    }

                    // Runs whether or not a file was moved, so rows keyed by this id are reset
                    // even when the copy failed or no partial file existed.
                    getContentResolver().update(IbcProvider.MAP_URI, values, "download_id = ?", new String[]{downloadId.toString()});
                    getContentResolver().update(IbcProvider.TILEMAP_URI, values, "download_id = ?", new String[]{downloadId.toString()});

                } else {
                    // Any final status other than successful deletes the rows for this id instead
                    // of resetting them.
                    getContentResolver().delete(IbcProvider.MAP_URI, "download_id = ?", new String[]{downloadId.toString()});
                    getContentResolver().delete(IbcProvider.TILEMAP_URI, "download_id = ?", new String[]{downloadId.toString()});
                }
            } else {
                getContentResolver().delete(IbcProvider.MAP_URI, "download_id = ?", new String[]{downloadId.toString()});
                getContentResolver().delete(IbcProvider.TILEMAP_URI, "download_id = ?", new String[]{downloadId.toString()});
            }
            c.close();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the two calls stay paired; unregistering
        // a receiver that is not registered throws.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Download-complete broadcasts are received only while this activity is resumed. They come
        // from the system's download provider, another app, so the receiver is exported.
        registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }


    @Override
    public void onProgressUpdate(int percent) {
        // Shows the progress reported by the init fragment as both the bar position and a percent
        // label.
        initProgressBar.setProgress(percent);
        progressView.setText(Integer.toString(percent)+"%");

    }

    @Override
    public void onPostExecute() {
        // Marks initialization done and reveals the continue button; onSaveInstanceState keeps the
        // flag across recreation.
        iniTextView.setText(getResources().getString(R.string.label_completed));
        initCompleted = true;
        continueButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onNotAuthorized(int warning) {
        // The warning code from the init task is passed straight to the dialog.
        NotAuthorizedDialogFragment.newInstance(warning).show(getSupportFragmentManager(), NOT_AUTHORIZED_DIALOG_TAG);
    }

    @Override
    public void onNotAuthorizedShowed() {
        // The splash closes once the not-authorized dialog reports it was shown, so the user
        // cannot continue.
        finish();
    }

    @Override
    public void onWarningShowed() {

    }

    /**
     * Rereads the post title and content from the same preferences file as onCreate and posts the
     * view updates with runOnUiThread, so they are applied on the UI thread whichever thread calls
     * this; the post image is not reloaded here.
     */
    @Override
    public void onChangePost() {
        final PreferencesFacade preferences = new AndroidPreferences(this.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));

        runOnUiThread(new Runnable(){
            public void run() {
                postTitleView.setText(preferences.getString(
                        POST_TITLE, getResources().getString(R.string.msg_post_title)));
                postContentView.setText(preferences.getString(
                        POST_CONTENT, getResources().getString(R.string.msg_post_content)));
            }
        });


    }

    @Override
    public void onOutdatedWarning(String outdatedMsg) {
        OutdatedWarningDialogFragment.newInstance(outdatedMsg).show(getSupportFragmentManager(), OUTDATED_DIALOG_TAG);
    }

    @Override
    public void onNewVersion(String newVersion) {
        // The dialog reports the user's choice through the DownloadPackageListener methods of this
        // activity.
        DownloadPackageDialogFragment.newInstance(newVersion).show(getSupportFragmentManager(), DOWNLOAD_PACKAGE_DIALOG_TAG);
    }

    @Override
    public void onCurrentVersion() {
        // Both an up-to-date result and a declined update lead to initializeApp, so in the keyed
        // build the version check comes before initialization.
        initializeApp();
    }

    @Override
    public void onCancelDownloadPackage() {
        initializeApp();
    }

    /**
     * Adds the headless init fragment only when the fragment manager holds none under its tag, so
     * repeated calls or a recreated activity do not add a second one.
     */
    private void initializeApp() {
        iniTextView.setText(getResources().getString(R.string.label_initializing));
        InitTaskFragment initTaskFragment = (InitTaskFragment) fm.findFragmentByTag(FRAGMENT_INIT_TAG);

        if (initTaskFragment == null) {
            initTaskFragment = new InitTaskFragment();
            fm.beginTransaction()
                    .add(initTaskFragment, FRAGMENT_INIT_TAG)
                    .commit();
        }
    }

    private void checkAppVersion() {
        // Same lookup-by-tag pattern as initializeApp: a version-check fragment already held by
        // the fragment manager is reused rather than added again.
        CheckVersionFragment mVersionFragment = (CheckVersionFragment) fm.findFragmentByTag(FRAGMENT_VERSION_TAG);

        if (mVersionFragment == null) {
            mVersionFragment = new CheckVersionFragment();
            fm.beginTransaction()
                    .add(mVersionFragment, FRAGMENT_VERSION_TAG)
                    .commit();
        }
    }

    @Override
    public void onInitDownloadPackage(String fileName) {
        File destination = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.app_name_suf)+"_installer");
        if (destination.exists())
            destination.delete();

        // The file name from the version check is placed into a fixed download path as
        // iTrip_<fileName>.apk.
        String host = "http://downloads.example:8081/iTrip/web/current/";
        String url = host + "iTrip_"+fileName+".apk";

        Uri destUri = Uri.parse(url);

        // Allowed over Wi-Fi or mobile data but not while roaming; the file is written to the
        // app's Downloads directory as <app_name_suf>_installer.apk, the name
        // resumeDownloadingProgressBar later opens.
        DownloadManager.Request request = new DownloadManager.Request(destUri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(getResources().getString(R.string.label_downloading)+" iTrip_"+fileName+".apk")
                .setDescription(getResources().getString(R.string.msg_downloading_upgrade)+ " - "+ getResources().getString(R.string.app_name_suf)+"_"+fileName+".apk")
                .setShowRunningNotification(true)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, getResources().getString(R.string.app_name_suf)+"_installer.apk");

        long dlId = downloadManager.enqueue(request);

        // The id is saved before polling starts because the polling thread reads it from these
        // preferences on every pass; it also lets onCreate pick the download up again after a
        // restart.
        downloadPrefs.putLong(DOWNLOAD_ID, dlId);
        downloadPrefs.save();

        resumeDownloadingProgressBar();
    }


    /**
     * Only when a network is connected, deletes earlier copies and enqueues two PDF downloads into
     * the app's Downloads directory. Their ids are not stored, so the installer tracking is
     * untouched, though the completion receiver still gets their broadcasts.
     */
    private void downloadITripSupportFiles() {
        if( internetConnected()){
            System.out.println("BAJANDO ARCHIVOS");
            File determinantesDestination = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "determinantes.pdf");
            File pronosticoDestination = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pronostico.pdf");

            if (determinantesDestination.exists())
                determinantesDestination.delete();

            if (pronosticoDestination.exists())
                pronosticoDestination.delete();

            String determinantesUrl = "http://www.mecon.gov.ar/download/puertos/internet.pdf";

            Uri determinantesUri = Uri.parse(determinantesUrl);

            DownloadManager.Request determinantesRequest = new DownloadManager.Request(determinantesUri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.label_downloading)+" Determinantes.pdf")
                    .setDescription(getResources().getString(R.string.msg_downloading_upgrade)+ " - archivo de Determinantes")
                    .setShowRunningNotification(true)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "determinantes.pdf");

            downloadManager.enqueue(determinantesRequest);

            String pronosticoUrl = "http://www.hidro.gov.ar/oceanografia/pronostico/pronostico.pdf";

            Uri pronosticoUri = Uri.parse(pronosticoUrl);

            DownloadManager.Request pronosticoRequest = new DownloadManager.Request(pronosticoUri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle(getResources().getString(R.string.label_downloading)+" Pronostico.pdf")
                    .setDescription(getResources().getString(R.string.msg_downloading_upgrade)+ " - archivo de Pronostico")
                    .setShowRunningNotification(true)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "pronostico.pdf");

            downloadManager.enqueue(pronosticoRequest);
        }
    }

    /**
     * Same test as internetConnected: true only when an active network exists and reports that it
     * is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean internetConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Starts a background thread that queries the stored download id on each pass and posts the
     * percentage to the UI thread. It stops when the download succeeds, pauses, fails or no longer
     * exists, and in each of those cases the stored id is cleared.
     */
    public void resumeDownloadingProgressBar() {
        Thread downloadThread = new Thread(new Runnable() {
            public void run() {
                boolean downloading = true;

                // Poll the download until it succeeds, pauses, fails or disappears
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadPrefs.getLong(DOWNLOAD_ID, 0));

                    Cursor c = downloadManager.query(q);

                    if (c.moveToFirst()) {
                        // Multiplying before dividing, in long arithmetic, keeps the integer
                        // percentage exact: 512 of 2048 bytes gives 51200 / 2048 = 25.
                        final int dlProgress = (int) ((c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100) / (c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iniTextView.setText(getResources().getString(R.string.label_downloading));
                                initProgressBar.setProgress(dlProgress);
                                progressView.setText(Integer.toString(dlProgress) + "%");
                            }
                        });
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Cleared before the install prompt, so a restart does not try to
                            // resume a download that already finished.
                            downloadPrefs.clear();
                            downloadPrefs.save();

                            File installerFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.app_name_suf)+"_installer.apk");

                            // The installer is offered only when its package name and signer set
                            // match the running app; otherwise the downloaded file is deleted.
                            if (isSignedLikeInstalledApp(installerFile)) {
                                // A content URI from the app's FileProvider: a file URI throws on Android 7 and later.
                                Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(SplashActivity.this, "ibc.mobile.agroformap.provider", installerFile), "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                startActivity(promptInstall);
                            } else {
                                installerFile.delete();
                            }
                            downloading = false;
                        } else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_FAILED) {
                            // A paused download is cancelled and forgotten, not resumed, as is a
                            // failed one.
                            if (downloadPrefs.getLong(DOWNLOAD_ID, 0) != 0)
                                downloadManager.remove(downloadPrefs.getLong(DOWNLOAD_ID, 0));

                            downloadPrefs.clear();
                            downloadPrefs.save();
                            downloading = false;
                        }
                    } else {
                        // No row for the id means the manager dropped the download, so tracking
                        // stops and the id is forgotten.
                        downloadPrefs.clear();
                        downloadPrefs.save();
                        downloading = false;
                    }

                    c.close();
                }
            }
        });

        downloadThread.start();
    }

    /**
     * Returns true only if the archive parses, both sides carry at least one signature, the
     * archive's package name equals this app's, and the two signatures match as sets, so their
     * order and any duplicates do not matter. Any exception yields false.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed == null || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            if (!getPackageName().equals(archive.packageName)) {
                return false;
            }
            Set<Signature> archiveSigs = new HashSet<>();
            for (Signature s : archive.signatures) archiveSigs.add(s);
            Set<Signature> installedSigs = new HashSet<>();
            for (Signature s : installed.signatures) installedSigs.add(s);
            return archiveSigs.equals(installedSigs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closing the location alert asks for the permissions again, so each denial leads back through
     * onRequestPermissionsResult to the alert.
     */
    @Override
    public void onCloseLocationAlertDialog() {
        if (checkAndRequestPermissions()) {
            continueButton.setEnabled(true);
        }
    }
}
