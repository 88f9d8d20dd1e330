/*
 * Stand-in for Google Play services' LocationServices: only the API token that a client adds.
 */
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();
}
