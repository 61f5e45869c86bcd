package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.Constants;

/** Drives the app as a user and the system would: launcher start, permission answer, Continue. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the launcher activity and answers its permission request; waits for the init task. */
    public static SplashActivity startSplash(boolean allow) {
        deviceStorage();
        startWorkManager();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        answerPermissionRequest(splash, allow);
        waitForBackground();
        return splash;
    }

    /** Answers the activity's last permission request as the user would, "allow" or "deny". */
    public static void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // the system's permission screen, started for the request, is answered and gone
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * On a device, external storage holds the public Documents folder where Constants puts the app's
     * folders. Robolectric gives each test other folders, while Constants and FileProvider keep the first
     * ones they see: this test's storage is put at the folder that Constants holds, and FileProvider
     * reads its roots again.
     */
    private static void deviceStorage() {
        Path root = Paths.get(Constants.APP_FOLDER).getParent().getParent();
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * The system creates the manifest's providers as the app starts, Robolectric only a provider that is asked
     * for: create the startup provider that initializes WorkManager, with nothing kept from an earlier test.
     */
    private static void startWorkManager() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "ibc.mobile.agroformap.androidx-startup");
    }

    /** Presses Continue and starts the activity it asks for, with the location service it starts and binds. */
    public static ITripActivity pressContinue(SplashActivity splash) {
        ((Button) splash.findViewById(R.id.continueButton)).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ITripActivity main = launchMain(next);
        return main;
    }

    /**
     * Starts ITripActivity as the system would: Robolectric creates no service by itself, so the real
     * LocationService is created here, its binder handed to bindService and the start request delivered.
     */
    public static ITripActivity launchMain(Intent intent) {
        return startMain(intent).get();
    }

    /** launchMain, giving the activity's controller so that a test can pause and resume it. */
    public static ActivityController<ITripActivity> startMain(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.get().onBind(new Intent(app, LocationService.class)));
        ActivityController<ITripActivity> main = Robolectric.buildActivity(ITripActivity.class, intent).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        waitForBackground();
        return main;
    }

    /** Lets background tasks (AsyncTask, loaders) finish and runs what they post to the main thread. */
    public static void waitForBackground() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds, for up to 20 s (workers, servers and services run on their own threads). */
    public static boolean waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** The location service that the activity has bound. */
    public static LocationService service(ITripActivity main) {
        return ReflectionHelpers.getField(main, "mService");
    }

    /**
     * Feeds one GPS fix through the location stand-in, 2 s (the request interval) after the last, and runs what the
     * service's location, tracking and routing threads queue for it, then the main thread.
     */
    public static void fix(ITripActivity main, double lat, double lon, float speed, float bearing) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        idleService(main);
    }

    /** Runs what the location service's own threads have queued, then what is due on the main thread. */
    public static void idleService(ITripActivity main) {
        LocationService service = service(main);
        for (String name : new String[]{"mHandlerThread", "trkHandlerThread", "rouHandlerThread"}) {
            shadowOf(((HandlerThread) ReflectionHelpers.getField(service, name)).getLooper()).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Clicks a row of the left drawer (0 map, 1 base maps). */
    public static void leftDrawerRow(ITripActivity main, int row) {
        clickRow(main.findViewById(R.id.drawerListView), row);
    }

    /** Clicks a row of the right drawer (0 tracks, 1 waypoints, 2 routes). */
    public static void rightDrawerRow(ITripActivity main, int row) {
        clickRow(main.findViewById(R.id.rightDrawerListView), row);
    }

    private static void clickRow(ListView list, int row) {
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        waitForBackground();
    }

    /** Picks the menu item and answers the document picker it starts with the document, as the system would. */
    public static void pickDocument(Activity activity, int menuId, Uri document) {
        shadowOf(activity).clickMenuItem(menuId);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        waitForBackground();
    }

    /** A file of the app's Downloads folder with the content, as the picker hands it on: a content URI. */
    public static Uri document(String name, byte[] content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        Files.write(file.toPath(), content);
        return contentUri(file);
    }

    /** The content URI that gives the file's name, size and bytes. */
    public static Uri contentUri(File file) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "ibc.mobile.agroformap.provider", file);
    }

    /** The provider's rows in _id order, each the columns' values joined by "|". */
    public static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, null, null, "_id")) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
