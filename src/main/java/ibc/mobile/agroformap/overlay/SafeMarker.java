package ibc.mobile.agroformap.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A Marker that may share its bitmap with other markers, as the markers of one route do, and
 * that can carry the id of the stored record it shows (0 when it has none).
 *
 * Marker.onDestroy gives back one reference to its bitmap for every marker, so destroying all
 * layers at once would release a shared bitmap once per marker. Here the bitmap is released only
 * by the first marker that is destroyed with it; the others leave it alone.
 */
public class SafeMarker extends Marker {

    /** Bitmaps already released by a SafeMarker. Weak keys, so the set never holds them alive. */
    private static final Set<Bitmap> RELEASED_BITMAPS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>()));

    private final int id;

    public SafeMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        this(0, latLong, bitmap, horizontalOffset, verticalOffset);
    }

    public SafeMarker(int id, LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public synchronized void onDestroy() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isDestroyed() && RELEASED_BITMAPS.add(bitmap)) {
            bitmap.decrementRefCount();
        }
    }
}
