/*
 * Reports whether the device's development settings are switched on by reading the system setting
 * through the activity's content resolver.
 */
package com.welnorio.trustsdk;

import android.content.Context;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

public class DeveloperModeAndroidJavaImpl extends DeveloperModeAndroidJava {

    private final AppCompatActivity activity;
    private final Context context;
    private static final String LOG_TAG = "DeveloperModeAndroid";

    public boolean isAvailable() {
        return true;
    }

    public DeveloperModeAndroidJavaImpl(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public boolean isDeveloperModeEnabled() {
        // A missing setting defaults to 0, so it reads as off; the activity must be non-null here.
        return Settings.Secure.getInt(activity.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
    }
}
