/*
 * Holds one route point with its outgoing course, incoming course and distance to the next point.
 * The constructor derives condition data from those courses through setConditionCourses. A
 * negative course means there is no such leg and sets condition or condition2 to 0. The static
 * helpers reshape compass angles.
 */
package ibc.mobile.agroformap.routing;

import ibc.mobile.agroformap.utils.MapUtils;

import java.util.Date;

import org.mapsforge.core.model.LatLong;

public class RoutingPoint {
	public static final double DISTANCE_BUFFER = 200.0;
	public double c1_coumin, c2_coumin;
	public LatLong buffPoint;
	public int condition, condition2;
	public int index;
	public String name;
	public LatLong point;
	public double course, prevcourse, distanceNext;
	public boolean favourite;
	public double farDistance = 0.0;
	public double ete = 0.0;
	public Date eta = null;

	public RoutingPoint(int index, String name, LatLong point, double course, double prevcourse, double distanceNext) {
		this.index = index;
		this.name = name;
		this.point = point;
		this.course = course;
		this.prevcourse = prevcourse;
		this.distanceNext = distanceNext;
		this.favourite = false;
		this.setConditionCourses();
	}
	
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}
	
	public boolean isFavourite() {
		return this.favourite;
	}
	
	private double invertCourse(double cc) {
		return normalizeCourse(cc-180.0);
	}
	
	private void setConditionCourses() {
		// Condition 1 Course
		if (this.course>=0.0) {
			this.condition=1;
			// Course minus 270, wrapped: course 90 gives 180, and course 300 gives 30.
			this.c1_coumin = normalizeCourse(this.course-270.0);
		} else {
			this.condition=0;
		}
		// Condition 2 Course
		if (this.prevcourse>=0.0) {
			this.condition2=1;
			// buffPoint lies DISTANCE_BUFFER back along the incoming leg; for example, prevcourse
			// 90 is inverted to 270 before the destination point is computed.
			this.buffPoint = MapUtils.getDestinationPoint(this.point, invertCourse(this.prevcourse), DISTANCE_BUFFER);
			this.c2_coumin = normalizeCourse(this.prevcourse-270.0);
		} else {
			this.condition2=0;
		}
	}
	
	public static double semiCourse(double course) {
		double result;
		// Maps courses in (180, 360) to negatives, so 270 becomes -90; 180 and 360 pass through
		// unchanged.
		if (course>180.0 && course<360.0) {
			result = course-360.0;
		} else {
			result = course;
		}
		return result;
	}
	
	public static double normalizeCourse(double course) {
		double normDeg = course;
		// Adds 360 only once, so an input has to be above -360 to land in range, and values of 360
		// or more pass through unchanged.
		if (course<0.0) {
			normDeg = 360 + course;
		}
		return normDeg;
	}
}
