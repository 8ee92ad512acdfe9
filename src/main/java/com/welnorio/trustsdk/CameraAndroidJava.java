/*
 * Declares camera availability checking, starting capture with a success flag, and stopping.
 */
package com.welnorio.trustsdk;

public abstract class CameraAndroidJava {
    public abstract boolean isAvailable();
    public abstract boolean startCapture();
    public abstract void stopCapture();
}
