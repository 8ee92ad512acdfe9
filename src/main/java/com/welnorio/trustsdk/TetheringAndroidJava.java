/*
 * Declares the single isTethering query whose implementation
 * TetheringAndroidNative.setJavaInterface hands to native code.
 */
package com.welnorio.trustsdk;

public abstract class TetheringAndroidJava {
    public abstract boolean isTethering();
}
