package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' LocationServices (com.google.android.gms.location, served only as a
 * client of the Google Play services app, which a test run lacks): hands out a
 * FusedLocationProviderClient that reads the platform GPS provider instead.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
