package com.jhlabs.map.proj;

import java.util.Locale;

/**
 * Stand-in for the Android port of javaproj's ProjectionFactory (com.jhlabs.map.proj, not served
 * by any registry): knows the two systems the app names, by their PROJ.4 parameters since proj4j
 * carries no EPSG file here.
 */
public class ProjectionFactory {

    /** Returns a new Projection for "epsg:22196" or "epsg:3857" (any case), else null. */
    public static Projection getNamedPROJ4CoordinateSystem(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "epsg:22196":
                // Campo Inchauspe / Argentina 6: Gauss-Krueger strip on the International 1924 ellipsoid
                return new Projection("+proj=tmerc +lat_0=-90 +lon_0=-57 +k=1 +x_0=6500000 +y_0=0 +ellps=intl +units=m +no_defs");
            case "epsg:3857":
                // Web (Google) Mercator
                return new Projection("+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +no_defs");
            default:
                return null;
        }
    }
}
