/*
 * Declares the single isRooted query whose implementation
 * RootedDeviceAndroidNative.setJavaInterface hands to native code.
 */
package com.welnorio.trustsdk;

public abstract class RootedDeviceAndroidJava {
    public abstract boolean isRooted();
}
