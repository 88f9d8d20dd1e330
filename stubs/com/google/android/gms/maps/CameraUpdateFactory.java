/*
 * Stand-in for Google Play services' CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        // Works here before maps are initialized, unlike Play services.
        return new CameraUpdate(cameraPosition);
    }
}
