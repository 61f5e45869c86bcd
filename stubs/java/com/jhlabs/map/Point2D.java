package com.jhlabs.map;

/**
 * Stand-in for the Android port of javaproj's com.jhlabs.map.Point2D (not served by any registry):
 * a point whose Double holds x (longitude or easting) and y (latitude or northing).
 */
public abstract class Point2D {

    public static class Double extends Point2D {

        public double x;
        public double y;

        public Double() {
        }

        public Double(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
