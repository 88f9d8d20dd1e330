/*
 * Stand-in for Google Play services' ConnectionResult (Play services are not on this host): an
 * error code with no resolution to start.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * The real one is true when the error comes with a resolution intent.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for error " + mErrorCode);
    }
}
