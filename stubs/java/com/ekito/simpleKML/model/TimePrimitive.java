package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's TimePrimitive (com.ekito.simpleKML, not served by any registry): the
 * base of TimeStamp, the only time element read.
 */
public abstract class TimePrimitive {
}
