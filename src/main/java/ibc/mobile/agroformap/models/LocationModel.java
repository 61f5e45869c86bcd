/*
 * Holds one position report as plain mutable fields, each with a getter and setter that store or
 * return the value unchanged. No setter checks ranges or sentinels, so whatever fills the object
 * must write the no-fix and no-heading values itself. A new instance starts at latitude 0 and
 * longitude 0, which reads as a real fix rather than no fix, with null hemisphere words and a null
 * time.
 */
package ibc.mobile.agroformap.models;

import java.util.Date;

/**
 * One snapshot of the own position and motion, which LocationService publishes through
 * DataViewModel. Latitude 91 and longitude 181 mean "no fix"; heading 511 means no heading.
 * Speed is in knots, bearing in degrees; latH and lonH are the hemisphere words ("NORTH",
 * "WEST", ...) or empty without a fix.
 */
public class LocationModel {
    private double latitude;
    private String latH;
    private double longitude;
    private String lonH;
    /**
     * Bearing is a float while heading is an int, so a heading stored here holds whole degrees
     * only.
     */
    private float bearing;
    private int heading;
    private float accuracy;
    private double speed;
    private double rot;
    private int mmsi;
    private Date dateTime;
    private double[] dimensions;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getLatH() {
        return latH;
    }

    public void setLatH(String latH) {
        this.latH = latH;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLonH() {
        return lonH;
    }

    public void setLonH(String lonH) {
        this.lonH = lonH;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getRot() {
        return rot;
    }

    public void setRot(double rot) {
        this.rot = rot;
    }

    public int getMmsi() {
        return mmsi;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * The Date is kept by reference and not copied, so changing it later also changes this
     * snapshot.
     */
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public double[] getDimensions() {
        return dimensions;
    }

    /**
     * The array is stored and returned as is, so neither the caller nor this object gets its own
     * copy.
     */
    public void setDimensions(double[] dimensions) {
        this.dimensions = dimensions;
    }
}
