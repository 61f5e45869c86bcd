package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Kml (com.ekito.simpleKML, not served by any registry): the root of a
 * KML file, holding its one top feature (usually a Document), or null when it has none.
 */
public class Kml {

    private final Feature feature;

    public Kml(Feature feature) {
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
