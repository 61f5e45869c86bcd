package ibc.mobile.agroformap.utils;

/**
 * Time formatting helpers.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Decimal hours as "HH:mm", minutes truncated: 1.75 gives "01:45". A negative value keeps
     * its sign: -0.5 gives "-00:30".
     */
    public static String formatDecimalHours(double decimalHours) {
        String sign = decimalHours < 0 ? "-" : "";
        double abs = Math.abs(decimalHours);
        long hours = (long) abs;
        long minutes = (long) ((abs - hours) * 60);
        return sign + String.format("%02d", hours) + ":" + String.format("%02d", minutes);
    }
}
