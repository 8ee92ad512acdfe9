// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit.vision.face): only the minimum face
// size matters to the stand-in detector; the modes and tracking are taken and change nothing.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    /**
     * ML Kit also defines PERFORMANCE_MODE_ACCURATE, LANDMARK_MODE_ALL, CONTOUR_MODE_ALL and
     * CLASSIFICATION_MODE_NONE, which are absent here.
     */
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    /** Smallest face kept, as head width over image width. */
    final float minFaceSize;

    private FaceDetectorOptions(float minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    public static final class Builder {
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setContourMode(int contourMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public Builder enableTracking() {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(minFaceSize);
        }
    }
}
