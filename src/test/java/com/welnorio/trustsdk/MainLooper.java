/*
 * Pumps the Robolectric main looper in real time, polling every 10 ms, so that work other threads
 * post to the main thread runs while a test waits.
 */
package com.welnorio.trustsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper while the tests wait for what the camera and the engine post there. */
public final class MainLooper {
    private MainLooper() {}

    /** Runs the main looper until the condition holds, five seconds at most. */
    public static void await(BooleanSupplier condition) throws Exception {
        // The condition is checked before each pump, so a condition that already holds returns at
        // once. The timeout assertion fires only after a false check.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Pumps for a fixed wall-clock time whatever happens, to let events land or to show that none
     * do.
     */
    public static void idleFor(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
