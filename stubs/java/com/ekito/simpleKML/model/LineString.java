package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's LineString (com.ekito.simpleKML, not served by any registry): a KML
 * LineString with its coordinates in file order.
 */
public class LineString extends Geometry {

    private final Coordinates coordinates;

    public LineString(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
