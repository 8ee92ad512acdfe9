/*
 * Reports whether the device is drawing power over USB, read from the last battery-status
 * broadcast, and declares itself always available. Only the context takes part in the check.
 */
package com.welnorio.trustsdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.appcompat.app.AppCompatActivity;

public class USBAndroidJavaImpl extends USBAndroidJava {
    private final static String LOG_TAG = "USBAndroid";

    private final AppCompatActivity activity;
    private final Context context;

    public USBAndroidJavaImpl(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }
    @Override
    public boolean isAttached() {
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the current sticky battery intent without subscribing, so
            // nothing has to be unregistered later.
            Intent batteryStatus = context.registerReceiver(null, intentFilter);

            int chargePlug = batteryStatus != null ?
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) :
                    -1;

            // AC or wireless charging, or a missing intent (-1), counts as not attached.
            return chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        } catch (Exception e) {
            return false;
        }
    }


    public boolean isAvailable() {
        return true;
    }

}
