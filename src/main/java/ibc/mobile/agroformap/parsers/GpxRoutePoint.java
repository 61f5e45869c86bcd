package ibc.mobile.agroformap.parsers;

/**
 * One GPX point (rtept, trkpt or wpt): position in decimal degrees, optional name and time.
 */
public class GpxRoutePoint {
    /**
     * Marks a point without a time element.
     */
    static final long NO_TIME = Long.MIN_VALUE;

    private final double latitude;
    private final double longitude;
    private String name;
    /**
     * Seconds since the epoch, or NO_TIME.
     */
    long time = NO_TIME;

    GpxRoutePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
