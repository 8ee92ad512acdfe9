package com.welnorio.trustsdk;

/**
 * Java interface for native to access Android OS biometric functionality
 */
public abstract class BiometricsAndroidJava {
    public abstract boolean isAvailable();

    /**
     * Returns without a result; the implementation reports the outcome later through its callback.
     */
    public abstract void authenticate();
}
