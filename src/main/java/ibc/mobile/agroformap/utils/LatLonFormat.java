package ibc.mobile.agroformap.utils;

import java.util.Locale;

/**
 * Degrees and decimal minutes for display. toGM gives no hemisphere and no spaces, so callers
 * append the letter and may split a "lat lon" pair on its space: 34.6037 and -34.6037 both give
 * "34°36.222'".
 */
public final class LatLonFormat {

    private LatLonFormat() {
    }

    public static String toGM(double coordinate) {
        // Work in thousandths of a minute so rounding carries into the degrees: 10.9999999 gives
        // "11°00.000'", not "10°60.000'".
        long thousandths = Math.round(Math.abs(coordinate) * 60000.0);
        long degrees = thousandths / 60000;
        double minutes = (thousandths % 60000) / 1000.0;
        return String.format(Locale.US, "%d\u00B0%06.3f'", degrees, minutes);
    }

    public static String getLatitudeHemisphere(double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String getLongitudeHemisphere(double longitude) {
        return longitude < 0 ? "W" : "E";
    }
}
