package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Point (com.ekito.simpleKML, not served by any registry): a KML Point
 * with its first coordinate, or null when its coordinates element is missing or empty.
 */
public class Point extends Geometry {

    private final Coordinate coordinates;

    public Point(Coordinate coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinate getCoordinates() {
        return coordinates;
    }
}
