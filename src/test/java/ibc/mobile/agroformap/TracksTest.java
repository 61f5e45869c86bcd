/*
 * Robolectric tests for recorded tracks: recording with distance and time filters, the track
 * list's rows, showing and centring a track on the map, sharing one as KMZ, and deleting one or
 * all. Most tests seed rows straight into IbcProvider's track and trackpoint tables with
 * seedTrack, open the list from the right drawer with openTrackList, and find a row by track id
 * with rowOf. They then act on that row and check the provider, the list or the map's layers. Rows
 * are only found after openTrackList has measured and laid out the list, and
 * AppDriver.waitForBackground follows each action whose result is checked.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;

import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.dialogs.TrackRecordingDeleteDialogFragment;
import ibc.mobile.agroformap.fragments.MapFragment;
import ibc.mobile.agroformap.overlay.RotatingMarker;
import ibc.mobile.agroformap.utils.MapUtils;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    @Test
    public void recordingKeepsTheFixesThatPassBothIntervalsAndTheStopDialogNamesTheTrack() throws Exception {
        // Set before the activity starts: a fix is kept only when at least 5 s and 20 m separate
        // it from the last kept one, as the four fixes below show.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("trackingSeconds", 5).putInt("trackingMeters", 20).commit();
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        shadowOf(main).clickMenuItem(R.id.action_rec_track);
        AppDriver.idleService(main);
        AppDriver.waitForBackground();
        MenuItem rec = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_rec_track);
        // The record item's icon is how the test knows recording began.
        assertEquals(R.drawable.menu_rec_active, shadowOf(rec.getIcon()).getCreatedFromResId());

        AppDriver.fix(main, -25.3000, -57.6000, 0f, 0f);   // first point: kept
        AppDriver.fix(main, -25.3010, -57.6000, 0f, 0f);   // 111 m on, under 5 s: dropped
        AppDriver.waitForBackground();
        // Real time has to pass the 5 s interval; 5100 ms leaves a margin, so this test takes over
        // five seconds.
        Thread.sleep(5100);
        // Distances count from the last kept fix, the first one, and not from the dropped second:
        // 0.0001 degrees of latitude is about 11 m, under the 20 m limit.
        AppDriver.fix(main, -25.3001, -57.6000, 0f, 0f);   // 5 s on, 11 m: dropped
        AppDriver.fix(main, -25.3020, -57.6000, 0f, 0f);   // 5 s on, 222 m: kept
        AppDriver.waitForBackground();
        // recordLine is a private field of MapFragment, read by reflection; it must hold the
        // fourth fix.
        Polyline recordLine = ReflectionHelpers.getField(map(main), "recordLine");
        assertTrue(recordLine.getLatLongs().contains(new LatLong(-25.3020, -57.6000)));

        shadowOf(main).clickMenuItem(R.id.action_rec_track);
        AppDriver.waitForBackground();
        assertEquals(R.drawable.menu_rec, shadowOf(rec.getIcon()).getCreatedFromResId());
        // Stopping shows the naming dialog under TRACK_RECORDED_DIALOG_TAG.
        AlertDialog alert = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ITripActivity.TRACK_RECORDED_DIALOG_TAG)).getDialog();
        ((EditText) alert.findViewById(R.id.nameView)).setText("Ridge walk");
        // The negative button is the one that stores the typed name, as the query below checks.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitForBackground();

        Cursor track = main.getContentResolver().query(IbcProvider.TRACK_URI, new String[]{"_id", "name"}, null, null, null);
        assertEquals(1, track.getCount());
        track.moveToFirst();
        assertEquals("Ridge walk", track.getString(1));
        Cursor points = main.getContentResolver().query(IbcProvider.TRACKPOINT_URI, new String[]{"latitude"},
                "track_id = ?", new String[]{track.getString(0)}, "_id");
        // Two rows, the first and fourth fixes, ordered by _id so the last one is the fourth.
        assertEquals(2, points.getCount());
        points.moveToLast();
        assertEquals(-25.3020, points.getDouble(0), 1e-9);
    }

    @Test
    public void theListShowsPointsAndLengthAndMarksTheTrackBeingRecordedAbove127() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // Three points 0.01 degrees of latitude apart, each span about 1.11 km, so the row shows 3
        // points, 2.2km, and 00:02:00 from stamps one minute apart.
        seedTrack(main, 200, "Creek", 0, new double[][]{{-25.30, -57.60}, {-25.31, -57.60}, {-25.32, -57.60}});
        shadowOf(main).clickMenuItem(R.id.action_rec_track);     // records track 201
        AppDriver.idleService(main);
        AppDriver.waitForBackground();

        ListView list = openTrackList(main);
        View recorded = rowOf(list, 201);
        // The row of the track being recorded is red and has no show toggle; ids 200 and 201 lie
        // above 127, as the test name requires.
        assertEquals(Color.RED, ((TextView) recorded.findViewById(R.id.nameView)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, recorded.findViewById(R.id.showView).getVisibility());
        View creek = rowOf(list, 200);
        assertEquals("Creek", ((TextView) creek.findViewById(R.id.nameView)).getText().toString());
        assertEquals("3", ((TextView) creek.findViewById(R.id.pointsView)).getText().toString());
        assertEquals("2.2km", ((TextView) creek.findViewById(R.id.lengthView)).getText().toString());
        assertEquals("00:02:00", ((TextView) creek.findViewById(R.id.durationView)).getText().toString());
        assertEquals(View.VISIBLE, creek.findViewById(R.id.showView).getVisibility());
    }

    @Test
    public void showDrawsTheTrackWithItsArrowSnapCentresOnItAndHideTakesItOff() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // 31 points 0.001 degrees apart; exactly one arrow marker is expected, at the thirtieth
        // point (index 29).
        double[][] points = new double[31][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new double[]{-25.30 - i * 0.001, -57.60};
        }
        seedTrack(main, 7, "Long", 0, points);
        // A track with no points, used by the second snap below.
        seedTrack(main, 8, "Stopped before a fix", 0, new double[0][]);

        rowOf(openTrackList(main), 7).findViewById(R.id.showView).performClick();
        List<Layer> layers = openMap(main);
        List<LatLong> expected = new ArrayList<>();
        for (double[] p : points) {
            expected.add(new LatLong(p[0], p[1]));
        }
        // The drawn line must hold every point, in order.
        assertTrue(hasLine(layers, expected));
        int arrows = 0;
        for (Layer layer : layers) {
            if (layer instanceof RotatingMarker && expected.get(29).equals(((RotatingMarker) layer).getLatLong())) {
                arrows++;
            }
        }
        assertEquals(1, arrows);

        rowOf(openTrackList(main), 7).findViewById(R.id.snapView).performClick();
        AppDriver.waitForBackground();
        // Snap centres the map on the track's first point.
        assertEquals(expected.get(0), map(main).mapView.getModel().mapViewPosition.getCenter());
        // a track with no points opens the map where it was
        rowOf(openTrackList(main), 8).findViewById(R.id.snapView).performClick();
        AppDriver.waitForBackground();
        assertEquals(expected.get(0), map(main).mapView.getModel().mapViewPosition.getCenter());

        // Pressing show a second time hides the track.
        rowOf(openTrackList(main), 7).findViewById(R.id.showView).performClick();
        assertFalse(hasLine(openMap(main), expected));
    }

    @Test
    public void shareOneSendsAKmzWithTheTrackCoordinatesInOrder() throws Exception {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        seedTrack(main, 3, "Creek", 0, new double[][]{{-25.30, -57.60}, {-25.31, -57.61}, {-25.32, -57.62}});
        // A second track gives the share something to leave out: its -58.0 must not appear.
        seedTrack(main, 4, "Other", 0, new double[][]{{-26.0, -58.0}});

        longPressMenu(openTrackList(main), 3, R.id.action_track_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(uri));
        // The KMZ is a zip whose first entry is read as the KML.
        zip.getNextEntry();
        String kml = new String(zip.readAllBytes(), "UTF-8");
        assertTrue(kml.contains("<name>Creek</name>"));
        // KML coordinates are longitude,latitude pairs in point order, each followed by a space;
        // Java prints -57.60 as -57.6.
        assertTrue(kml.contains("-57.6,-25.3 -57.61,-25.31 -57.62,-25.32 "));
        assertFalse(kml.contains("-58.0"));
    }

    @Test
    public void deleteRefusesTheTrackBeingRecordedWithItsDialogAndRemovesAnother() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        seedTrack(main, 5, "Old", 0, new double[][]{{-25.30, -57.60}, {-25.31, -57.60}});
        shadowOf(main).clickMenuItem(R.id.action_rec_track);     // records track 6
        AppDriver.idleService(main);
        AppDriver.waitForBackground();

        // Deleting the track being recorded only opens the refusal dialog; its row stays.
        longPressMenu(openTrackList(main), 6, R.id.action_track_delete);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(ITripActivity.TRACK_RECORDING_DELETE_DIALOG_TAG) instanceof TrackRecordingDeleteDialogFragment);
        assertEquals(1, count(main, IbcProvider.TRACK_URI, "_id = 6"));

        longPressMenu(openTrackList(main), 5, R.id.action_track_delete);
        assertEquals(0, count(main, IbcProvider.TRACK_URI, "_id = 5"));
        // Deleting another track removes its points too.
        assertEquals(0, count(main, IbcProvider.TRACKPOINT_URI, "track_id = 5"));
    }

    @Test
    public void deleteAllAfterConfirmingEmptiesBothTables() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        seedTrack(main, 1, "One", 0, new double[][]{{-25.30, -57.60}});
        seedTrack(main, 2, "Two", 1, new double[][]{{-25.40, -57.60}, {-25.41, -57.60}});
        ListView list = openTrackList(main);

        // The menu item only asks; both rows remain until the positive button is pressed.
        shadowOf(main).clickMenuItem(R.id.action_track_remove_all);
        AppDriver.waitForBackground();
        assertEquals(2, count(main, IbcProvider.TRACK_URI, null));
        AlertDialog confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ITripActivity.CONFIRM_ACTION_DIALOG_TAG)).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitForBackground();

        assertEquals(0, count(main, IbcProvider.TRACK_URI, null));
        assertEquals(0, count(main, IbcProvider.TRACKPOINT_URI, null));
        // The list, opened before the delete, is emptied as well.
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Counts the rows of uri that match where, and closes the cursor; a null where counts every
     * row.
     */
    static int count(ITripActivity main, Uri uri, String where) {
        Cursor c = main.getContentResolver().query(uri, new String[]{"_id"}, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Long-presses the track's row and picks an item of the menu that opens. */
    static void longPressMenu(ListView list, long trackId, int itemId) {
        // The context menu of a list child appears as an AlertDialog; idling the main looper lets
        // it show before it is looked up.
        list.showContextMenuForChild(rowOf(list, trackId));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Items are matched by menu id, not position, so the menu's order doesn't matter.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
            }
        }
        AppDriver.waitForBackground();
    }

    static MapFragment map(ITripActivity main) {
        // The map is found by tag here, while WaypointsTest looks it up in the container.
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag(ITripActivity.MAP_FRAGMENT_TAG);
    }

    /**
     * An exact match: the same points in the same order, compared with List.equals.
     */
    static boolean hasLine(List<Layer> layers, List<LatLong> points) {
        for (Layer layer : layers) {
            if (layer instanceof Polyline && ((Polyline) layer).getLatLongs().equals(points)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the map from the left drawer's first row; gives its layers once loaded. */
    static List<Layer> openMap(ITripActivity main) {
        // Pending work is let finish first so the map's layers are loaded before they are copied.
        AppDriver.waitForBackground();
        AppDriver.leftDrawerRow(main, 0);
        // Copying into a new list makes a snapshot that later layer changes don't touch.
        List<Layer> layers = new ArrayList<>();
        for (Layer layer : map(main).mapView.getLayerManager().getLayers()) {
            layers.add(layer);
        }
        return layers;
    }

    /** Stores a track as the recorder does: one minute between points, span_length from the previous. */
    static void seedTrack(ITripActivity main, int id, String name, int showing, double[][] points) {
        ContentValues track = new ContentValues();
        track.put("_id", id);
        track.put("name", name);
        // The track start stamp and the point stamps are fixed text; point i gets minute i, so the
        // stamps stay valid for at most 60 points.
        track.put("stamp_ini", "2026-05-01 10:00:00");
        track.put("showing", showing);
        main.getContentResolver().insert(IbcProvider.TRACK_URI, track);
        for (int i = 0; i < points.length; i++) {
            ContentValues point = new ContentValues();
            point.put("stamp", String.format("2026-05-01 10:%02d:00", i));
            point.put("latitude", points[i][0]);
            point.put("longitude", points[i][1]);
            point.put("speed", 3.0);
            // span_length is the distance from the previous point, and 0 for the first.
            point.put("span_length", i == 0 ? 0 : MapUtils.distanceBetween(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]));
            point.put("track_id", id);
            main.getContentResolver().insert(IbcProvider.TRACKPOINT_URI, point);
        }
    }

    /** Opens the track list from the right drawer's first row. */
    static ListView openTrackList(ITripActivity main) {
        AppDriver.rightDrawerRow(main, 0);
        ListView list = main.findViewById(android.R.id.list);
        // A ListView makes row views only during layout; 4000 px of height lets every seeded row
        // be a child, so rowOf can find it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static View rowOf(ListView list, long trackId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i is adapter position firstVisible + i, and its item id is compared with the
            // track id.
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == trackId) {
                return list.getChildAt(i);
            }
        }
        // Reached when no laid-out row carries that id.
        throw new AssertionError("no row for track " + trackId);
    }
}
