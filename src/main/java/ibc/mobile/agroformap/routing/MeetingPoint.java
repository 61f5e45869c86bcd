/*
 * Computes when and where two moving points meet head-on or one overtakes the other, given the gap
 * between them. setParameters has to be called before calcTimeAndDistance, because that method
 * reads type and both speeds.
 */
package ibc.mobile.agroformap.routing;

public class MeetingPoint {
	public static final int MEETING = 0;
	public static final int OVERTAKE = 1;	
	public static final double MEETING_DISTANCE_BUFFER = 1000.0;
	
	public double time;
	public double distance;
	public double latitude, longitude;

	public DistancePoint basePoint, endPoint;
	public int type;
	public double baseSpeed, remoteSpeed;
	
	public void setParameters(int type, double baseSpeed, double remoteSpeed) {
		this.type = type;
		this.baseSpeed = baseSpeed; this.remoteSpeed = remoteSpeed;
	}
	
	public void calcTimeAndDistance(double dm) {
		if (type==MEETING) {
			// With speeds in knots, multiplying by 1852 gives metres per hour, so dm in metres
			// yields hours: dm 18520 with speeds 6 and 4 gives 1.0 when meeting and 5.0 when
			// overtaking. Equal speeds when overtaking give a zero divisor.
			this.time = dm / ((baseSpeed+remoteSpeed)*1852);
		} else {
			this.time = dm / ((baseSpeed-remoteSpeed)*1852);
		}
		// The distance the base point covers in that time: 6 knots for 1 hour gives 11112.
		this.distance = baseSpeed*1852*this.time;
	}
	
	public void setCoords(double latitude, double longitude) {
		this.latitude = latitude; this.longitude = longitude;
	}

	public double getDistance() {
		return this.distance;
	}
	
	public double getTime() {
		return this.time;
	}
	
	public int getType() {
		return this.type;
	}
}
