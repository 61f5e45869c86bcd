package ibc.mobile.agroformap.map;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentTabHost;

import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.util.MapPositionUtil;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ibc.mobile.agroformap.AppDriver;
import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;

/** Drives and reads the map screen for the map display tests. */
final class MapScreen {

    private MapScreen() {
    }

    static File documents(String folder) {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), folder);
        dir.mkdirs();
        return dir;
    }

    /** Left drawer row 1 (base maps), its base layers tab, the radio button, then row 0: the map screen made again. */
    static void chooseBaseLayer(ITripActivity main, int radioId) {
        AppDriver.leftDrawerRow(main, 1);
        FragmentTabHost tabs = main.findViewById(R.id.tabhost);
        tabs.setCurrentTabByTag("fragment_base_layers_tag"); // Robolectric's TabHost draws no tab views to click
        AppDriver.waitForBackground();
        ((RadioButton) main.findViewById(radioId)).performClick();
        AppDriver.leftDrawerRow(main, 0);
    }

    static MapView mapView(ITripActivity main) {
        return main.findViewById(R.id.mapView);
    }

    @SuppressWarnings("unchecked")
    static <T extends Layer> T layer(ITripActivity main, Class<T> type) {
        for (Layer l : mapView(main).getLayerManager().getLayers()) {
            if (type.isInstance(l)) return (T) l;
        }
        return null;
    }

    /** Draws the layer as the map view would at its position, until it shows pixels (its tiles come from worker threads). */
    static Bitmap draw(ITripActivity main, Layer layer) {
        MapView mapView = mapView(main);
        Bitmap bitmap = null;
        for (int i = 0; i < 100 && (bitmap == null || blank(bitmap)); i++) {
            AppDriver.waitForBackground();
            MapPosition position = mapView.getModel().mapViewPosition.getMapPosition();
            int tileSize = mapView.getModel().displayModel.getTileSize();
            org.mapsforge.core.model.Dimension size = mapView.getModel().mapViewDimension.getDimension();
            bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            layer.draw(MapPositionUtil.getBoundingBox(position, size, tileSize), position.zoomLevel,
                    AndroidGraphicFactory.createGraphicContext(new android.graphics.Canvas(bitmap)),
                    MapPositionUtil.getTopLeftPoint(position, size, tileSize));
        }
        return bitmap;
    }

    static boolean blank(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x += 4)
            for (int y = 0; y < bitmap.getHeight(); y += 4)
                if (bitmap.getPixel(x, y) != 0) return false;
        return true;
    }
}
