/*
 * Immutable two-coordinate point of the face mesh, read through getters.
 */
package com.welnorio.trustsdk;

/**
 * One face mesh point in the video frame
 */
public final class FaceLandmarkPoint {
    final float x;
    final float y;

    /**
     * The coordinates are floats, so a point may fall between pixels; nothing clamps it to the
     * frame.
     */
    public FaceLandmarkPoint(
            float x,
            float y)
    {
        this.x = x;
        this.y = y;
    }

    /** The horizontal position */
    public float getX() {
        return x;
    }

    /** The vertical position */
    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "FaceLandmarkPoint{" +
                "x=" + x +
                ",y=" + y +
                "}";
    }
}
