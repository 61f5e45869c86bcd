package ibc.mobile.agroformap.utils;

/**
 * A straight-line motion for CPACalc: position p now and displacement v per time unit.
 */
public class Track {
    public Point p;
    public Vector v;

    public Track(Point p, Vector v) {
        this.p = p;
        this.v = v;
    }
}
