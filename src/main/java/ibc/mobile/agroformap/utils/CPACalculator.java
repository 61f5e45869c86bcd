/*
 * Computes the closest point of approach between own vessel and a target from both speeds, both
 * courses, the target's bearing and its distance. calc stores all six inputs in static fields and
 * then sets cpaTime and cpaDistance. Every other method reads those statics, so it gives
 * meaningful results only after calc, and all callers share one set of values. The chain runs from
 * the angle between the courses, through relative course and speed by the law of sines, to the
 * angle between relative motion and the line of sight, whose sine and cosine split targetDistance.
 */
package ibc.mobile.agroformap.utils;

public abstract class CPACalculator {
	
    private static Double speed;
    private static Double course;
    private static Double targetSpeed;
    private static Double targetCourse;
    private static Double targetDistance;
    private static Double targetBearing;
	public static Double cpaTime;
	public static Double cpaDistance;
    
    public static void calc (Double speed, Double course, Double targetSpeed, Double targetCourse, Double targetBearing, Double targetDistance) {
    	CPACalculator.speed = speed;
    	CPACalculator.course = course;
    	CPACalculator.targetSpeed = targetSpeed;
    	CPACalculator.targetCourse = targetCourse;
    	CPACalculator.targetDistance = targetDistance;
    	CPACalculator.targetBearing = targetBearing;
    	CPACalculator.cpaTime = timeToCpa();
    	CPACalculator.cpaDistance = distanceToCpa();
    }

    public static Double angleBetween() {
    	// Wrapped once into [0, 360) for inputs within one turn: course 10 and targetCourse 350
    	// give -340, which becomes 20.
    	Double rResult = course-targetCourse;
    	if (!(rResult>=0)) {
    		rResult=rResult+360.0;
    	}
    	return rResult;
    }
    
    public static Double A() {
    	// The angle opposite own speed in the velocity triangle: speed 10, targetSpeed 10 and an
    	// angle of 90 give atan(10/10) = 45.
    	return Math.toDegrees(Math.atan((speed*Math.sin(Math.toRadians(angleBetween())))/(targetSpeed-(speed*Math.cos(Math.toRadians(angleBetween()))))));
    }
    
    public static Double relativeCourse() {
    	return 180.0-A()-angleBetween();
    }
    
    public static Double relativeSpeed() {
    	// On the same or the opposite course (or with no own speed) A is 0 and the sine ratio is
    	// 0/0: the speeds then simply subtract or add along the line.
    	if (A() == 0) {
    		return targetSpeed-(speed*Math.cos(Math.toRadians(angleBetween())));
    	}
    	// Law of sines on that triangle; with the numbers above, 10 * sin 90 / sin 45 = 14.14.
    	return speed*Math.sin(Math.toRadians(angleBetween()))/Math.sin(Math.toRadians(A())); 
    }
    
    public static Double absoluteCourse() {
    	return relativeCourse()+course+180.0;
    }
    
    public static Double angleBetweenVC() {
    	return 360-absoluteCourse()-(180-targetBearing);
    }
    
    public static Double distanceToCpa() {
    	// The sine of the angle between relative motion and the bearing gives the perpendicular
    	// miss distance, and the cosine below gives the distance still to run along the relative
    	// track.
    	return targetDistance*Math.sin(Math.toRadians(angleBetweenVC()));
    }

    public static Double targetBearingAtCpa() {
    	return 90-angleBetweenVC()+targetBearing;
    }

    public static Double relativeDistanceToCpa() {
    	return targetDistance*Math.cos(Math.toRadians(angleBetweenVC()));
    }
    
    public static Double timeToCpa() {
    	// Distance along the relative track divided by relative speed, in whatever time unit
    	// targetDistance over speed produces.
    	return relativeDistanceToCpa()/relativeSpeed();
    }
    
}
