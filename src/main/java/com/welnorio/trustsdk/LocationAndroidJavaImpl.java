/*
 * Gets device location through the fused location provider and passes each update to a
 * CELocationCallback as a time, latitude and longitude. The constructor builds one
 * LocationRequest, and startLocationUpdates registers it only when fine or coarse location
 * permission is granted. Updates run on the main looper through one shared LocationCallback field.
 * stopLocationUpdates removes that same instance, so it must be the object that was registered.
 */
package com.welnorio.trustsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationAndroidJavaImpl extends LocationAndroidJava {

    private final static String LOG_TAG = "LocationAndroid";

    private final AppCompatActivity activity;
    private final Context context;
    /**
     * Receives every location delivered to locationCallback; it is stored as given and is not
     * checked for null.
     */
    private final CELocationCallback ceLocationCallback;

    private final FusedLocationProviderClient fusedLocationProviderClient;
    private final LocationRequest locationRequest;

    public LocationAndroidJavaImpl(AppCompatActivity activity, Context context, CELocationCallback ceLocationCallback) {
        this.activity = activity;
        this.context = context;
        this.ceLocationCallback = ceLocationCallback;
        // The client is built from the supplied context, not from the activity.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        locationRequest = LocationRequest.create();
        // Intervals are in milliseconds, so this asks for an update about every 10 s and accepts
        // them as often as every 5 s when available.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    public interface CELocationCallback {
        void onLocation(long time, double latitude, double longitude);
    }

    /**
     * Kept as a field so the same instance can be passed to both requestLocationUpdates and
     * removeLocationUpdates; a new instance in stopLocationUpdates would not remove the registered
     * one.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the most recent location in the batch is forwarded, so when one result carries
            // several fixes the earlier ones are dropped.
            Location location = locationResult.getLastLocation();
            Log.i(LOG_TAG,"Location: "+location.getTime()+", "+location.getLatitude()+", "+location.getLongitude());
            ceLocationCallback.onLocation(location.getTime(), location.getLatitude(), location.getLongitude());
        }
    };
    private boolean hasFineLocationPermission() {
        return ActivityCompat.checkSelfPermission(
                this.context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCoarseLocationPermission() {
        return ActivityCompat.checkSelfPermission(
                this.context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBackgroundPermission() {
        return ActivityCompat.checkSelfPermission(
                this.context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either permission is enough: a coarse-only grant also counts as available.
     */
    private boolean checkPermission() {
        return hasFineLocationPermission() || hasCoarseLocationPermission();
    }

    @Override
    public boolean isAvailable() {
        return checkPermission();
    }

    @Override
    public void startLocationUpdates() {
        Log.i(LOG_TAG, "Starting location updates");
        // Without permission, the method logs a warning and returns, so no request is sent and the
        // callback never fires.
        if(!checkPermission()) {
            Log.w(LOG_TAG,"Permission not granted");return;
        }
        // Passing the main looper means onLocationResult, and so the CELocationCallback, runs on
        // the UI thread.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void stopLocationUpdates() {
        // Runs without a permission check, because removing the callback needs none.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }
}
