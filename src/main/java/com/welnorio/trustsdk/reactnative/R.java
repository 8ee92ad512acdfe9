package com.welnorio.trustsdk.reactnative;

/**
 * Dummy R class for android-library builds.
 */
public final class R {
    private R() {}
}
