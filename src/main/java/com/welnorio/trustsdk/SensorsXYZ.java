/*
 * Immutable three-axis reading with getters and a toString for logs.
 */
package com.welnorio.trustsdk;

/**
 * One three-axis sensor reading.
 */
public final class SensorsXYZ {
    /*package*/ final double x;
    /*package*/ final double y;
    /*package*/ final double z;

    /**
     * Axes are stored as given, in x, y, z order, with no unit conversion or range check.
     */
    public SensorsXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "SensorsXYZ{" +
                "x=" + x + "," +
                "y=" + y + "," +
                "z=" + z +
        "}";
    }
}
