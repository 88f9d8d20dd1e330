/*
 * Stand-in for Google Play services' CameraUpdate: the position to move the camera to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

    private final CameraPosition mCameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }

    CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
