/*
 * Exercises the map screen's measuring tools, long-press feature info and name search on a small
 * map file. Before each test `campo.map` is written into Documents/Maps, after the splash starts
 * but before Continue, so the map screen opens with it. Tools are used by centring the map on a
 * place with `moveTo`, then tapping or long-pressing at the view's centre, where the crosshair is.
 * Results are read from the short info text, the info dialog or the search spinner. Measured
 * shapes are laid out in planar metres and converted to latitude and longitude by `at`, so
 * expected lengths and areas are round numbers.
 */
package ibc.mobile.agroformap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ibc.mobile.agroformap.pojo.ForestPoi;
import ibc.mobile.agroformap.testmaps.MapFileWriter;

/** The map screen's tools on a test map near -37, -57: length, area, long-press info and name search. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

    /** EPSG:22196 metres back to WGS84, so test vertices sit at known planar distances. */
    private static final CoordinateTransform FROM_22196 = new CoordinateTransformFactory().createTransform(
            new CRSFactory().createFromParameters(null,
                    "+proj=tmerc +lat_0=-90 +lon_0=-57 +k=1 +x_0=6500000 +y_0=0 +ellps=intl +units=m +no_defs"),
            new CRSFactory().createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"));
    /**
     * `EAST` equals the projection's false easting, so points at `EAST` lie on the -57 meridian.
     * `NORTH` is a northing in the same metres, and offsets from the pair are plain metre
     * distances.
     */
    private static final double NORTH = 5904000, EAST = 6500000;

    private ITripActivity main;
    private Fragment map;
    private MapView mapView;

    @Before
    public void openMapWithTestMap() throws Exception {
        SplashActivity splash = AppDriver.startSplash(true);
        File maps = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Maps");
        maps.mkdirs();
        // Written before `pressContinue`, so the map file is in place when the map loads. Each
        // "addr:housenumber" value holds semicolon-separated fields starting with "ID: n". The
        // tests expect the remaining fields as the info lines and n as the search key. The stream
        // has no queryable tag and no such field.
        new MapFileWriter(-37.1, -57.1, -36.9, -56.9, 8)
                .way(new double[]{-37.01, -57.0, -36.99, -57.0}, "highway=track", "queryable=yes", "name=Camino Real",
                        "addr:housenumber=ID: 3;Camino Real;Ripio;2.2 km;Municipal")
                .poi(-36.995, -56.9998, "amenity=shelter", "name=Refugio", "addr:housenumber=ID: 9;Refugio;Madera;4 camas")
                .way(new double[]{-36.93, -57.08, -36.93, -57.06, -36.95, -57.06, -36.95, -57.08, -36.93, -57.08},
                        "landuse=forest", "queryable=yes", "name=Lote Norte", "addr:housenumber=ID: 12;Lote Norte;Pino;45 ha")
                .way(new double[]{-37.05, -57.08, -37.05, -57.06, -37.07, -57.06, -37.07, -57.08, -37.05, -57.08},
                        "landuse=forest", "queryable=yes", "name=Lote Este", "addr:housenumber=ID: 13;Lote Este;Eucalipto;30 ha")
                .way(new double[]{-36.92, -57.09, -36.92, -57.05}, "waterway=stream", "name=Arroyo Norte")
                .write(new File(maps, "campo.map"));
        main = AppDriver.pressContinue(splash);
        map = main.getSupportFragmentManager().findFragmentById(R.id.container);
        mapView = map.getView().findViewById(R.id.mapView);
    }

    /**
     * Proj4j returns x as longitude and y as latitude, so they are swapped into `LatLong`.
     */
    private static LatLong at(double east, double north) {
        ProjCoordinate p = new ProjCoordinate();
        FROM_22196.transform(new ProjCoordinate(east, north), p);
        return new LatLong(p.y, p.x);
    }

    /** Centres the map as a pan would leave it, and draws the screen, as the display would, until it shows that frame. */
    private void moveTo(LatLong centre) throws InterruptedException {
        mapView.getModel().mapViewPosition.setCenter(centre);
        Canvas screen = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws into an offscreen canvas until the frame buffer's position matches the model's,
        // trying at most 100 times 20 ms apart, about 2 s. After that it carries on without
        // failing.
        for (int i = 0; i < 100 && !mapView.getModel().mapViewPosition.getMapPosition()
                .equals(mapView.getModel().frameBufferModel.getMapPosition()); i++) {
            mapView.draw(screen);
            Thread.sleep(20);
        }
        AppDriver.waitForBackground();
    }

    private MotionEvent event(int action, long downTime) {
        // Both taps and long presses hit the view's centre, the crosshair. The same `downTime`
        // keeps DOWN and UP in one gesture.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0);
    }

    /** A finger put down and lifted at the crosshair, then a pause so that no two taps make a double tap. */
    private void tapAt(LatLong centre) throws InterruptedException {
        moveTo(centre);
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, down));
        // UP follows DOWN at once, so the gesture is a short tap rather than a long press.
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, down));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String shortInfo() {
        return ((TextView) map.getView().findViewById(R.id.shortInfoView)).getText().toString();
    }

    private void setUnit(String unit) {
        // `commit` writes synchronously, so the next tap already reads the new unit.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("measureUnit", unit).commit();
    }

    @Test
    public void lengthToolMeasuresInTheChosenUnit() throws InterruptedException {
        // The map is centred on the start before the tool is switched on, and the tests expect
        // that point to be the first vertex.
        moveTo(at(EAST, NORTH));
        map.getView().findViewById(R.id.lengthToolView).performClick();
        setUnit("KM");
        // 1000 m north of the start gives "1.0km".
        tapAt(at(EAST, NORTH + 1000));
        assertEquals("1.0km", shortInfo());
        setUnit("KN");
        tapAt(at(EAST, NORTH + 2000));
        assertEquals("1.1nm", shortInfo());
    }

    @Test
    public void areaToolMeasuresASquare() throws InterruptedException {
        // The corners are 300 m apart. Centring on the south-west corner makes it the first
        // vertex, and the three taps add the others.
        moveTo(at(EAST - 150, NORTH - 150));
        map.getView().findViewById(R.id.areaToolView).performClick();
        tapAt(at(EAST + 150, NORTH - 150));
        tapAt(at(EAST + 150, NORTH + 150));
        tapAt(at(EAST - 150, NORTH + 150));
        // 300 m × 300 m = 90 000 m² = 9.0 ha.
        assertEquals("9.0ha", shortInfo());
    }

    /** Holds a finger on the crosshair at centre; returns the info dialog's texts, or null when none opens. */
    private String[] longPressAt(LatLong centre) throws InterruptedException {
        moveTo(centre);
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, down));
        // Holding the finger down for 1 s of main-looper time passes the long-press timeout before
        // the finger is lifted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mapView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, down));
        AppDriver.waitForBackground();
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_info_dialog");
        // Null means no info dialog opened.
        if (info == null) return null;
        return new String[]{((TextView) info.getDialog().findViewById(R.id.dataView)).getText().toString(),
                ((TextView) info.getDialog().findViewById(R.id.addDataView)).getText().toString()};
    }

    @Test
    public void longPressNextToAQueryableWayShowsItsInfo() throws InterruptedException {
        // Zoom 16 is set before pressing. The point is 0.0002 degree east of the track at -57.0,
        // so it is near but not on the way. The way's last field, "Municipal", appears in the
        // second text view.
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 16, false);
        assertArrayEquals(new String[]{"Feature type: Line\nCamino Real\nRipio\n2.2 km", "Municipal"},
                longPressAt(new LatLong(-37.0, -56.9998)));
    }

    @Test
    public void longPressPrefersAPointAndFindsTheAreaThatHoldsIt() throws InterruptedException {
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 16, false);
        // Refugio is 0.0001 degree from the press, and the track at -57.0 is also close, yet the
        // point's info is shown. A press at the centre of the Lote Norte square shows its fields
        // without a feature-type line.
        assertArrayEquals(new String[]{"Feature type: Point\nRefugio\nMadera\n4 camas", ""},
                longPressAt(new LatLong(-36.995, -56.9999)));
        assertArrayEquals(new String[]{"Lote Norte\nPino\n45 ha", ""}, longPressAt(new LatLong(-36.94, -57.07)));
    }

    private Spinner search(String query) {
        SearchView searchView = map.getView().findViewById(R.id.searchButton);
        // De-iconifying opens the search field; passing `true` to `setQuery` submits the query,
        // which starts the search.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        AppDriver.waitForBackground();
        return map.getView().findViewById(R.id.searchSpinner);
    }

    @Test
    public void searchCentresTheMapOnTheChosenWay() throws InterruptedException {
        Spinner results = search("norte");
        // The header row plus one result. The stream, whose name also contains "Norte", is not
        // among them; matching ignores case, since "norte" finds "Lote Norte".
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("Resultados", results.getAdapter().getItem(0).toString());
        ForestPoi lot = (ForestPoi) results.getAdapter().getItem(1);
        // The key is the number from the lot's "ID: 12" field.
        assertEquals("12", lot.getKey());
        results.setSelection(1);
        AppDriver.waitForBackground();
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        // Choosing the lot centres the map on the middle of its square, -36.94, -57.07.
        assertEquals(-36.94, centre.latitude, 1e-6);
        assertEquals(-57.07, centre.longitude, 1e-6);
    }

    @Test
    public void searchForAnUnknownNameShowsTheNoResultRow() {
        Spinner results = search("Lote Sur");
        // With no match, the spinner holds only the no-result row.
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Sin resultados...", results.getAdapter().getItem(0).toString());
    }
}
