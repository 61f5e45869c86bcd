/*
 * Covers two ways base maps reach the app: a .map file or a zip of PNG tiles picked as a document,
 * and the base-maps screen, which lists a server folder and installs or removes its files. Before
 * each test a `MapServer` is started on a temporary folder and the app is opened at the map; after
 * each test the server is stopped. Tests write map files with `MapFileWriter` and tile packages
 * holding one PNG at `TILE`. They then check provider rows, files under the app's Documents
 * folder, the map's layers, its data store's POIs and its tile cache. The helpers `listFolder`,
 * `listed` and `rowMenu` drive the screen's recycler rows and popup menus, and `zipsTab` switches
 * to the tile tab.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.overlay.SafeMarker;
import ibc.mobile.agroformap.testmaps.MapFileWriter;
import ibc.standin.MapServer;

/** Map files and tile packages: import through the document picker, and the base-maps screen's server tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFilesTest {

    /**
     * `LAT` and `LON` are the centre of every test map, the place of its POI, and the start of the
     * seeded track.
     */
    private static final double LAT = -34.5, LON = -58.5;
    private static final byte ZOOM = 14;
    /**
     * The zoom-14 tile of 256 pixels that holds `LAT`, `LON`. `MercatorProjection` gives its x and
     * y indices, so POI reads and tile-cache lookups both land on the test data.
     */
    private static final Tile TILE = new Tile(MercatorProjection.longitudeToTileX(LON, ZOOM),
            MercatorProjection.latitudeToTileY(LAT, ZOOM), ZOOM, 256);
    /**
     * A relative "z/x/y.png" path, used both as the zip entry name and under TileStore. An install
     * must therefore keep entry paths as they are.
     */
    private static final String TILE_PATH = ZOOM + "/" + TILE.tileX + "/" + TILE.tileY + ".png";

    /**
     * Its root is what the server serves; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder serverFiles = new TemporaryFolder();
    private MapServer server;
    private ITripActivity main;

    @Before
    public void startWithTheMapServer() throws Exception {
        // Started before the app, so any listing the screens request can already be answered.
        server = new MapServer(serverFiles.getRoot());
        main = AppDriver.pressContinue(AppDriver.startSplash(true));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void importedMapFileIsReadByTheMapWhichCentresOnItAndKeepsTheShownTrackAndWaypoint() throws Exception {
        // A two-point track running 0.01 degrees south from `LAT`, `LON`, plus a shown waypoint at
        // the same spot, are stored before the map opens. They are on the map before the import
        // replaces its layers.
        TracksTest.seedTrack(main, 7, "Creek", 1, new double[][]{{LAT, LON}, {LAT - 0.01, LON}});
        ContentValues waypoint = new ContentValues();
        waypoint.put("name", "Gate");
        waypoint.put("latitude", LAT);
        waypoint.put("longitude", LON);
        waypoint.put("showing", 1);
        Uri waypointUri = main.getContentResolver().insert(IbcProvider.WAYPOINT_URI, waypoint);
        TracksTest.openMap(main);
        // The file sits in the app's own Downloads folder and is handed over as a content Uri, the
        // way the picker would return it.
        File picked = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "farm.map");
        writeMap(picked, "Well");
        AppDriver.pickDocument(main, R.id.action_map_file, AppDriver.contentUri(picked));
        AppDriver.waitForBackground();
        // the map's layers are made again for the new file: the track and the waypoint stay on it
        assertTrue(TracksTest.hasLine(layers(), List.of(new LatLong(LAT, LON), new LatLong(LAT - 0.01, LON))));
        boolean marker = false;
        for (Layer l : layers()) {
            // The marker's id must equal the waypoint row id, which is the last path segment of
            // the Uri returned by the insert.
            marker |= l instanceof SafeMarker && ((SafeMarker) l).getId() == Integer.parseInt(waypointUri.getLastPathSegment());
        }
        assertTrue(marker);

        List<String> rows = AppDriver.rows(IbcProvider.MAP_URI, "name");
        assertEquals(1, rows.size());
        // The stored name gets a prefix before "_farm.map", and the copy lives under
        // Documents/Maps with that stored name.
        assertTrue(rows.get(0).endsWith("_farm.map"));
        assertTrue(documents("Maps/" + rows.get(0)).isFile());
        // Finding "Well" at `TILE` shows that the renderer's data store now reads the imported
        // file. The centre checks allow 0.1 degree, the half-width of the written map's bounds.
        assertTrue(poiNames().contains("Well"));
        assertEquals(LAT, mapView().getModel().mapViewPosition.getCenter().latitude, 0.1);
        assertEquals(LON, mapView().getModel().mapViewPosition.getCenter().longitude, 0.1);
    }

    @Test
    public void importedTilePackageIsUnpackedWhereTheMapsTileStoreReadsIt() throws Exception {
        // A zip of one red tile, picked through the package menu item.
        AppDriver.pickDocument(main, R.id.action_package_file, AppDriver.document("farm.zip", tilePackage(Color.RED)));

        List<String> rows = AppDriver.rows(IbcProvider.TILEMAP_URI, "name");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).endsWith("_farm.zip"));
        // Reading red from the TileStoreLayer's cache shows that the tile was unpacked where that
        // layer looks.
        assertEquals(Color.RED, storedTilePixel());
        // every entry new to the store counts: the tile
        assertEquals(1, main.getSharedPreferences(ITripActivity.BASEMAP_SETTING, 0).getInt(ITripActivity.BASEMAP_TILE_COUNT, 0));
    }

    @Test
    public void mapFilesTabListsStatesInstallsAFileTheMapReadsAndRemovesIt() throws Exception {
        File folder = serverFiles.newFolder("farm");
        writeMap(new File(folder, "a.map"), "Gate");
        writeMap(new File(folder, "b.map"), "Barn");
        writeMap(new File(folder, "c.map"), "Mill");
        // Worked states: "served" is a server file's modification time. b's local copy is an hour
        // newer and lists as "current"; c's is an hour older and lists as "newer", meaning the
        // server has a newer file; a has no local copy and lists as "absent".
        long served = folder.listFiles()[0].lastModified();
        Files.copy(new File(folder, "b.map").toPath(), documents("Maps/b.map").toPath());
        documents("Maps/b.map").setLastModified(served + 3_600_000);
        Files.copy(new File(folder, "c.map").toPath(), documents("Maps/c.map").toPath());
        documents("Maps/c.map").setLastModified(served - 3_600_000);

        AppDriver.leftDrawerRow(main, 1);
        assertEquals(List.of("a.map absent", "b.map current", "c.map newer"), listFolder(R.id.mapfilesRecyclerView, "farm", 3));

        rowMenu(R.id.mapfilesRecyclerView, 0, R.string.button_install);
        // Waits for both the file and the refreshed row, so the row state is known to follow the
        // install.
        assertTrue("timed out", AppDriver.waitUntil(() -> documents("Maps/a.map").isFile() && listed(R.id.mapfilesRecyclerView).get(0).equals("a.map current")));
        // The download request names both the folder and the file.
        assertTrue(server.requests.contains("agroformap.example/maps/farm/a.map"));
        // The notification's title is the file name and its text is the download success message.
        assertTrue(notified("a.map", "El archivo se ha descargado correctamente."));
        // Back on the map, "Gate" read at `TILE` shows that the installed a.map is one of the
        // files the map reads.
        AppDriver.leftDrawerRow(main, 0);
        assertTrue(poiNames().contains("Gate"));

        AppDriver.leftDrawerRow(main, 1);
        // The screen is rebuilt on return, so the folder is listed again before its first row can
        // be tapped.
        listFolder(R.id.mapfilesRecyclerView, "farm", 3);
        rowMenu(R.id.mapfilesRecyclerView, 0, R.string.menu_uninstall);
        assertTrue("timed out", AppDriver.waitUntil(() -> listed(R.id.mapfilesRecyclerView).get(0).equals("a.map absent")));
        assertFalse(documents("Maps/a.map").exists());
    }

    @Test
    public void tilesTabInstallsAPackageIntoTheMapsTileStoreAndRemovesIt() throws Exception {
        // Served under folder "farm", the same text later typed into the folder box.
        Files.write(new File(serverFiles.newFolder("farm"), "farm.zip").toPath(), tilePackage(Color.BLUE));
        // the tile's folders are left for the install to make: the package has no folder entries
        File tile = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "TileStore/" + TILE_PATH);

        AppDriver.leftDrawerRow(main, 1);
        zipsTab();
        assertEquals(List.of("farm.zip absent"), listFolder(R.id.zipsRecyclerView, "farm", 1));
        // the download folder is gone meanwhile (removed with a file manager): the install makes it again
        FileUtils.deleteDirectory(documents("Temp"));
        // The install must recreate the deleted Temp folder before downloading into it.
        rowMenu(R.id.zipsRecyclerView, 0, R.string.button_install);
        // Waits for the unpacked tile at its z/x/y path, with folders the install had to create.
        assertTrue("timed out", AppDriver.waitUntil(tile::isFile));
        AppDriver.leftDrawerRow(main, 0);
        // Blue proves that the map's tile store now serves the installed tile.
        assertEquals(Color.BLUE, storedTilePixel());

        AppDriver.leftDrawerRow(main, 1);
        zipsTab();
        assertEquals(List.of("farm.zip current"), listFolder(R.id.zipsRecyclerView, "farm", 1));
        rowMenu(R.id.zipsRecyclerView, 0, R.string.menu_uninstall);
        // After uninstall the tile file is gone. `documents` creates TileStore with `mkdirs`, and
        // listing it empty shows that the z and x folders were removed as well.
        assertTrue("timed out", AppDriver.waitUntil(() -> !tile.exists()));
        assertEquals(0, documents("TileStore/x").getParentFile().list().length);
    }

    @Test
    public void aFolderTheServerDoesNotHaveListsNothing() throws Exception {
        // Listing "farm" first shows the server answers, so the empty result that follows is down
        // to the folder name.
        writeMap(new File(serverFiles.newFolder("farm"), "a.map"), "Gate");
        AppDriver.leftDrawerRow(main, 1);
        listFolder(R.id.mapfilesRecyclerView, "farm", 1);

        // With a count of 0, `listFolder` waits for the new request and for the rows to clear.
        assertEquals(List.of(), listFolder(R.id.mapfilesRecyclerView, "nowhere", 0));
        assertTrue(server.requests.contains("maps.example/list-maps.php?f=nowhere"));
    }

    @Test
    public void invertOnTheBaseMapsScreenListsItsFolderAgain() throws Exception {
        writeMap(new File(serverFiles.newFolder("farm"), "a.map"), "Gate");
        AppDriver.leftDrawerRow(main, 1);
        listFolder(R.id.mapfilesRecyclerView, "farm", 1);
        // Requests are counted before the click, so the wait needs a request made after it.
        int before = server.requests.size();

        main.findViewById(R.id.invertButton).performClick();
        assertTrue("timed out", AppDriver.waitUntil(() -> server.requests.size() > before));
        // The new request lists the folder still typed in the box, "farm".
        assertEquals("maps.example/list-maps.php?f=farm", server.requests.get(before));
    }

    // --- driving the screens ---

    private void zipsTab() {
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("fragment_zips_map_tag");
        // Switching tabs starts background work, and its rows are read only after it finishes.
        AppDriver.waitForBackground();
    }

    /** Types the folder, presses refresh and waits for the rows: "name state". */
    private List<String> listFolder(int listId, String folder, int count) {
        ((EditText) main.findViewById(R.id.folderEditText)).setText(folder);
        // Counted before the click, so rows left over from an earlier listing cannot satisfy the
        // wait.
        int before = server.requests.size();
        main.findViewById(R.id.refreshButton).performClick();
        assertTrue("timed out", AppDriver.waitUntil(() -> server.requests.size() > before && listed(listId).size() == count));
        return listed(listId);
    }

    private List<String> listed(int listId) {
        RecyclerView list = main.findViewById(listId);
        // Measuring and laying out at 1080×1920 makes the RecyclerView bind its child rows under
        // Robolectric. Without this, `getChildCount` stays 0, and only rows that fit this size are
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CompoundButton box = find(row, CompoundButton.class);
            // The checked-state colour of the box tells the states apart. Unchecked is "absent";
            // checked with the orange rgb(255, 128, 0) is "newer"; any other checked colour is
            // "current".
            int tint = box.getButtonTintList().getColorForState(new int[]{android.R.attr.state_checked}, 0);
            rows.add(((TextView) row.findViewById(R.id.titleView)).getText() + " "
                    + (!box.isChecked() ? "absent" : tint == Color.rgb(255, 128, 0) ? "newer" : "current"));
        }
        return rows;
    }

    /** Taps the row and picks the item of its popup menu. */
    private void rowMenu(int listId, int row, int titleId) {
        RecyclerView list = main.findViewById(listId);
        // Tapping a row opens a popup menu. It is found as the application's latest popup window,
        // and its first `ListView` holds the items.
        list.getChildAt(row).performClick();
        AppDriver.waitForBackground();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items match by their shown text against the string resource; if none matches, the
            // loop ends and the `AssertionError` is thrown.
            if (items.getAdapter().getItem(i).toString().equals(main.getString(titleId))) {
                items.performItemClick(null, i, i);
                AppDriver.waitForBackground();
                return;
            }
        }
        throw new AssertionError("no menu item " + main.getString(titleId));
    }

    /**
     * Depth-first, the view itself first, then children in order. It returns the first match, or
     * null when the tree holds none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean notified(String title, String text) {
        // Scans every notification posted so far and compares both title and text extras.
        for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE)) && text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                return true;
            }
        }
        return false;
    }

    // --- reading the map ---

    private MapView mapView() {
        return main.findViewById(R.id.mapView);
    }

    private List<Layer> layers() {
        // Copied into a `List` so the layers can be scanned more than once and handed to
        // `TracksTest.hasLine`.
        List<Layer> layers = new ArrayList<>();
        for (Layer l : mapView().getLayerManager().getLayers()) {
            layers.add(l);
        }
        return layers;
    }

    /**
     * Returns the first layer of the type, in layer order, or fails the test.
     */
    private <T extends Layer> T layer(Class<T> type) {
        for (Layer l : mapView().getLayerManager().getLayers()) {
            if (type.isInstance(l)) return type.cast(l);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Names of the POIs that the map's data store reads at the test tile. */
    private List<String> poiNames() {
        List<String> names = new ArrayList<>();
        // Reads only the POIs the renderer's data store returns for `TILE`, and keeps the value of
        // each "name" tag.
        for (PointOfInterest poi : layer(TileRendererLayer.class).getMapDataStore().readPoiData(TILE).pointOfInterests) {
            for (Tag tag : poi.tags) {
                if (tag.key.equals("name")) names.add(tag.value);
            }
        }
        return names;
    }

    /** The centre pixel of the test tile as the map's TileStoreLayer draws it: what its cache gives at once. */
    private int storedTilePixel() {
        // The Job built here must equal the one the layer caches the tile under; otherwise
        // `containsKey` fails. Pixel (128, 128) is the centre of the 256-pixel tile.
        Job job = new Job(TILE, true);
        assertTrue(layer(TileStoreLayer.class).getTileCache().containsKey(job));
        return AndroidGraphicFactory.getBitmap(layer(TileStoreLayer.class).getTileCache().getImmediately(job)).getPixel(128, 128);
    }

    // --- files ---

    private File documents(String path) {
        // Creates the parent folders as a side effect, so callers can copy into them or list them.
        // The file itself is not created.
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), path);
        file.getParentFile().mkdirs();
        return file;
    }

    private static void writeMap(File file, String poiName) throws Exception {
        // The map spans 0.1 degree on each side of `LAT`, `LON`, with one POI at the centre tagged
        // with the given name.
        new MapFileWriter(LAT - 0.1, LON - 0.1, LAT + 0.1, LON + 0.1, 10).poi(LAT, LON, "name=" + poiName).write(file);
    }

    /** A tile package as many zip tools write it: one tile of the given colour, with no folder entries. */
    private static byte[] tilePackage(int color) throws Exception {
        // A 256×256 bitmap filled with the one colour. PNG is lossless, so the exact colour comes
        // back from the store.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            // A single entry at `TILE_PATH`, with no folder entries before it.
            zos.putNextEntry(new ZipEntry(TILE_PATH));
            zos.write(png.toByteArray());
        }
        return zip.toByteArray();
    }
}
