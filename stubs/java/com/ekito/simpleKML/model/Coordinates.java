package com.ekito.simpleKML.model;

import java.util.List;

/**
 * Stand-in for simpleKML's Coordinates (com.ekito.simpleKML, not served by any registry): the
 * tuples of one KML coordinates element, in file order.
 */
public class Coordinates {

    private final List<Coordinate> list;

    public Coordinates(List<Coordinate> list) {
        this.list = list;
    }

    public List<Coordinate> getList() {
        return list;
    }
}
