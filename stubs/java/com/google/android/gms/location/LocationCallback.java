package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationCallback (com.google.android.gms.location, served only as a
 * client of the Google Play services app): receives the fixes asked for with
 * FusedLocationProviderClient.requestLocationUpdates.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
