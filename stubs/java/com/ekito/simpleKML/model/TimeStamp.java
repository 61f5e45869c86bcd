package com.ekito.simpleKML.model;

/**
 * Stand-in for simpleKML's TimeStamp (com.ekito.simpleKML, not served by any registry): the text
 * of a KML TimeStamp's when element as written, e.g. "2014-05-02T10:20:30Z"; "" when it has none.
 */
public class TimeStamp extends TimePrimitive {

    private final String when;

    public TimeStamp(String when) {
        this.when = when;
    }

    public String getWhen() {
        return when;
    }
}
