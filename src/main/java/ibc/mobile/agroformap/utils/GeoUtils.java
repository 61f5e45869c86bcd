package ibc.mobile.agroformap.utils;

/**
 * Navigation geometry on a sphere.
 */
public final class GeoUtils {

    private static final double EARTH_RADIUS = 6371000.0;

    private GeoUtils() {
    }

    /**
     * Cross-track distance in metres from the current position to the leg that runs along
     * baseBearing through the goal. dist is the distance to the goal and goalBearing the bearing
     * to it, both from the current position. Positive means the leg lies to the right (the
     * position is left of it, steer right); negative means the leg lies to the left. Example:
     * leg 90, goal bearing 120, 1000 m away gives +500.
     */
    public static double xtk(double dist, double baseBearing, double goalBearing) {
        double angle = Math.toRadians(goalBearing - baseBearing);
        return Math.asin(Math.sin(dist / EARTH_RADIUS) * Math.sin(angle)) * EARTH_RADIUS;
    }
}
