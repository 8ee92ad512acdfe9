/*
 * Immutable value holding a detected activity type and its confidence, set once in the constructor
 * and read through getters.
 */
package com.welnorio.trustsdk;

/**
 * The activity the SDK detected, sent through TrustSDKEvents.onActivityTypeChanged.
 */
public final class ActivityTypeChangedData {
    /**
     * Package-private, so code in this package can read it directly. Nothing checks the range, so
     * a confidence outside 0 to 1 is kept as given.
     */
    final String type;
    final double confidence;

    public ActivityTypeChangedData(
            String type,
            double confidence)
    {
        this.type = type;
        this.confidence = confidence;
    }

    /** The activity type */
    public String getType() {
        return type;
    }

    /** The confidence of the detection, from 0 to 1 */
    public double getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "ActivityTypeChangedData{" +
                "type=" + type +
                ",confidence=" + confidence +
                "}";
    }
}
