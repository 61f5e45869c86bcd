package ibc.mobile.agroformap.utils;

/**
 * A 2D position for CPACalc, in planar (projected) units.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The vector from p to this point.
     */
    public Vector subtract(Point p) {
        return new Vector(x - p.x, y - p.y);
    }

    public Point add(Vector v) {
        return new Point(x + v.x, y + v.y);
    }
}
