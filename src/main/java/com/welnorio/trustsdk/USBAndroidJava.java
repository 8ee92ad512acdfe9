/*
 * Declares the single isAttached query for a Java implementation to answer.
 */
package com.welnorio.trustsdk;

public abstract class USBAndroidJava {
    public abstract boolean isAttached();
}
