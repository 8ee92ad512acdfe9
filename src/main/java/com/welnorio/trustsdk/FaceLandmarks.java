/*
 * Immutable holder for five face points: both eyes, the nose tip and both mouth corners. The
 * constructor stores them, the getters return them, and toString joins them into one line.
 */
package com.welnorio.trustsdk;

/**
 * The face mesh points extracted from the video frame
 */
public final class FaceLandmarks {
    /**
     * The fields are package-private, so code in this package can read them without the getters;
     * they are final, so none changes after construction.
     */
    final FaceLandmarkPoint rightEye;
    final FaceLandmarkPoint leftEye;
    final FaceLandmarkPoint noseTip;
    final FaceLandmarkPoint rightMouthCorner;
    final FaceLandmarkPoint leftMouthCorner;

    /**
     * Stores each reference as given, with no null check and no copy, so callers see the same
     * FaceLandmarkPoint objects that were passed in.
     */
    public FaceLandmarks(
            FaceLandmarkPoint rightEye,
            FaceLandmarkPoint leftEye,
            FaceLandmarkPoint noseTip,
            FaceLandmarkPoint rightMouthCorner,
            FaceLandmarkPoint leftMouthCorner)
    {
        this.rightEye = rightEye;
        this.leftEye = leftEye;
        this.noseTip = noseTip;
        this.rightMouthCorner = rightMouthCorner;
        this.leftMouthCorner = leftMouthCorner;
    }

    /** The right eye */
    public FaceLandmarkPoint getRightEye() {
        return rightEye;
    }

    /** The left eye */
    public FaceLandmarkPoint getLeftEye() {
        return leftEye;
    }

    /** The nose tip */
    public FaceLandmarkPoint getNoseTip() {
        return noseTip;
    }

    /** The right mouth corner */
    public FaceLandmarkPoint getRightMouthCorner() {
        return rightMouthCorner;
    }

    /** The left mouth corner */
    public FaceLandmarkPoint getLeftMouthCorner() {
        return leftMouthCorner;
    }

    @Override
    public String toString() {
        // Each point is printed through its own toString, and a null point prints as "null", for
        // example "FaceLandmarks{rightEye=null,...}".
        return "FaceLandmarks{" +
                "rightEye=" + rightEye +
                ",leftEye=" + leftEye +
                ",noseTip=" + noseTip +
                ",rightMouthCorner=" + rightMouthCorner +
                ",leftMouthCorner=" + leftMouthCorner +
                "}";
    }
}
