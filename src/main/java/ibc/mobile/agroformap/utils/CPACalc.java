package ibc.mobile.agroformap.utils;

public abstract class CPACalc {

    public static final double SMALL_NUM = 0.00000001;

	// dot product (2D) which allows vector operations in arguments
	public static float dot(Vector v1, Vector v2) {
	    return v1.x*v2.x + v1.y*v2.y;
	}
	
	public static float norm(Vector v) {      // norm = length of  vector
	    return (float) Math.sqrt(dot(v,v));
	}
	
	public static float d(Point p1, Point p2) {  // distance = norm of difference
	    return norm(p1.subtract(p2));
	}
	
	/**
	 * Returns t = -(w0·dv)/|dv|², in the time units of the velocities. For example, w0=(10,0) and
	 * dv=(-2,0) give 5. A negative result means the closest point lies in the past. When |dv|² is
	 * below SMALL_NUM it returns 0, so cpa_distance gives the current separation.
	 */
	public static float cpa_time(Track tr1, Track tr2) {
		// find parameters for both Tracks
	    Vector    dv = tr1.v.subtract(tr2.v);
	    float       dv2 = dot(dv,dv);
	    if (dv2 < SMALL_NUM) {            // the tracks are nearly parallel
	        return 0.0F;             // ... any time is as good as another
		}
	    Vector    w0 = tr1.p.subtract(tr2.p);
	
	    return -dot(w0,dv) / dv2;                 // time of CPA
	}
	
	public static float cpa_distance(Track tr1, Track tr2) {
	    float     ctime = cpa_time(tr1, tr2);
	    
	    Point P1 = tr1.p.add(tr1.v.multiply(ctime));            // tr1 position at cpa_time
	    Point P2 = tr2.p.add(tr2.v.multiply(ctime));            // tr2 position at cpa_time
	
	    return d(P1, P2);        // distance between tracks at cpa_time
	}
}
