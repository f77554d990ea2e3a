/*
 * Holds one Google Play services location client for the whole app, created with the application
 * context when the class loads. Callers connect and disconnect it explicitly. Location reads
 * return null until the connection is up, and the connection callbacks only log.
 */
package com.veldaria.vint.util;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.veldaria.vint.VintApplication;

/**
 * A central class for managing location updates
 * through a singleton LocationClient connected to Google Play services
 */

public class LocationManager implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * Eager static instance, so VintApplication.getAppContext() must already return a context the
     * first time this class is touched.
     */
    private static final LocationManager mLocationManager = new LocationManager();
    private LocationClient mLocationClient;

    public static LocationManager getInstance(){
        return mLocationManager;
    }

    private LocationManager(){
        // This object is passed as both the connection and failure listener, so the three
        // callbacks below receive the client's state changes.
        mLocationClient = new LocationClient(VintApplication.getAppContext(), this, this);
    }

    public void connectClient(){
        mLocationClient.connect();
    }

    public void disconnectClient(){
        mLocationClient.disconnect();
    }

    /** Returns the last known location, or null while the client is not connected */
    public Location getLastLocation(){
        if(mLocationClient.isConnected()){
            // Even while connected this can be null when no fix is known yet.
            return mLocationClient.getLastLocation();
        }
        return null;
    }

    public String getLocationFormatted(){
        Location location = getLastLocation();
        if(location != null) {
            // Joins the full double values as latitude,longitude, e.g. 52.1,4.3, with no space.
            return Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
        }
        return null;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d("Vint","Cool, connected!");
    }

    @Override
    public void onDisconnected() {
        Log.d("Vint","disconnecting location");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Vint","NOOO :( "+connectionResult.toString());

    }
}
