package com.welnorio.trustsdk;

// Used by C++ to talk back to Java.
public abstract class LocationAndroidJava
{

    /**
     * Native code calls these to start, stop and probe location access.
     */
    public abstract void startLocationUpdates();
    public abstract void stopLocationUpdates();
    public abstract boolean isAvailable();
}
