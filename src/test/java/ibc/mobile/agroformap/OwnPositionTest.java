/*
 * Drives the running map screen under Robolectric by feeding GPS fixes through AppDriver and
 * checking what the user would see. It covers the own-position marker's place and rotation, the
 * info boxes, follow-me centring, the right-drawer toggles and the brightness dialog. Before each
 * test, startApp presses the splash screen through to a fresh main activity. Every fix goes
 * through feed, which blocks until the marker stands on the new point, so later assertions read a
 * screen that has already taken the fix. The helpers look up the map fragment, its layer list and
 * its info grid each time they are called, and read the marker's rotation by reflection.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ibc.mobile.agroformap.fragments.MapFragment;
import ibc.mobile.agroformap.overlay.RotatingMarker;
import ibc.mobile.agroformap.viewmodels.DataViewModel;
import ibc.mobile.agroformap.views.CustomRotateView;

@RunWith(RobolectricTestRunner.class)
public class OwnPositionTest {

    /**
     * Main activity reached through the splash screen; rebuilt before every test.
     */
    private ITripActivity main;
    /**
     * View model read for the connection state, taken from the application's own store and factory
     * rather than from an activity.
     */
    private DataViewModel data;

    @Before
    public void startApp() {
        // Starts the splash activity and clicks its continue button, giving back the main activity
        // that opens next.
        main = AppDriver.pressContinue(AppDriver.startSplash(true));
        ITripApplication app = (ITripApplication) main.getApplication();
        data = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
    }

    @Test
    public void twoFixesMoveTheMarkerAndFillPositionAndSpeedBoxes() {
        // A bearing precision is set; the course, in whole degrees, still shows in its box.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("bearings_precision", 1).commit();
        // 5 m/s shows as 18.0km/h (5 × 3.6). 40.5, -3.25 shows as 40°30.000'N and 3°15.000'W: each
        // fraction of a degree times 60 gives the minutes.
        feed(40.5, -3.25, 5f, 90f);
        RotatingMarker marker = marker();
        // The marker turns to the course of the fix.
        assertEquals(90f, rotation(marker), 0f);
        assertEquals("[position=40\u00B030.000'N\n3\u00B015.000'W, speed=18.0km/h, course=90\u00B0]",
                boxTexts().toString());

        // A southern, eastern fix checks the hemisphere letters: 0.6037° × 60 = 36.222', so
        // -34.6037 reads 34°36.222'S.
        feed(-34.6037, 58.25, 10f, 200f);
        // The marker found after the first fix is read again, so the test expects that same layer
        // to be updated in place.
        assertEquals(200f, rotation(marker), 0f);
        assertEquals("[position=34\u00B036.222'S\n58\u00B015.000'E, speed=35.9km/h, course=200\u00B0]",
                boxTexts().toString());
    }

    @Test
    public void noFixForEightSecondsTurnsTheConnectionStateFalse() throws Exception {
        feed(40.5, -3.25, 5f, 90f);
        // Runs 2.5 s of main-looper time so that posted work runs and the connection state can
        // turn true.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(AppDriver.waitUntil(() -> Boolean.TRUE.equals(data.getConnState().getValue())));
        // Lets 8.1 s of real time pass, just over the eight seconds in the test name, then idles
        // the looper again so queued work runs.
        Thread.sleep(8100);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(AppDriver.waitUntil(() -> Boolean.FALSE.equals(data.getConnState().getValue())));
        // Losing the connection resets the marker's rotation to 0 but keeps its last position.
        assertEquals(0f, rotation(marker()), 0f);
        assertEquals(new LatLong(40.5, -3.25), marker().getLatLong());
    }

    @Test
    public void followMeCentresOnTheFixAndAPanTurnsItOff() {
        feed(40.5, -3.25, 5f, 90f);
        MapView mapView = mapView();
        ImageView follow = map().getView().findViewById(R.id.snapToLocationView);
        // Clicking the follow button switches its icon to the active drawable and centres the map
        // on the last fix at once.
        follow.performClick();
        assertEquals(R.drawable.goto_tool_act, shadowOf(follow.getDrawable()).getCreatedFromResId());
        assertEquals(new LatLong(40.5, -3.25), mapView.getModel().mapViewPosition.getCenter());
        // While follow-me is on, each new fix recentres the map.
        feed(40.6, -3.3, 5f, 90f);
        assertEquals(new LatLong(40.6, -3.3), mapView.getModel().mapViewPosition.getCenter());

        // A slow drag: the finger rests before it lifts, so no fling follows.
        long t = SystemClock.uptimeMillis();
        // The finger moves 120 × 140 pixels in 100 ms, then rests on the last point for 300 ms and
        // lifts 100 ms later, so its speed at lift-off is zero.
        float[][] path = {{100, 100}, {160, 170}, {220, 240}, {220, 240}, {220, 240}};
        long[] at = {0, 50, 100, 400, 500};
        for (int i = 0; i < path.length; i++) {
            // The first event is DOWN, the last is UP and the rest are MOVE; all share the down
            // time t.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + at[i], action, path[i][0], path[i][1], 0));
        }
        // A user pan turns follow-me off and puts the inactive icon back.
        assertFalse(map().isSnapToLocationEnabled());
        assertEquals(R.drawable.goto_tool, shadowOf(follow.getDrawable()).getCreatedFromResId());
        LatLong panned = mapView.getModel().mapViewPosition.getCenter();
        // Later fixes no longer move the centre away from where the pan left it.
        feed(40.7, -3.35, 5f, 90f);
        assertEquals(panned, mapView.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void eachRightDrawerToggleFlipsItsStateAndButton() {
        // Opens the right drawer that holds the toggle buttons.
        map().getView().findViewById(R.id.rightMenuButton).performClick();
        // The three arrays run in parallel: index i gives a button, its active drawable and its
        // inactive drawable.
        int[] buttons = {R.id.northFixedButton, R.id.screenOffsetButton, R.id.xtkBarButton, R.id.trueMotionButton,
                R.id.ringsButton, R.id.invertButton};
        int[] active = {R.drawable.north_active, R.drawable.offset_active, R.drawable.xtk_active,
                R.drawable.motion_active, R.drawable.ring_active, R.drawable.invert_active};
        int[] inactive = {R.drawable.north_inactive, R.drawable.offset_inactive, R.drawable.xtk_inactive,
                R.drawable.motion_inactive, R.drawable.ring_inactive, R.drawable.invert_inactive};
        // The first pass clicks every button on and the second clicks each one off again, so every
        // toggle is checked both ways.
        for (boolean on : new boolean[]{true, false}) {
            for (int i = 0; i < buttons.length; i++) {
                ImageButton button = main.findViewById(buttons[i]);
                button.performClick();
                // Waits for background work started by the click before reading the icon.
                AppDriver.waitForBackground();
                assertEquals(on ? active[i] : inactive[i], shadowOf(button.getDrawable()).getCreatedFromResId());
            }
            assertEquals(on, main.isNorthFixed());
            assertEquals(on, main.isScreenOffset());
            assertEquals(on, main.isXtkBarVisible());
            assertEquals(on, main.isTrueMotionEnabled());
            assertEquals(on, main.isRingsEnabled());
            // The invert state is read from the day/night preferences file, not from an activity
            // getter.
            assertEquals(on, main.getSharedPreferences(ITripActivity.DAYNIGHT_SETTING, 0).getBoolean(ITripActivity.INVERT, false));
            // The cross-track bar is shown or taken out of layout together with its toggle.
            assertEquals(on ? View.VISIBLE : View.GONE, map().getView().findViewById(R.id.xtkBar).getVisibility());
            if (on) {
                // Rings and true-motion vectors follow the next fix, from their preferences' defaults.
                feed(40.5, -3.25, 5f, 90f);
                // Only visible polylines with exactly two points count as vectors, so other
                // polylines on the map are not counted.
                int circles = 0;
                int vectors = 0;
                for (Layer layer : mapView().getLayerManager().getLayers()) {
                    circles += layer instanceof Circle ? 1 : 0;
                    vectors += layer instanceof Polyline && layer.isVisible() && ((Polyline) layer).getLatLongs().size() == 2 ? 1 : 0;
                }
                assertEquals(3, circles);
                assertEquals(2, vectors);
            }
        }

        // The brightness dialog's seek bar maps progress to progress / 100: 70 gives 0.7, which is
        // both saved and applied to the window.
        main.findViewById(R.id.brightnessButton).performClick();
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.brightnessControl);
        bar.setProgress(70);
        assertEquals(0.7f, main.getSharedPreferences(ITripActivity.BRIGHTNESS_SETTING, 0)
                .getFloat(ITripActivity.BRIGHTNESS_VALUE, 0f), 0.001f);
        assertEquals(0.7f, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void northFixedRemakesTheMapScreenWithTheRotatingView() {
        map().getView().findViewById(R.id.rightMenuButton).performClick();
        main.findViewById(R.id.northFixedButton).performClick();
        // Turning north-fixed on rebuilds the map screen. Once the background work is done, the
        // map view sits inside the rotating view.
        AppDriver.waitForBackground();
        CustomRotateView rotateView = map().getView().findViewById(R.id.rotateView);
        assertSame(rotateView, mapView().getParent());
        feed(40.5, -3.25, 5f, 120f);
        // The rotating view takes its heading from the bearing of the fix.
        assertEquals(120f, rotateView.getHeading(), 0f);
    }

    @Test
    public void draggingABoxOntoTheNextSavesTheNewOrder() {
        // A fix comes first so the info grid has its boxes laid out with real positions.
        feed(40.5, -3.25, 5f, 90f);
        RecyclerView grid = map().getView().findViewById(R.id.infoGrid);
        View first = grid.getChildAt(0);
        // Touch points are on the vertical centre of the first box. The drag starts at its
        // horizontal centre and ends one box width plus 10 pixels to the right, over the next box.
        float y = first.getTop() + first.getHeight() / 2f;
        float x0 = first.getLeft() + first.getWidth() / 2f;
        float x1 = x0 + first.getWidth() + 10;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Held past the long-press timeout, the box is picked up; the first move goes to the drag.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A 5-pixel move starts the drag; the next move carries the box over its neighbour.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1050, MotionEvent.ACTION_MOVE, x0 + 5, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x1, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x1, y, 0));
        AppDriver.waitForBackground();
        // The new order is saved as a JSON array of box keys: position and speed swap places and
        // course stays last.
        assertEquals("[\"speed\",\"position\",\"course\"]",
                PreferenceManager.getDefaultSharedPreferences(main).getString("informacion_set", null));
        // The grid redraws with the speed box first.
        assertTrue(boxTexts().get(0).startsWith("speed="));
    }

    @Test
    public void gpsModeItemStartsTheInternalGpsAndShowsItsShortTitle() {
        MenuItem mode = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_gps_mode);
        // The title is blanked first so the assertion sees the title set by choosing the mode, not
        // a leftover one.
        mode.setTitle("");
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_gps_mode_gpsint));
        AppDriver.waitForBackground();
        assertEquals(main.getString(R.string.gps_mode_gpsint_abr), mode.getTitle().toString());
        // With the internal GPS mode on, a fix must still reach the marker; feed asserts that.
        feed(40.5, -3.25, 5f, 90f);
    }

    private void feed(double lat, double lon, float speed, float bearing) {
        // Sends one fix and blocks until the marker stands on its point, failing with the message
        // if it never gets there. LatLong equality compares the coordinates.
        AppDriver.fix(main, lat, lon, speed, bearing);
        LatLong at = new LatLong(lat, lon);
        assertTrue("fix reached the marker", AppDriver.waitUntil(() -> at.equals(marker().getLatLong())));
    }

    private MapFragment map() {
        // Looked up by tag on each call, so a map screen that has been rebuilt is picked up.
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag(ITripActivity.MAP_FRAGMENT_TAG);
    }

    private MapView mapView() {
        return map().getView().findViewById(R.id.mapView);
    }

    /**
     * Returns the first RotatingMarker in the map's layer list, or null when none has been added.
     */
    private RotatingMarker marker() {
        for (Layer layer : mapView().getLayerManager().getLayers()) {
            if (layer instanceof RotatingMarker) {
                return (RotatingMarker) layer;
            }
        }
        return null;
    }

    /**
     * Reads the marker's private rotation field by reflection. A missing or unreadable field fails
     * the test as an AssertionError instead of a checked exception.
     */
    private static float rotation(RotatingMarker marker) {
        try {
            Field f = RotatingMarker.class.getDeclaredField("rotation");
            f.setAccessible(true);
            return f.getFloat(marker);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lists each visible box as label=value in child order, so the whole grid can be compared with
     * one toString.
     */
    private List<String> boxTexts() {
        RecyclerView grid = map().getView().findViewById(R.id.infoGrid);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View box = grid.getChildAt(i);
            texts.add(((TextView) box.findViewById(R.id.labelView)).getText() + "=" + ((TextView) box.findViewById(R.id.mainTextView)).getText());
        }
        return texts;
    }
}
