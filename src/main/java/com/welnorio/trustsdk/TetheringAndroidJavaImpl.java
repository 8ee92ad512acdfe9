/*
 * Answers isTethering for the native side by walking the device's network interfaces and returning
 * true for the first one that is up and whose name starts with a known tethering prefix. Any
 * exception is logged and read as false.
 */
package com.welnorio.trustsdk;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Tethering check handed to native code: a network interface that is up and named as Android names
 * its USB, Wi-Fi hotspot and Bluetooth tethering interfaces.
 */
public class TetheringAndroidJavaImpl extends TetheringAndroidJava {
    private final static String LOG_TAG = "TetheringAndroid";

    /**
     * Matching is by name prefix. For example "ap0" and "usb0" count, but "wlan0" does not match
     * "swlan" because startsWith anchors at the first character. Any other interface whose name
     * happens to start with one of these also counts.
     */
    private static final String[] TETHERING_INTERFACE_PREFIXES = {
            "rndis", "usb", "ncm", "ap", "swlan", "softap", "bt-pan"
    };

    private final AppCompatActivity activity;
    private final Context context;

    public TetheringAndroidJavaImpl(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public boolean isTethering() {
        try {
            // Collections.list copies the enumeration into a list first. If getNetworkInterfaces
            // gives null, this throws, and the catch below returns false.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped, so an interface that exists but is not
                // active does not count as tethering.
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (String prefix : TETHERING_INTERFACE_PREFIXES) {
                    if (networkInterface.getName().startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            // Any failure reads as not tethering.
            Log.e(LOG_TAG, "Tethering check failed", e);
            return false;
        }
    }
}
