/*
 * Robolectric tests that start the app at the splash screen through AppDriver and then read the
 * map screen through MapScreen's helpers. They cover a map file in the Maps documents folder being
 * read and drawn, the world base layer replacing the download layer, a PNG in the TileStore folder
 * being drawn, OpenStreetMap tiles fetched from a local TileServer, the zoom-in button, and the
 * map position surviving a rebuild of the map screen. Where a test needs files, it writes them
 * after the splash starts and before Continue is pressed.
 */
package ibc.mobile.agroformap.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.layer.tilestore.TileStoreLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ibc.mobile.agroformap.AppDriver;
import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.SplashActivity;
import ibc.mobile.agroformap.testmaps.MapFileWriter;
import ibc.standin.TileServer;

/**
 * Native graphics mode makes Bitmap drawing and getPixel produce real pixels, which the draw and
 * colour assertions need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDisplayTest {

    /** Whether the renderer's data store has a way with the tag in the tile at lat, lon, zoom. */
    private static boolean hasWay(TileRendererLayer renderer, double lat, double lon, int zoom, Tag tag) {
        // The lat/lon is turned into tile numbers at this zoom, and one 256-pixel tile is read
        // straight from the data store, without any drawing.
        byte z = (byte) zoom;
        List<Way> ways = renderer.getMapDataStore().readMapData(new Tile(MercatorProjection.longitudeToTileX(lon, z),
                MercatorProjection.latitudeToTileY(lat, z), z, 256)).ways;
        return ways.stream().anyMatch(way -> way.tags.contains(tag));
    }

    @Test
    public void mapFileInMapsFolderIsReadAndDrawn() throws Exception {
        SplashActivity splash = AppDriver.startSplash(true);
        // The way is a closed square: its last node repeats its first, so it is written as an
        // area. It lies inside the file's bounds, which use base zoom 14. MapFileWriter stores
        // "name=Lote 7" in the name field, which the reader turns back into a name tag.
        new MapFileWriter(-28.50, -57.78, -28.47, -57.74, 14)
                .way(new double[]{-28.495, -57.775, -28.495, -57.745, -28.475, -57.745, -28.475, -57.775, -28.495, -57.775},
                        "landuse=forest", "name=Lote 7", "queryable=yes")
                .write(new File(MapScreen.documents("Maps"), "test.map"));
        ITripActivity main = AppDriver.pressContinue(splash);
        // -28.485, -57.76 lies inside the square, so the zoom-14 tile there holds the way.
        MapScreen.mapView(main).getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(-28.485, -57.76), (byte) 14));

        TileRendererLayer renderer = MapScreen.layer(main, TileRendererLayer.class);
        assertTrue(hasWay(renderer, -28.485, -57.76, 14, new Tag("name", "Lote 7")));
        // draw retries until pixels appear, so a blank result means the renderer drew nothing
        // within its tries.
        assertFalse(MapScreen.blank(MapScreen.draw(main, renderer)));
    }

    @Test
    public void baseLayerZeroUsesTheWorldMap() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        MapScreen.chooseBaseLayer(main, R.id.layerWorldRadio);

        // After the world radio is chosen, no TileDownloadLayer may be left in the layer list.
        assertNull(MapScreen.layer(main, TileDownloadLayer.class));
        TileRendererLayer renderer = MapScreen.layer(main, TileRendererLayer.class);
        // At zoom 2 the tile around this point must hold the area named "South America" from the
        // world map.
        assertTrue(hasWay(renderer, -28.485, -57.762, 2, new Tag("name", "South America")));
        assertFalse(MapScreen.blank(MapScreen.draw(main, renderer)));
    }

    @Test
    public void tileInTheTileStoreIsDrawn() throws Exception {
        SplashActivity splash = AppDriver.startSplash(true);
        byte z = 8;
        // Builds the folder TileStore/8/x, where x is the zoom-8 tile column of -57.762; the file
        // inside it is named after the tile row of -28.485.
        File dir = new File(MapScreen.documents("TileStore"), z + "/" + MercatorProjection.longitudeToTileX(-57.762, z));
        dir.mkdirs();
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // A solid colour lets a single centre pixel prove that this tile was drawn. The test
        // expects this tile to cover the view centre when the map opens.
        tile.eraseColor(Color.rgb(200, 30, 60));
        try (FileOutputStream out = new FileOutputStream(new File(dir, MercatorProjection.latitudeToTileY(-28.485, z) + ".png"))) {
            tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ITripActivity main = AppDriver.pressContinue(splash);

        Bitmap drawn = MapScreen.draw(main, MapScreen.layer(main, TileStoreLayer.class));
        assertEquals(Color.rgb(200, 30, 60), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
    }

    @Test
    public void choosingOpenStreetMapDrawsTilesTheServerServes() throws Exception {
        // commit writes the preference synchronously, so it is stored before the activity starts
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MapViewModel", Context.MODE_PRIVATE).edit().putInt("base_map", 0).commit();
        TileServer server = TileServer.start();
        try {
            ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
            MapScreen.chooseBaseLayer(main, R.id.layerOsmRadio);

            Bitmap drawn = MapScreen.draw(main, MapScreen.layer(main, TileDownloadLayer.class));
            // The centre pixel must be exactly this opaque colour.
            assertEquals(0xFFCEE7C6, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
            // The first recorded request must be a zoom-8 tile path on one of the a, b or c
            // OpenStreetMap hosts, as the server recorded it.
            assertTrue(server.requests.get(0).matches("[abc]\\.tile\\.openstreetmap\\.org/8/\\d+/\\d+\\.png"));
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it running for
            // later tests.
            server.stop();
        }
    }

    @Test
    public void zoomInRaisesTheZoomLevelByOne() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        IMapViewPosition position = MapScreen.mapView(main).getModel().mapViewPosition;
        int zoom = position.getZoomLevel();
        main.findViewById(R.id.zoomInButton).performClick();
        assertEquals(zoom + 1, position.getZoomLevel());
    }

    @Test
    public void positionAndZoomAreKeptWhenTheMapIsMadeAgain() {
        ITripActivity main = AppDriver.pressContinue(AppDriver.startSplash(true));
        MapScreen.mapView(main).getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(-27.5, -56.25), (byte) 13));
        // Going to drawer row 1 and back to row 0 rebuilds the map screen, as chooseBaseLayer also
        // relies on.
        AppDriver.leftDrawerRow(main, 1);
        AppDriver.leftDrawerRow(main, 0);

        MapPosition kept = MapScreen.mapView(main).getModel().mapViewPosition.getMapPosition();
        // The zoom must match exactly. The coordinates get a 1e-6 tolerance for rounding.
        assertEquals(13, kept.zoomLevel);
        assertEquals(-27.5, kept.latLong.latitude, 1e-6);
        assertEquals(-56.25, kept.latLong.longitude, 1e-6);
    }
}
