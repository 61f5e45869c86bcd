/*
 * Turns bearings, distances, speeds and decimal hours into display strings. Each method returns an
 * empty string for the sentinel or negative inputs it rejects. The units argument selects nautical
 * output only when it equals "KN".
 */
package ibc.mobile.agroformap.utils;

import java.math.BigDecimal;

public final class FormatUtils {

	public static String formatBearing(double bearing) {
		String bearingT = "";
		// 511 and negative values show nothing; other values are rounded, so 45.6 gives "46°".
		if (!(bearing == 511 || bearing<0.0)) {
			bearingT = Integer.toString((int) (Math.round(bearing))) + "\u00B0";
		}
		return bearingT;
	}
    
    public static String formatDistance(double distance, String units) {
    	String distanceT = "";
		if (!(distance == Double.MAX_VALUE || distance<0)) {
			// Under "KN" the switch point is 1852 metres, so 2778 gives "1.5nm"; otherwise it is
			// 1000, so 1500 gives "1.5km". Shorter distances show as rounded metres.
			if (units.equals("KN")) {
				if (distance<1852) {
					distanceT = Integer.toString((int) (Math.round(distance))) + "m";
				} else {
					distanceT = new BigDecimal(distance/1852).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "nm";
				}
			} else {
				if (distance<1000) {
					distanceT = Integer.toString((int) (Math.round(distance))) + "m";
				} else {
					distanceT = new BigDecimal(distance/1000).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "km";
				}
			}
		}
        return distanceT;
    }
    
    public static String formatSpeed(double speed, String units) {
    	String speedT = "";
		if (!(speed == Double.MAX_VALUE || speed<0)) {
			if (units.equals("KN")) {
				speedT = new BigDecimal(speed).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "kn";
			} else {
				// Speed is treated as knots here: 10 becomes 18.52 and shows as "18.5km/h".
				speedT = new BigDecimal(speed*1852/1000).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "km/h";
			}
		}
		return speedT;
    }
    
    public static String hoursToHMS (double decimalHour) {
        // Each part is truncated, not rounded, so 1.25 gives "01:15:00"; hours of 100 or more
        // print with more than two digits.
        double minutes = (decimalHour - (long) decimalHour) * 60.0;
        int seconds = (int) (long) ((minutes - (long) minutes) * 60.0);
    	return new StringBuilder().append(String.format("%02d", (int) (long) decimalHour)).append(":").append(String.format("%02d", (int) (long) minutes)).append(":").append(String.format("%02d", seconds)).toString();
    }
}
