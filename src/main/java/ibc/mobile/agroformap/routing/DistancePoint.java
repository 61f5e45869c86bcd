/*
 * Plain holder for a named coordinate and its partialDist value; the three-argument constructor
 * leaves name as an empty string.
 */
package ibc.mobile.agroformap.routing;

public class DistancePoint {
	public String name;
	public double latitude;
	public double longitude;
	public double partialDist;
	
	public DistancePoint (double latitude, double longitude, double partialDist) {
		this.name = "";
		this.latitude = latitude;
		this.longitude = longitude;
		this.partialDist = partialDist;
	}

	public DistancePoint (String name, double latitude, double longitude, double partialDist) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.partialDist = partialDist;
	}
}
