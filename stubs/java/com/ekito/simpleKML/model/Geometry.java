package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Geometry (com.ekito.simpleKML, not served by any registry): the base of
 * Point and LineString, which callers tell apart by their exact class.
 */
public abstract class Geometry {
}
