package com.jhlabs.map.proj;

import com.jhlabs.map.Point2D;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in for the Android port of javaproj's Projection (com.jhlabs.map.proj, not served by any
 * registry): projects WGS84 longitude/latitude in degrees into one projected system with proj4j.
 * Not thread-safe: each caller gets its own from ProjectionFactory.
 */
public class Projection {

    private final CoordinateTransform fromWgs84;

    Projection(String proj4Parameters) {
        CRSFactory crsFactory = new CRSFactory();
        CoordinateReferenceSystem wgs84 = crsFactory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");
        CoordinateReferenceSystem target = crsFactory.createFromParameters(null, proj4Parameters);
        fromWgs84 = new CoordinateTransformFactory().createTransform(wgs84, target);
    }

    /** Projects src (x longitude, y latitude, degrees) into dst (metres) and returns dst. */
    public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
        ProjCoordinate projected = new ProjCoordinate();
        fromWgs84.transform(new ProjCoordinate(src.x, src.y), projected);
        dst.x = projected.x;
        dst.y = projected.y;
        return dst;
    }
}
