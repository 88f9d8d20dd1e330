/*
 * Map screen that puts one marker at a place and animates the camera to it. The place comes from
 * newInstance, either as coordinates or as an address that onMapReady geocodes to its first match.
 * onCreate builds and connects a Google API client with the location services API, and onStart
 * requests the map asynchronously. onMapReady then adds the marker, moves the camera to zoom 17
 * and hides the host's loading indicator. A failed connection either starts the system's
 * resolution flow, whose OK result reconnects in onActivityResult, or shows an error toast.
 * onDestroy disconnects.
 */
package com.sydavia.camejovenjabcg.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sydavia.camejovenjabcg.MainActivity;
import com.sydavia.camejovenjabcg.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String TAG = "MapFragment";
    /**
     * This request code ties the resolution started in onConnectionFailed to its result in
     * onActivityResult.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private GoogleApiClient mGoogleApiClient;

    private GoogleMap mMap;
    private CameraUpdate mUserLocation;
    /**
     * Read only when mLatLng is null at map-ready time.
     */
    private String mAddress;
    /**
     * When still null in onMapReady, this is filled by geocoding mAddress.
     */
    private LatLng mLatLng;

    public static MapFragment newInstance(String address) {
        MapFragment fragment = new MapFragment();
        fragment.mAddress = address;

        return fragment;
    }

    /**
     * Creates a new instance for the given coordinates; missing values default to 0.0.
     */
    public static MapFragment newInstance(String lat, String lng) {
        // A missing value becomes 0.0; e.g. ("", "12.5") yields LatLng(0.0, 12.5). Text that is
        // not numeric makes parseDouble throw NumberFormatException.
        if (lat == null || lat.isEmpty()) lat = "0.0";
        if (lng == null || lng.isEmpty()) lng = "0.0";

        MapFragment fragment = new MapFragment();
        fragment.mLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        return fragment;
    }

    public static MapFragment newInstance(LatLng latLng) {
        MapFragment fragment = new MapFragment();
        fragment.mLatLng = latLng;
        return fragment;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure sends the user to the system's fix-up screen, and its outcome
        // arrives in onActivityResult under the request code.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_location),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Decide what to do based on the original request code
        switch (requestCode) {

            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                /*
                 * If the result code is Activity.RESULT_OK, try
                 * to connect again
                 */
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Only an OK result for this request code reconnects; other codes and
                        // results are ignored.
                        mGoogleApiClient.connect();
                        break;
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(getString(R.string.title_direction));

        // The client is built once per instance, but connect is called on every onCreate.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        mGoogleApiClient.connect();

    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(getString(R.string.title_direction));
        // With this fragment as the callback, onMapReady runs once the map is available.
        this.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        try {
            // The geocoder is asked for at most one match; if none comes back, get(0) throws and
            // the catch below handles it.
            if (mLatLng == null) {
                Geocoder coder = new Geocoder(getContext());
                List<Address> address = coder.getFromLocationName(mAddress, 1);

                Address location = address.get(0);
                mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            }

            MarkerOptions marker = new MarkerOptions().title("Our location").position(mLatLng);

            mMap.addMarker(marker);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(mLatLng)      // Sets the center of the map to the location
                    .zoom(17)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        catch (Exception ex) {
            // On any failure the marker is not added; the loading spinner is still hidden below.
            Log.e(TAG, ex.toString());
        }
        ((MainActivity) getActivity()).hideLoading();
    }

    @Override
    public void onDestroy() {
        // mGoogleApiClient is set in onCreate, so it is non-null here.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Forwards to onConnected with a null bundle.
        onConnected(null);
    }
}
