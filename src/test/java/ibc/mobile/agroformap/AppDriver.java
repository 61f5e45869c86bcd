package ibc.mobile.agroformap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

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
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.get().onBind(new Intent(app, LocationService.class)));
        ITripActivity main = Robolectric.buildActivity(ITripActivity.class, intent).setup().get();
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
}
