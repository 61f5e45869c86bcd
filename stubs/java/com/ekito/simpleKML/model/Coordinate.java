package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Coordinate (com.ekito.simpleKML, not served by any registry): one KML
 * tuple "lon,lat[,alt]" in degrees; the altitude is not kept.
 */
public class Coordinate {

    private final double longitude;
    private final double latitude;

    public Coordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
