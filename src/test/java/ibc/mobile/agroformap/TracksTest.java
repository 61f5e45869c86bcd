package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Polyline;

import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.fragments.MapFragment;
import ibc.mobile.agroformap.services.LocationService;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    @Test
    public void recordingKeepsTheFixesThatPassBothIntervalsAndTheStopDialogNamesTheTrack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("trackingSeconds", 3).putInt("trackingMeters", 20).commit();
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        shadowOf(main).clickMenuItem(R.id.action_rec_track);
        idleService(main);
        MenuItem rec = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_rec_track);
        assertEquals(R.drawable.menu_rec_active, shadowOf(rec.getIcon()).getCreatedFromResId());

        fix(main, -25.3000, -57.6000);      // first point: kept
        fix(main, -25.3010, -57.6000);      // 111 m on, under 3 s: dropped
        AppDriver.waitForBackground();
        Thread.sleep(3100);
        fix(main, -25.3001, -57.6000);      // 3 s on, 11 m: dropped
        fix(main, -25.3020, -57.6000);      // 3 s on, 222 m: kept
        AppDriver.waitForBackground();
        MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentByTag(ITripActivity.MAP_FRAGMENT_TAG);
        Polyline recordLine = ReflectionHelpers.getField(map, "recordLine");
        assertTrue(recordLine.getLatLongs().contains(new LatLong(-25.3020, -57.6000)));

        shadowOf(main).clickMenuItem(R.id.action_rec_track);
        AppDriver.waitForBackground();
        assertEquals(R.drawable.menu_rec, shadowOf(rec.getIcon()).getCreatedFromResId());
        AlertDialog alert = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ITripActivity.TRACK_RECORDED_DIALOG_TAG)).getDialog();
        ((EditText) alert.findViewById(R.id.nameView)).setText("Ridge walk");
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitForBackground();

        Cursor track = main.getContentResolver().query(IbcProvider.TRACK_URI, new String[]{"_id", "name"}, null, null, null);
        assertEquals(1, track.getCount());
        track.moveToFirst();
        assertEquals("Ridge walk", track.getString(1));
        Cursor points = main.getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude"},
                "track_id = ?", new String[]{track.getString(0)}, "_id");
        assertEquals(2, points.getCount());
        points.moveToLast();
        assertEquals(-25.3020, points.getDouble(0), 1e-9);
    }

    /** Feeds one GPS fix 2 s after the last and waits until the service has handled it. */
    static void fix(ITripActivity main, double lat, double lon) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        idleService(main, false);
    }

    /** Runs what the service's location and tracking threads have queued, then the main thread. */
    static void idleService(ITripActivity main) {
        idleService(main, true);
    }

    static void idleService(ITripActivity main, boolean andMain) {
        LocationService service = ReflectionHelpers.getField(main, "mService");
        for (String name : new String[]{"mHandlerThread", "trkHandlerThread"}) {
            HandlerThread thread = ReflectionHelpers.getField(service, name);
            shadowOf(thread.getLooper()).idle();
        }
        if (andMain) {
            AppDriver.waitForBackground();
        }
    }
}
