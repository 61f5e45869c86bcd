package ibc.mobile.agroformap.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Geodesic helpers and small mapsforge drawing helpers. Distances are in metres and bearings in
 * degrees clockwise from true north.
 */
public final class MapUtils {

    /**
     * Mean earth radius in metres, used by getDestinationPoint.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private MapUtils() {
    }

    /**
     * Distance in metres on the WGS84 ellipsoid, as android.location.Location computes it.
     */
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Initial bearing from the first point to the second, in the range 0 to 360 (never negative,
     * since callers read a negative bearing as "no value"). Equal points give 0.
     */
    public static float bearingBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        float bearing = results[1];
        if (bearing < 0) {
            bearing += 360f;
        }
        // -0.00001 + 360 rounds to 360.0f; 360 and 0 are the same course.
        if (bearing >= 360f) {
            bearing -= 360f;
        }
        return bearing;
    }

    /**
     * The opposite course, in the range 0 to 360: 90 gives 270 and 300 gives 120.
     */
    public static double invertCourse(double course) {
        double inverted = (course + 180.0) % 360.0;
        if (inverted < 0) {
            inverted += 360.0;
        }
        return inverted;
    }

    /**
     * The point reached from start after the given distance in metres along the given initial
     * bearing in degrees, on a sphere.
     */
    public static LatLong getDestinationPoint(LatLong start, double bearing, double distance) {
        double delta = distance / EARTH_RADIUS;
        double theta = Math.toRadians(bearing);
        double phi1 = Math.toRadians(start.latitude);
        double lambda1 = Math.toRadians(start.longitude);

        double sinPhi2 = Math.sin(phi1) * Math.cos(delta)
                + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
        double phi2 = Math.asin(Math.max(-1.0, Math.min(1.0, sinPhi2)));
        double lambda2 = lambda1 + Math.atan2(
                Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * sinPhi2);

        double latitude = Math.toDegrees(phi2);
        // Longitude is brought back into -180..180.
        double longitude = ((Math.toDegrees(lambda2) + 540.0) % 360.0) - 180.0;
        return new LatLong(latitude, longitude);
    }

    /**
     * The position in EPSG:3857 (web mercator) metres: x easting, y northing.
     */
    public static Point2D.Double googleProjectedPoint(double latitude, double longitude) {
        Projection projection = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:3857");
        return projection.transform(new Point2D.Double(longitude, latitude), new Point2D.Double(0, 0));
    }

    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Lays the view out at its natural size and draws it into a mapsforge bitmap, e.g. for a
     * marker bubble.
     */
    public static Bitmap viewToBitmap(Context context, View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bitmap));
    }
}
