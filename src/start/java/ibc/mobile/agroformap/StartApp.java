package ibc.mobile.agroformap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ibc.standin.TileServer;

/**
 * The start command (mvn -B -Pstart test): opens the app as a user does and writes each screen to
 * target/screens/. It plays the system's part only: it resolves and starts the launcher activity,
 * answers the permission request "allow", presses Continue and starts what Continue asks for
 * with the real LocationService (AppDriver.launchMain).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        // the online base map's tiles come from the stand-in on this machine (README)
        TileServer tiles = TileServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity first = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        AppDriver.waitForBackground();
        screen(first, "1-splash-asking");

        AppDriver.answerPermissionRequest(first, true);
        AppDriver.waitForBackground();
        screen(first, "2-splash-allowed");

        first.findViewById(R.id.continueButton).performClick();
        Activity main = AppDriver.launchMain(shadowOf(first).getNextStartedActivity());
        // the map's tiles come in on its own threads: a few rounds more once the first are served
        for (int round = 0, served = -1; round < 20 && (served < 0 || round < served + 3); round++) {
            AppDriver.waitForBackground();
            if (served < 0 && !tiles.requests.isEmpty()) {
                served = round;
            }
        }
        screen(main, "3-main-map");
        tiles.stop();
    }

    /** Prints which activity and fragments show and writes the window as a PNG. */
    private static void screen(Activity activity, String name) throws IOException {
        StringBuilder shown = new StringBuilder();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    shown.append(shown.length() == 0 ? "" : ", ").append(f.getClass().getSimpleName());
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // the map view shows the frame its layers finished at the draw after the one that took it
        root.draw(new Canvas(bitmap));
        AppDriver.waitForBackground();
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File png = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START " + name + ": activity " + activity.getClass().getSimpleName()
                + ", fragments shown: " + (shown.length() == 0 ? "none" : shown) + " -> " + png.getPath());
    }
}
