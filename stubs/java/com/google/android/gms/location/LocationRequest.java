package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest (com.google.android.gms.location, served only as a
 * client of the Google Play services app): what FusedLocationProviderClient asks for. Only the
 * interval reaches the platform GPS provider; priority and fastest interval are kept unused.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval = 3600000;
    private long fastestInterval = 600000;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Wanted time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
