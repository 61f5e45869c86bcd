/*
 * Robolectric tests for waypoints: adding one from the map's marker button through
 * MarkerDialogFragment, editing, photos, show and hide, sharing as KMZ, deleting all, navigation,
 * and snapping after a rotation. Each test starts from the splash with AppDriver and acts through
 * the dialog or the waypoint list in the right drawer. It then checks the provider's WAYPOINT_URI
 * rows, the list rows or the map's layers. The dialog is found by MARKER_DIALOG_TAG, row lays the
 * list out before taking a child, and the helpers call AppDriver.waitForBackground after each
 * action.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.dialogs.MarkerDialogFragment;
import ibc.mobile.agroformap.fragments.MapFragment;
import ibc.mobile.agroformap.overlay.SafeMarker;
import ibc.mobile.agroformap.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

    @Test
    public void savedFromTheDialogIsARowAndAMarker() {
        ITripActivity main = start();
        save(addFromMap(main), "Well");
        Cursor c = query(main);
        assertTrue(c.moveToFirst());
        assertEquals("Well", c.getString(c.getColumnIndexOrThrow("name")));
        // The map marker carries the same id as the stored row.
        assertTrue(hasMarker(main, c.getInt(0)));
        c.close();
        assertEquals("Well", rowText(openList(main), R.id.nameView));
    }

    @Test
    public void editingItsNameFromTheListBeforeAnyFixKeepsTheStoredPosition() {
        ITripActivity main = start();
        MarkerDialogFragment added = addFromMap(main);
        ((EditText) added.getView().findViewById(R.id.latitudeView)).setText("-26.998619");
        ((EditText) added.getView().findViewById(R.id.longitudeView)).setText("-54.5696836");
        save(added, "Well");
        ListView list = openList(main);
        // Item 0 of the row's context menu opens the same MarkerDialogFragment for editing.
        contextMenu(list, 0, 0);
        // no fix yet: the header has no distance and no bearing
        assertTrue(((TextView) dialog(main).getView().findViewById(R.id.positionView)).getText().toString().endsWith(" |  | "));
        // Saving from the edit dialog updates the row: the count stays 1, and latitude and
        // longitude come back exactly as typed.
        save(dialog(main), "Pond");
        assertEquals("Pond", rowText(list, R.id.nameView));
        assertEquals(1, list.getCount());
        Cursor c = query(main);
        c.moveToFirst();
        assertEquals(-26.998619, c.getDouble(c.getColumnIndexOrThrow("latitude")), 0);
        assertEquals(-54.5696836, c.getDouble(c.getColumnIndexOrThrow("longitude")), 0);
        c.close();
    }

    @Test
    public void aPhotoAnsweredForTheCameraIsSavedWithIt() throws Exception {
        ITripActivity main = start();
        MarkerDialogFragment dialog = addFromMap(main);
        // The photo button starts the camera for a result, with an output URI in the app folder.
        dialog.getView().findViewById(R.id.markPhotoButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 640x480 JPEG where the camera would, to the file behind the output URI.
        try (OutputStream out = new FileOutputStream(fileOf(output))) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Delivering RESULT_OK makes the dialog show its preview.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppDriver.waitForBackground();
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.photoPreView).getVisibility());
        save(dialog, "Tree");
        Cursor c = query(main);
        c.moveToFirst();
        String image = c.getString(c.getColumnIndexOrThrow("imagefile"));
        c.close();
        // imagefile stores the name without its .jpg ending: a URI ending in x.jpg stores x.
        assertEquals(output.getLastPathSegment(), image + ".jpg");
    }

    @Test
    public void showHideFlipsItsShowing() {
        ITripActivity main = start();
        save(addFromMap(main), "Well");
        ListView list = openList(main);
        // A new waypoint starts shown (1), and each click flips showing in the table.
        row(list, 0).findViewById(R.id.showView).performClick();
        AppDriver.waitForBackground();
        assertEquals(0, showing(main));
        row(list, 0).findViewById(R.id.showView).performClick();
        AppDriver.waitForBackground();
        assertEquals(1, showing(main));
    }

    @Test
    public void shareOneSendsAKmzWithThePlacemark() throws Exception {
        ITripActivity main = start();
        MarkerDialogFragment dialog = addFromMap(main);
        ((EditText) dialog.getView().findViewById(R.id.latitudeView)).setText("-34.5");
        ((EditText) dialog.getView().findViewById(R.id.longitudeView)).setText("-58.25");
        save(dialog, "Gate");
        // Item 1 of the context menu is share; the chooser wraps the ACTION_SEND intent.
        contextMenu(openList(main), 0, 1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri kmz = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String kml = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(fileOf(kmz)))) {
            // Every entry is scanned and the one ending in .kml is read, so the entry order
            // doesn't matter.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().endsWith(".kml")) {
                    kml = new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8);
                }
            }
        }
        assertTrue(kml, kml.contains("<name>Gate</name>"));
        // Coordinates are longitude,latitude, so -34.5, -58.25 is written -58.25,-34.5.
        assertTrue(kml, kml.contains("<coordinates>-58.25,-34.5</coordinates>"));
    }

    @Test
    public void deleteAllAsksFirst() {
        ITripActivity main = start();
        save(addFromMap(main), "Well");
        ListView list = openList(main);
        // Cancelling keeps the row; only the positive button clears the list and the table.
        deleteAll(main, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getCount());
        deleteAll(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        assertFalse(query(main).moveToFirst());
    }

    @Test
    public void navigatingFromTheListMarksItsRowAlsoAboveId127() {
        ITripActivity main = start();
        ContentValues values = new ContentValues();
        // Inserted directly with an _id above 127 and shown, without going through the dialog.
        values.put("_id", 200);
        values.put("name", "Far");
        values.put("latitude", "-34.5");
        values.put("longitude", "-58.25");
        values.put("showing", 1);
        main.getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);
        row(openList(main), 0).findViewById(R.id.navView).performClick();
        AppDriver.waitForBackground();
        // The nav button opens a dialog whose start view begins navigation to the waypoint.
        ShadowDialog.getLatestDialog().findViewById(R.id.iniNavView).performClick();
        AppDriver.waitForBackground();
        // The list is opened again so the row is rebuilt with the activated icon.
        ImageView nav = row(openList(main), 0).findViewById(R.id.navView);
        assertEquals(R.drawable.nav_icon_activated, shadowOf(nav.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void afterARotationTheListsSnapOpensTheMapAtTheWaypoint() {
        SplashActivity splash = AppDriver.startSplash(true);
        ((Button) splash.findViewById(R.id.continueButton)).performClick();
        // The test keeps the controller so the activity can be recreated; the intent is the one
        // the continue click started.
        ActivityController<ITripActivity> controller = AppDriver.startMain(shadowOf(splash).getNextStartedActivity());
        ContentValues values = new ContentValues();
        values.put("name", "Far");
        values.put("latitude", "-34.5");
        values.put("longitude", "-58.25");
        values.put("showing", 1);
        controller.get().getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);
        openList(controller.get());

        // recreate destroys and rebuilds the activity as a rotation does, so the list is looked up
        // again in the new instance.
        controller.recreate();
        AppDriver.waitForBackground();
        ITripActivity main = controller.get();
        row(main.findViewById(android.R.id.list), 0).findViewById(R.id.snapView).performClick();
        AppDriver.waitForBackground();
        MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // After the snap the container holds the map, centred on the waypoint.
        assertEquals(new LatLong(-34.5, -58.25), map.mapView.getModel().mapViewPosition.getCenter());
    }

    /** The file behind a FileProvider URI of the app folder (res/xml/provider_paths.xml, app_folder). */
    private static File fileOf(Uri uri) {
        // Only URIs under app_folder are mapped: for /app_folder/a.kmz the file is
        // APP_FOLDER/a.kmz.
        assertEquals("app_folder", uri.getPathSegments().get(0));
        return new File(Constants.APP_FOLDER, uri.getPath().substring("/app_folder".length()));
    }

    private static ITripActivity start() {
        return AppDriver.pressContinue(AppDriver.startSplash(true));
    }

    private static MarkerDialogFragment addFromMap(ITripActivity main) {
        // The map has to be in the container already; its marker button opens the dialog.
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.markerView).performClick();
        AppDriver.waitForBackground();
        return dialog(main);
    }

    private static MarkerDialogFragment dialog(ITripActivity main) {
        return (MarkerDialogFragment) main.getSupportFragmentManager().findFragmentByTag(ITripActivity.MARKER_DIALOG_TAG);
    }

    private static void save(MarkerDialogFragment dialog, String name) {
        ((EditText) dialog.getView().findViewById(R.id.nameView)).setText(name);
        dialog.getView().findViewById(R.id.saveButton).performClick();
        AppDriver.waitForBackground();
    }

    private static Cursor query(ITripActivity main) {
        // All columns, ordered by _id, so the first row is the oldest waypoint.
        return main.getContentResolver().query(IbcProvider.WAYPOINT_URI, null, null, null, "_id");
    }

    private static int showing(ITripActivity main) {
        Cursor c = query(main);
        c.moveToFirst();
        int showing = c.getInt(c.getColumnIndexOrThrow("showing"));
        c.close();
        return showing;
    }

    private static boolean hasMarker(ITripActivity main, int id) {
        MapFragment map = (MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Layer layer : map.mapView.getLayerManager().getLayers()) {
            if (layer instanceof SafeMarker && ((SafeMarker) layer).getId() == id) {
                return true;
            }
        }
        return false;
    }

    /** Right drawer, row 1: the waypoint list. */
    private static ListView openList(ITripActivity main) {
        AppDriver.rightDrawerRow(main, 1);
        return main.findViewById(android.R.id.list);
    }

    private static View row(ListView list, int position) {
        // Measuring and laying out on every call makes the list build its child rows from its
        // current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // position is a child index, equal to the adapter position only while the list is scrolled
        // to its top.
        return list.getChildAt(position);
    }

    private static String rowText(ListView list, int id) {
        // Always reads the first row; the tests that call it hold a single waypoint.
        return ((TextView) row(list, 0).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an item of its context menu. */
    private static void contextMenu(ListView list, int position, int item) {
        row(list, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both the item index.
        menu.getListView().performItemClick(null, item, item);
        AppDriver.waitForBackground();
    }

    private static void deleteAll(ITripActivity main, int button) {
        // The remove-all item opens a confirming AlertDialog, and button picks its answer.
        shadowOf(main).clickMenuItem(R.id.action_waypoint_remove_all);
        AppDriver.waitForBackground();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.waitForBackground();
    }
}
