package ibc.mobile.agroformap.utils;

/**
 * A 2D vector for CPACalc, in planar (projected) units.
 */
public class Vector {
    public float x;
    public float y;

    public Vector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector subtract(Vector v) {
        return new Vector(x - v.x, y - v.y);
    }

    public Vector multiply(float factor) {
        return new Vector(x * factor, y * factor);
    }
}
