package ibc.mobile.agroformap.parsers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a GPX 1.0/1.1 file: routes (rte/rtept), tracks (trk/trkseg/trkpt, all segments of a
 * track joined into one point list) and waypoints (wpt). Point names and times are read; other
 * elements are skipped.
 */
public class GpxParser {

    /**
     * A route, or a track, with its points in file order.
     */
    public static class Route {
        private String name;
        private final List<GpxRoutePoint> points = new ArrayList<>();
        private final long parseTime;

        Route(long parseTime) {
            this.parseTime = parseTime;
        }

        public String getName() {
            return name;
        }

        public List<GpxRoutePoint> getPoints() {
            return points;
        }

        /**
         * Time of the first point that has one, in seconds since the epoch. Without any point
         * time (usual for planned routes) it is the time the file was parsed.
         */
        public long getFirstPointTime() {
            for (GpxRoutePoint point : points) {
                if (point.time != GpxRoutePoint.NO_TIME) {
                    return point.time;
                }
            }
            return parseTime;
        }

        /**
         * Time of the last point that has one, in seconds, with the same fallback as
         * getFirstPointTime.
         */
        public long getLastPointTime() {
            for (int i = points.size() - 1; i >= 0; i--) {
                if (points.get(i).time != GpxRoutePoint.NO_TIME) {
                    return points.get(i).time;
                }
            }
            return parseTime;
        }
    }

    private final String path;
    private final List<Route> routes = new ArrayList<>();
    private final List<Route> tracks = new ArrayList<>();
    private final List<GpxRoutePoint> wayPoints = new ArrayList<>();

    public GpxParser(String path) {
        this.path = path;
    }

    /**
     * Reads the file. Returns false, with nothing kept, when it cannot be read, is not XML, has
     * a root other than gpx, or has a point without a valid lat or lon.
     */
    public boolean parse() {
        routes.clear();
        tracks.clear();
        wayPoints.clear();
        long parseTime = System.currentTimeMillis() / 1000L;

        try (InputStream in = new FileInputStream(path)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);

            int eventType = xpp.next();
            while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            }
            if (eventType != XmlPullParser.START_TAG || !"gpx".equals(xpp.getName())) {
                return false;
            }

            Route route = null;
            Route track = null;
            GpxRoutePoint point = null;
            // Depths of the open elements, so a name or time is taken only from a direct child
            // (not from metadata or extensions).
            int routeDepth = -1;
            int trackDepth = -1;
            int pointDepth = -1;

            eventType = xpp.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    int depth = xpp.getDepth();
                    if (point == null && ("rtept".equals(tag) && route != null
                            || "trkpt".equals(tag) && track != null
                            || "wpt".equals(tag))) {
                        point = new GpxRoutePoint(
                                Double.parseDouble(xpp.getAttributeValue(null, "lat")),
                                Double.parseDouble(xpp.getAttributeValue(null, "lon")));
                        pointDepth = depth;
                    } else if ("rte".equals(tag) && route == null && track == null) {
                        route = new Route(parseTime);
                        routeDepth = depth;
                    } else if ("trk".equals(tag) && route == null && track == null) {
                        track = new Route(parseTime);
                        trackDepth = depth;
                    } else if ("name".equals(tag)) {
                        if (point != null) {
                            if (depth == pointDepth + 1) {
                                point.setName(xpp.nextText().trim());
                            }
                        } else if (route != null && depth == routeDepth + 1) {
                            route.name = xpp.nextText().trim();
                        } else if (track != null && depth == trackDepth + 1) {
                            track.name = xpp.nextText().trim();
                        }
                    } else if ("time".equals(tag) && point != null && depth == pointDepth + 1) {
                        point.time = parseTime(xpp.nextText().trim());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();
                    if (point != null && xpp.getDepth() == pointDepth) {
                        if ("rtept".equals(tag)) {
                            route.points.add(point);
                        } else if ("trkpt".equals(tag)) {
                            track.points.add(point);
                        } else {
                            wayPoints.add(point);
                        }
                        point = null;
                    } else if (route != null && xpp.getDepth() == routeDepth) {
                        routes.add(route);
                        route = null;
                    } else if (track != null && xpp.getDepth() == trackDepth) {
                        tracks.add(track);
                        track = null;
                    }
                }
                eventType = xpp.next();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            routes.clear();
            tracks.clear();
            wayPoints.clear();
            return false;
        }
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<Route> getTracks() {
        return tracks;
    }

    public List<GpxRoutePoint> getWayPoints() {
        return wayPoints;
    }

    /**
     * An ISO 8601 time as GPX writes it, e.g. "2024-05-01T12:30:00Z", "...00.250Z" or
     * "...00+02:00", in seconds. Without a zone it is read as UTC. An unreadable time counts as
     * none.
     */
    private static long parseTime(String text) {
        // Fractions of a second are dropped.
        String value = text.replaceFirst("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
        try {
            if (value.endsWith("Z") || value.endsWith("z")) {
                value = value.substring(0, value.length() - 1) + "+00:00";
            } else if (!value.matches(".*T.*[+-]\\d{2}:?\\d{2}$")) {
                value = value + "+00:00";
            }
            if (value.matches(".*[+-]\\d{4}$")) {
                // +0200 becomes +02:00
                value = value.substring(0, value.length() - 2) + ":" + value.substring(value.length() - 2);
            }
            // The zone is split off by hand because Android's SimpleDateFormat "Z" reads only
            // +0200 and not every release reads "XXX".
            String zone = value.substring(value.length() - 6);
            String local = value.substring(0, value.length() - 6);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
            format.setLenient(false);
            return format.parse(local).getTime() / 1000L;
        } catch (ParseException | RuntimeException e) {
            return GpxRoutePoint.NO_TIME;
        }
    }
}
