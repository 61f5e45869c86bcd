package ibc.mobile.agroformap.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A Marker whose bitmap is drawn turned about its centre, clockwise by the given degrees from
 * north: the own position pointer and the direction arrows of tracks.
 */
public class RotatingMarker extends Marker {

    private float rotation;

    public RotatingMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, float degrees) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.rotation = degrees;
    }

    /**
     * Only stores the angle; it shows from the next redraw of the layer.
     */
    public synchronized void setRotation(float degrees) {
        this.rotation = degrees;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        LatLong latLong = getLatLong();
        Bitmap bitmap = getBitmap();
        if (latLong == null || bitmap == null || bitmap.isDestroyed()) {
            return;
        }

        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        double pixelX = MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = (int) (pixelX - topLeftPoint.x - width / 2 + getHorizontalOffset());
        int top = (int) (pixelY - topLeftPoint.y - height / 2 + getVerticalOffset());

        // The turned bitmap stays inside the circle through its corners, so that square is tested.
        int radius = (int) Math.ceil(Math.hypot(width, height) / 2);
        int centerX = left + width / 2;
        int centerY = top + height / 2;
        Rectangle bitmapRectangle = new Rectangle(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
        if (!canvasRectangle.intersects(bitmapRectangle)) {
            return;
        }

        // Both operations are pre-concatenated: the bitmap is turned about its own centre first,
        // then moved to its place on the canvas.
        Matrix matrix = AndroidGraphicFactory.INSTANCE.createMatrix();
        matrix.translate(left, top);
        matrix.rotate((float) Math.toRadians(this.rotation), width / 2f, height / 2f);
        canvas.drawBitmap(bitmap, matrix);
    }
}
