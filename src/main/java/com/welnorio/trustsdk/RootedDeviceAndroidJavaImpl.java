/*
 * Answers isRooted for the native side with two checks in turn: the build tags, then whether any
 * path in a fixed list exists. The first hit returns true. Any exception is logged and read as
 * false, so a failed check never reaches the caller as an error.
 */
package com.welnorio.trustsdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Rooted-device check handed to native code: an su binary in the usual system paths, or a build
 * signed with test keys.
 */
public class RootedDeviceAndroidJavaImpl extends RootedDeviceAndroidJava {
    private final static String LOG_TAG = "RootedDeviceAndroid";

    /**
     * A path counts whenever File.exists is true for it, whatever the entry is. Paths are checked
     * in list order, and the loop stops at the first one found.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
    };

    private final AppCompatActivity activity;
    private final Context context;

    public RootedDeviceAndroidJavaImpl(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public boolean isRooted() {
        try {
            String tags = Build.TAGS;
            // A null TAGS skips straight to the path checks instead of throwing. A build signed
            // with test keys returns true before any file is looked at.
            if (tags != null && tags.contains("test-keys")) {
                return true;
            }
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any failure reads as not rooted.
            Log.e(LOG_TAG, "Rooted check failed", e);
            return false;
        }
    }
}
