/*
 * Two modes, IMMEDIATE and THROTTLED, set and read through TrustSDKWrapper's sensor delivery
 * methods.
 */
package com.welnorio.trustsdk;

public enum SensorDeliveryMode {
    IMMEDIATE,
    THROTTLED
}
