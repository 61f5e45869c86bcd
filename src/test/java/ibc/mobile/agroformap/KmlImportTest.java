/*
 * Checks that KML and KMZ files chosen through the options menu become waypoints, tracks,
 * trackpoints and waypoint photos. Each test starts the app at the map with
 * `AppDriver.startSplash` and `pressContinue`, then builds a file in memory or, in one test, takes
 * the one the app's own share action writes. `importFile` walks the menu item, the document picker
 * and the confirm dialog, then waits for the background import. Results are read back through
 * `AppDriver.rows`, which joins the asked-for columns of each provider row with a pipe.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.utils.Constants;

/** KML and KMZ import from the options menu: document picker, confirm dialog, KmlLoader. */
@RunWith(RobolectricTestRunner.class)
public class KmlImportTest {

    /**
     * `HEAD` and `TAIL` wrap the Placemark and Folder markup of each test into a complete KML 2.2
     * document, so tests only write the body.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>";
    private static final String TAIL = "</Document></kml>";

    /**
     * Assigned at the start of each test; `importFile` and `insertWaypoint` read it, so they may
     * only run after that assignment.
     */
    private ITripActivity main;

    @Test
    public void kmlWithTwoPointsAndAFolderedLineImportsTwoWaypointsAndOneTrack() throws Exception {
        main = AppDriver.pressContinue(AppDriver.startSplash(true));
        importFile(R.id.action_kml_tracks, AppDriver.document("field.kml", (HEAD
                + "<Placemark><name>Gate</name><description>north gate</description>"
                + "<TimeStamp><when>2024-05-01T10:20:30Z</when></TimeStamp><Point><coordinates>-58.5,-34.25,0</coordinates></Point></Placemark>"
                + "<Placemark><name>Well</name><description>deep</description><Point><coordinates>-58.75,-34.5</coordinates></Point></Placemark>"
                + "<Folder><name>Paths</name><Placemark><name>Fence</name><LineString><coordinates>"
                + "-58.1,-34.1,0 -58.2,-34.2,0 -58.3,-34.3,0</coordinates></LineString></Placemark></Folder>" + TAIL)
                .getBytes(StandardCharsets.UTF_8)));

        // KML coordinates are longitude,latitude[,altitude], so "-58.5,-34.25,0" is stored as
        // latitude -34.25 and longitude -58.5. Well's two-value tuple is accepted too. The ISO
        // TimeStamp 2024-05-01T10:20:30Z is stored as "2024-05-01 10:20:30", and Well, which has
        // no TimeStamp, reads back as "null".
        assertEquals(List.of("Gate|north gate|2024-05-01 10:20:30|-34.25|-58.5", "Well|deep|null|-34.5|-58.75"),
                AppDriver.rows(IbcProvider.WAYPOINT_URI, "name", "notes", "stamp", "latitude", "longitude"));
        // The LineString sits inside a Folder, so a single track here shows that the import
        // descends into folders.
        List<String> tracks = AppDriver.rows(IbcProvider.TRACK_URI, "_id", "name");
        assertEquals(1, tracks.size());
        // `split` takes a regex, so the pipe is escaped. Field 1 is the name, after the `_id`.
        assertEquals("Fence", tracks.get(0).split("\\|")[1]);
        // Three space-separated coordinate tuples give three trackpoints, each with latitude and
        // longitude swapped from the KML order.
        assertEquals(List.of("-34.1|-58.1", "-34.2|-58.2", "-34.3|-58.3"),
                AppDriver.rows(IbcProvider.TRACKPOINT_URI, "latitude", "longitude"));
    }

    @Test
    public void kmzWithAPointAndItsPictureImportsTheWaypointWithItsPhoto() throws Exception {
        main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // Only the exact bytes matter: the photo written by the import is compared with them byte
        // for byte.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        // The CDATA description mixes text with an img tag whose src names a zip entry. The
        // expected notes are just "old oak", so the markup is stripped and the image is taken from
        // the archive.
        byte[] kml = (HEAD + "<Placemark><name>Tree</name><description><![CDATA[old oak<img src='files/oak.jpg'/><br/>]]></description>"
                + "<Point><coordinates>-60.5,-31.75</coordinates></Point></Placemark>" + TAIL).getBytes(StandardCharsets.UTF_8);
        // The entry names must match: "files/oak.jpg" in the zip is the path the img src points
        // at.
        importFile(R.id.action_kml_points, AppDriver.document("tree.kmz", zip("doc.kml", kml, "files/oak.jpg", picture)));

        List<String> waypoints = AppDriver.rows(IbcProvider.WAYPOINT_URI, "_id", "name", "notes", "imagefile", "latitude", "longitude");
        assertEquals(1, waypoints.size());
        // The row id is only known after the insert, so it is read from the first column and used
        // to build the expected image name "photo_<id>".
        String id = waypoints.get(0).split("\\|")[0];
        assertEquals(id + "|Tree|old oak|photo_" + id + "|-31.75|-60.5", waypoints.get(0));
        // The picture is copied under `PICTURES_FOLDER` as "photo_<id>.jpg", while the database
        // keeps the name without the extension.
        assertArrayEquals(picture, Files.readAllBytes(new File(Constants.PICTURES_FOLDER, "photo_" + id + ".jpg").toPath()));
    }

    @Test
    public void kmzSharedByTheAppImportsBackToTheSameWaypoints() throws Exception {
        main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // Inserted straight through the provider. Ford's notes are null, so the export and import
        // of a missing description is exercised too.
        insertWaypoint("Camp", -33.125, -59.0625, "tents", "2024-06-02 08:09:10");
        insertWaypoint("Ford", -33.5, -59.25, null, "2024-06-03 11:12:13");
        AppDriver.rightDrawerRow(main, 1);
        // The share item is clicked once the right drawer's second row is open. The file is
        // written in the background, hence the wait before reading the started activity.
        shadowOf(main).clickMenuItem(R.id.action_share_pois);
        AppDriver.waitForBackground();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started activity is a chooser, so the real send Intent is its `EXTRA_INTENT`, and
        // that Intent's `EXTRA_STREAM` is the Uri of the written file. That Uri is fed back into
        // the import.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The snapshot is taken before every waypoint is deleted, so the re-import must recreate
        // the same names, stamps and coordinates. Notes are not compared.
        List<String> before = AppDriver.rows(IbcProvider.WAYPOINT_URI, "name", "stamp", "latitude", "longitude");
        main.getContentResolver().delete(IbcProvider.WAYPOINT_URI, null, null);

        importFile(R.id.action_kml_points, shared);

        assertEquals(before, AppDriver.rows(IbcProvider.WAYPOINT_URI, "name", "stamp", "latitude", "longitude"));
    }

    @Test
    public void aFileThatIsNotKmlAddsNothing() throws Exception {
        main = AppDriver.pressContinue(AppDriver.startSplash(true));
        // The ".kml" name alone is not enough: plain text must leave both the waypoint and the
        // track tables empty.
        importFile(R.id.action_kml_points, AppDriver.document("notes.kml", "just some text".getBytes(StandardCharsets.UTF_8)));

        assertEquals(List.of(), AppDriver.rows(IbcProvider.WAYPOINT_URI, "_id"));
        assertEquals(List.of(), AppDriver.rows(IbcProvider.TRACK_URI, "_id"));
    }

    /** Picks the menu item, answers the document picker with the file, then presses Continue on the dialog. */
    private void importFile(int menuId, Uri picked) {
        // The confirm dialog must be showing under this tag after the picker returns; the assert
        // fails the test early if it is not.
        AppDriver.pickDocument(main, menuId, picked);
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_import_kml_dialog");
        assertNotNull(confirm);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The import runs off the main thread; callers read rows only after this wait.
        AppDriver.waitForBackground();
    }

    /**
     * Writes two entries in the given order to a temp file. The try-with-resources closes the
     * stream, which writes the zip's central directory before the bytes are read back.
     */
    private static byte[] zip(String name1, byte[] content1, String name2, byte[] content2) throws Exception {
        File file = File.createTempFile("test", ".kmz");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            zos.putNextEntry(new ZipEntry(name1));
            zos.write(content1);
            zos.putNextEntry(new ZipEntry(name2));
            zos.write(content2);
        }
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Columns match those the import tests read back. `showing` is 1, and a null notes value is
     * stored as SQL NULL by `ContentValues.put`.
     */
    private void insertWaypoint(String name, double latitude, double longitude, String notes, String stamp) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("notes", notes);
        values.put("stamp", stamp);
        // 1 marks the waypoint as shown on the map.
        values.put("showing", 1);
        main.getContentResolver().insert(IbcProvider.WAYPOINT_URI, values);
    }
}
