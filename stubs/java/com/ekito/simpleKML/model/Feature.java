package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's Feature (com.ekito.simpleKML, not served by any registry): the base of
 * Document, Folder and Placemark, which callers tell apart by their exact class.
 */
public abstract class Feature {
}
