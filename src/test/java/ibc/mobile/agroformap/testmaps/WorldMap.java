/*
 * Builds the world map as one MapFileWriter: a rectangle tagged natural=sea covering the whole
 * map, then one natural=land way for each continent in LANDS, with the continent's name. Base zoom
 * 0 makes the whole world a single tile, so the file holds exactly one block. Every way is given
 * layer -5.
 */
package ibc.mobile.agroformap.testmaps;

import java.io.File;

/**
 * Writes the shipped base map src/main/assets/maps/world.map (or the file given): the whole world as sea with rough
 * continent outlines as named land areas, below every other map's ways (layer -5).
 * Run: mvn -B -o test-compile exec:java -Dexec.mainClass=ibc.mobile.agroformap.testmaps.WorldMap -Dexec.classpathScope=test
 */
public final class WorldMap {

    /**
     * Alternates a name and its lat, lon pairs. Every outline ends on its first point, so each one
     * is written as a closed area.
     */
    private static final Object[] LANDS = {
        "North America", new double[]{70, -165, 72, -125, 75, -90, 65, -65, 50, -55, 45, -65, 30, -80, 25, -80, 30, -90,
            20, -97, 15, -92, 8, -78, 15, -87, 20, -105, 32, -117, 40, -124, 50, -127, 60, -145, 58, -160, 65, -168, 70, -165},
        "South America", new double[]{12, -72, 10, -62, 5, -52, -5, -35, -23, -42, -35, -55, -40, -62, -55, -68, -52, -75,
            -40, -73, -18, -70, -5, -81, 2, -80, 8, -77, 12, -72},
        "Africa", new double[]{35, -6, 37, 10, 32, 20, 31, 32, 12, 44, 11, 51, -5, 40, -26, 33, -35, 20, -34, 18, -17, 12,
            -5, 12, 5, -5, 5, -8, 15, -17, 21, -17, 28, -13, 35, -6},
        "Eurasia", new double[]{36, -9, 43, -9, 48, -5, 54, 8, 58, 5, 70, 20, 70, 60, 77, 105, 72, 140, 70, 180, 65, 180,
            60, 165, 50, 157, 40, 140, 35, 128, 22, 108, 10, 105, 1, 104, 8, 98, 17, 95, 22, 90, 8, 77, 25, 67, 25, 57,
            12, 44, 30, 33, 36, 36, 36, 28, 40, 20, 38, 16, 44, 12, 43, 5, 36, -6, 36, -9},
        "Australia", new double[]{-11, 132, -12, 142, -25, 153, -38, 148, -38, 140, -32, 133, -35, 117, -22, 114, -14, 126,
            -11, 132},
        "Greenland", new double[]{60, -44, 70, -22, 82, -20, 83, -40, 78, -72, 70, -55, 60, -44},
        "Antarctica", new double[]{-70, -180, -65, -60, -70, 0, -66, 90, -68, 180, -85, 180, -85, -180, -70, -180},
    };

    public static void main(String[] args) throws Exception {
        // ±85.0511 is the latitude limit of the Web Mercator projection.
        MapFileWriter w = new MapFileWriter(-85.0511, -180, 85.0511, 180, 0)
                .way(new double[]{-85, -180, 85, -180, 85, 180, -85, 180, -85, -180}, "natural=sea", "layer=-5");
        // Steps by two because each name is followed by its outline.
        for (int i = 0; i < LANDS.length; i += 2) {
            w.way((double[]) LANDS[i + 1], "natural=land", "name=" + LANDS[i], "layer=-5");
        }
        // With no argument, the output path is resolved against the working directory, and its
        // parent folders are created if missing.
        File out = new File(args.length > 0 ? args[0] : "src/main/assets/maps/world.map");
        out.getParentFile().mkdirs();
        w.write(out);
    }
}
