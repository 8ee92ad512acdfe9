/*
 * Immutable head pose whose three angles are set once and read through getters, with toString for
 * logs.
 */
package com.welnorio.trustsdk;

/**
 * The head pose of a face, as Euler angles in degrees.
 */
public final class FaceAngle {
    final float pitch;
    final float yaw;
    final float roll;

    /**
     * Arguments go in the order pitch, yaw, roll. Because all three are floats, a call site that
     * swaps them still compiles but labels the axes wrongly.
     */
    public FaceAngle(
            float pitch,
            float yaw,
            float roll)
    {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /** The rotation around the X axis (head tilted up or down) */
    public float getPitch() {
        return pitch;
    }

    /** The rotation around the Y axis (head turned left or right) */
    public float getYaw() {
        return yaw;
    }

    /** The rotation around the Z axis (head tilted sideways) */
    public float getRoll() {
        return roll;
    }

    @Override
    public String toString() {
        return "FaceAngle{" +
                "pitch=" + pitch +
                ",yaw=" + yaw +
                ",roll=" + roll +
                "}";
    }
}
