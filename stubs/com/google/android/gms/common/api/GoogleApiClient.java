/*
 * Stand-in for Google Play services' GoogleApiClient: connecting succeeds at once and tells the
 * connection callbacks; disconnecting ends it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Connects at once and calls onConnected inside connect(), unlike Play services, which
     * connects asynchronously; failure listeners and added APIs are ignored here.
     */
    public void connect() {
        mConnected = true;
        for (ConnectionCallbacks callbacks : mCallbacks) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks);
        }
    }
}
