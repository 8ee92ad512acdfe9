/*
 * Wi-Fi source that callers start, stop and check for availability.
 */
package com.welnorio.trustsdk;

public abstract class WiFiAndroidJava {

    public abstract void startWiFiUpdates();

    public abstract void stopWiFiUpdates();

    public abstract boolean isAvailable();
}
