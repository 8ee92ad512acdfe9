// Stand-in for ML Kit's FaceDetection (com.google.mlkit.vision.face): hands out the stand-in
// detector, BrightRegionFaceDetector.
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {
    }

    /**
     * ML Kit also has a getClient that takes no arguments.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new BrightRegionFaceDetector(options.minFaceSize);
    }
}
