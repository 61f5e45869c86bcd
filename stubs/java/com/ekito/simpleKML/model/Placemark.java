package com.ekito.simpleKML.model;

import java.util.List;

/**
 * Stand-in for simpleKML's Placemark (com.ekito.simpleKML, not served by any registry): name and
 * description (null when the file has none), its TimeStamp (null when absent) and its Point and
 * LineString geometries.
 */
public class Placemark extends Feature {

    private final String name;
    private final String description;
    private final TimePrimitive timePrimitive;
    private final List<Geometry> geometryList;

    public Placemark(String name, String description, TimePrimitive timePrimitive, List<Geometry> geometryList) {
        this.name = name;
        this.description = description;
        this.timePrimitive = timePrimitive;
        this.geometryList = geometryList;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public TimePrimitive getTimePrimitive() {
        return timePrimitive;
    }

    public List<Geometry> getGeometryList() {
        return geometryList;
    }
}
