/*
 * Checks StableFaceFrameGate. The gate accepts a face frame only after a run of consecutive good
 * frames whose box, facing, rotation and mirroring stay the same. Each Result reports the run
 * length and a reason. Each test drives one gate instance, whose state carries across its calls,
 * and JUnit makes a new instance per test method.
 */
package com.welnorio.trustsdk.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StableFaceFrameGateTest {
    private final StableFaceFrameGate gate = new StableFaceFrameGate();

    /**
     * A good frame with box x and width as given, y 100, height 100, front facing, rotation 0 and
     * mirrored.
     */
    private StableFaceFrameGate.Result good(int x, int width) {
        return gate.update(true, true, x, 100, width, 100, "front", 0, true);
    }

    @Test
    public void acceptsOnlyAfterTheRequiredRunOfStableGoodFrames() {
        // A 1-pixel shift per frame still counts as stable, and the third frame in a row is
        // accepted.
        assertFalse(good(100, 100).accepted);
        assertFalse(good(101, 100).accepted);
        StableFaceFrameGate.Result third = good(102, 100);
        assertTrue(third.accepted);
        assertEquals(3, third.consecutiveGoodFrameCount);
        assertEquals("stable_frame_sequence_accepted", third.reason);
    }

    @Test
    public void aBadFrameResetsTheRun() {
        good(100, 100);
        good(100, 100);
        // Only the quality flag differs from a good frame.
        StableFaceFrameGate.Result bad = gate.update(true, false, 100, 100, 100, 100, "front", 0, true);
        assertFalse(bad.accepted);
        assertEquals(0, bad.consecutiveGoodFrameCount);
        assertEquals("quality_not_good", bad.reason);
        // After the reset, the next good frame starts the run at 1.
        assertEquals(1, good(100, 100).consecutiveGoodFrameCount);
    }

    @Test
    public void aMovedOrResizedBoxRestartsTheRun() {
        good(100, 100);
        good(100, 100);
        // The 10-pixel move does not reset the count to 0: the moved frame starts a new run at 1.
        StableFaceFrameGate.Result moved = good(110, 100);
        assertFalse(moved.accepted);
        assertEquals(1, moved.consecutiveGoodFrameCount);
        assertEquals("bbox_center_moved", moved.reason);

        good(110, 100);
        // y 90 with height 120 gives the same box centre, 150, as y 100 with height 100. So only
        // the size change is reported.
        StableFaceFrameGate.Result resized = gate.update(true, true, 110, 90, 100, 120, "front", 0, true);
        assertEquals(1, resized.consecutiveGoodFrameCount);
        assertEquals("bbox_size_changed", resized.reason);
    }

    @Test
    public void aChangeOfFacingRotationOrMirroringRestartsTheRun() {
        good(100, 100);
        good(100, 100);
        assertEquals("camera_orientation_changed",
                gate.update(true, true, 100, 100, 100, 100, "back", 0, true).reason);
        // Each good frame between changes sets the new reference, so each change is compared with
        // the frame just before it.
        good(100, 100);
        assertEquals("camera_orientation_changed",
                gate.update(true, true, 100, 100, 100, 100, "front", 90, true).reason);
        good(100, 100);
        StableFaceFrameGate.Result unmirrored = gate.update(true, true, 100, 100, 100, 100, "front", 0, false);
        assertEquals("camera_orientation_changed", unmirrored.reason);
        assertEquals(1, unmirrored.consecutiveGoodFrameCount);
    }
}
