/*
 * Immutable face rectangle with its top-left corner and size, set once and read through getters.
 */
package com.welnorio.trustsdk;

/**
 * The bounding box of a face in a video frame, in pixels of that frame.
 */
public final class FaceBoundingBox {
    final int x;
    final int y;
    final int width;
    final int height;

    /**
     * Values are stored as passed, with no check that the size is positive or that the box lies
     * inside the frame. The right edge is x + width, so x 80 with width 160 ends at 240.
     */
    public FaceBoundingBox(
            int x,
            int y,
            int width,
            int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The left edge */
    public int getX() {
        return x;
    }

    /** The top edge */
    public int getY() {
        return y;
    }

    /** The width */
    public int getWidth() {
        return width;
    }

    /** The height */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "FaceBoundingBox{" +
                "x=" + x +
                ",y=" + y +
                ",width=" + width +
                ",height=" + height +
                "}";
    }
}
