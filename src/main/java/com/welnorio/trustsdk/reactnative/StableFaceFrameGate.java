/*
 * Decides when a run of face detections is steady enough to accept, one frame at a time. Each
 * update call checks the frame, then compares its bounding box with the last good frame: the
 * camera facing, rotation and mirroring must match, and the center shift and size change must stay
 * within ratios of the previous box. A frame with no face or poor quality clears the run and the
 * stored frame. An unstable frame starts a new run at one. Acceptance comes once the count reaches
 * the required number. The count and previous frame are unsynchronized mutable state, so updates
 * must come in frame order from one caller.
 */
package com.welnorio.trustsdk.reactnative;

final class StableFaceFrameGate {
    static final int DEFAULT_REQUIRED_STABLE_FRAMES = 3;
    static final double DEFAULT_MAX_CENTER_SHIFT_RATIO = 0.06;
    static final double DEFAULT_MAX_SIZE_CHANGE_RATIO = 0.12;

    private final int requiredStableFrames;
    private final double maxCenterShiftRatio;
    private final double maxSizeChangeRatio;
    private int consecutiveGoodFrameCount = 0;
    private FrameState previousFrame;

    StableFaceFrameGate() {
        this(DEFAULT_REQUIRED_STABLE_FRAMES, DEFAULT_MAX_CENTER_SHIFT_RATIO, DEFAULT_MAX_SIZE_CHANGE_RATIO);
    }

    StableFaceFrameGate(int requiredStableFrames, double maxCenterShiftRatio, double maxSizeChangeRatio) {
        // Values below 1 are raised to 1, so with 1 the first good frame is accepted at once.
        this.requiredStableFrames = Math.max(1, requiredStableFrames);
        this.maxCenterShiftRatio = maxCenterShiftRatio;
        this.maxSizeChangeRatio = maxSizeChangeRatio;
    }

    Result update(boolean hasFace, boolean qualityGood, int x, int y, int width, int height, String cameraFacing, int rotationDegrees, boolean isMirrored) {
        FrameState currentFrame = new FrameState(x, y, width, height, cameraFacing, rotationDegrees, isMirrored);
        if (!hasFace || !qualityGood || width <= 0 || height <= 0) {
            reset();
            // reset has just run, so the reported count is always 0 here.
            return new Result(false, consecutiveGoodFrameCount, "quality_not_good");
        }

        if (previousFrame == null) {
            consecutiveGoodFrameCount = 1;
        } else {
            String instabilityReason = instabilityReason(previousFrame, currentFrame);
            if (instabilityReason != null) {
                // The unstable frame becomes the new baseline and counts as the first of a new
                // run, so a steady frame after it brings the count to 2, not 1.
                consecutiveGoodFrameCount = 1;
                previousFrame = currentFrame;
                return new Result(false, consecutiveGoodFrameCount, instabilityReason);
            }
            consecutiveGoodFrameCount++;
        }

        previousFrame = currentFrame;
        // With the default of 3, the third consecutive steady frame is the first accepted, and
        // each later steady frame stays accepted while the count keeps growing.
        boolean accepted = consecutiveGoodFrameCount >= requiredStableFrames;
        return new Result(accepted, consecutiveGoodFrameCount, accepted ? "stable_frame_sequence_accepted" : "waiting_for_stable_frames");
    }

    void reset() {
        consecutiveGoodFrameCount = 0;
        previousFrame = null;
    }

    private String instabilityReason(FrameState previous, FrameState current) {
        if (!previous.cameraFacing.equals(current.cameraFacing) || previous.rotationDegrees != current.rotationDegrees || previous.mirrored != current.mirrored) {
            return "camera_orientation_changed";
        }

        // Shift is measured against the larger side of the previous box: for a 200x180 box, a 10
        // px center move gives 0.05 and passes the 0.06 default, while 13 px gives 0.065 and
        // fails.
        double scale = Math.max(1.0, Math.max(previous.width, previous.height));
        double centerShiftRatio = Math.hypot(current.centerX() - previous.centerX(), current.centerY() - previous.centerY()) / scale;
        if (centerShiftRatio > maxCenterShiftRatio) return "bbox_center_moved";

        // Width and height change are each relative to the previous size: 200 to 225 is 0.125,
        // over the 0.12 default.
        double widthChangeRatio = Math.abs(current.width - previous.width) / Math.max(1.0, previous.width);
        double heightChangeRatio = Math.abs(current.height - previous.height) / Math.max(1.0, previous.height);
        if (Math.max(widthChangeRatio, heightChangeRatio) > maxSizeChangeRatio) return "bbox_size_changed";
        return null;
    }

    static final class Result {
        final boolean accepted;
        final int consecutiveGoodFrameCount;
        final String reason;

        Result(boolean accepted, int consecutiveGoodFrameCount, String reason) {
            this.accepted = accepted;
            this.consecutiveGoodFrameCount = consecutiveGoodFrameCount;
            this.reason = reason;
        }
    }

    private static final class FrameState {
        final int x;
        final int y;
        final int width;
        final int height;
        final String cameraFacing;
        final int rotationDegrees;
        final boolean mirrored;

        FrameState(int x, int y, int width, int height, String cameraFacing, int rotationDegrees, boolean mirrored) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null facing is stored as an empty string, so the equals check in instabilityReason
            // never meets null.
            this.cameraFacing = cameraFacing == null ? "" : cameraFacing;
            this.rotationDegrees = rotationDegrees;
            this.mirrored = mirrored;
        }

        double centerX() {
            return x + width / 2.0;
        }

        double centerY() {
            return y + height / 2.0;
        }
    }
}
