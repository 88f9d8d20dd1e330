/*
 * Stand-in for Google Play services' GoogleMap: keeps the markers added and the camera moved to,
 * and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition;

    public void addMarker(MarkerOptions marker) {
        mMarkers.add(marker);
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map animates.
        mCameraPosition = update.getCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }
}
