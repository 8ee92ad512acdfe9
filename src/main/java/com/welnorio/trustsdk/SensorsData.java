/*
 * Holds one sensor snapshot: a timestamp kept as text, accelerometer, gyroscope and magnetometer
 * readings as SensorsXYZ objects, and a proximity flag.
 */
package com.welnorio.trustsdk;

public final class SensorsData {
    /*package*/ final String timestamp;
    /*package*/ final SensorsXYZ accelerometer;
    /*package*/ final SensorsXYZ gyroscope;
    /*package*/ final SensorsXYZ magnetometer;
    /*package*/ final boolean proximity;

    /**
     * Keeps the given references as they are, with no null checks or copies, so each SensorsXYZ is
     * shared with the caller.
     */
    public SensorsData(String timestamp, SensorsXYZ accelerometer, SensorsXYZ gyroscope, SensorsXYZ magnetometer, boolean proximity) {
        this.timestamp = timestamp;
        this.accelerometer = accelerometer;
        this.gyroscope = gyroscope;
        this.magnetometer = magnetometer;
        this.proximity = proximity;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public SensorsXYZ getAccelerometer() {
        return accelerometer;
    }

    public SensorsXYZ getGyroscope() {
        return gyroscope;
    }

    public SensorsXYZ getMagnetometer() {
        return magnetometer;
    }

    public boolean getProximity() {
        return proximity;
    }

    /**
     * Nested readings print through SensorsXYZ's own toString, and a null one prints as null.
     */
    @Override
    public String toString() {
        return "SensorsData{" +
                "timestamp=" + timestamp + "," +
                "accelerometer=" + accelerometer + "," +
                "gyroscope=" + gyroscope + "," +
                "magnetometer=" + magnetometer + "," +
                "proximity=" + proximity +
        "}";
    }
}
