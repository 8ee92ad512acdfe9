package com.welnorio.trustsdk;

/**
 * The information about the face quality in a video frame.
 */
public final class FaceQuality {
    /**
     * An immutable snapshot. Every field is final and set once in the constructor, with no range
     * checks.
     */
    final boolean hasFace;
    final boolean isGoodQuality;
    final double qualityScore;
    final String reason;
    final FaceBoundingBox faceBoundingBox;
    final int faceCount;
    final FaceAngle angle;
    final FaceLandmarks landmarks;
    /**
     * The box and landmarks only make sense together with the frame size they came from. Keep all
     * three together when copying or scaling.
     */
    final int frameWidth;
    final int frameHeight;

    /**
     * Arguments are stored as given. hasFace, faceCount, faceBoundingBox and landmarks are not
     * checked against each other. A true hasFace does not guarantee a non-null box here, and a
     * false one does not guarantee a zero count.
     */
    public FaceQuality(

            boolean hasFace,
            boolean isGoodQuality,
            double qualityScore,
            String reason,
            FaceBoundingBox faceBoundingBox,
            int faceCount,
            FaceAngle angle,

            FaceLandmarks landmarks,
            int frameWidth,
            int frameHeight)
    {
        this.hasFace = hasFace;
        this.isGoodQuality = isGoodQuality;
        this.qualityScore = qualityScore;
        this.reason = reason;
        this.faceBoundingBox = faceBoundingBox;
        this.faceCount = faceCount;
        this.angle = angle;

        this.landmarks = landmarks;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /** Does the video frame have a face? */
    public boolean getHasFace() {
        return hasFace;
    }

    /** Is the quality of the face good? */
    public boolean getIsGoodQuality() {
        return isGoodQuality;
    }

    /** The quality score of the image */
    public double getQualityScore() {
        return qualityScore;
    }

    /** The reason for the current quality score */
    public String getReason() {
        return reason;
    }

    /** The face bounding box */
    public FaceBoundingBox getFaceBoundingBox() {
        return faceBoundingBox;
    }

    /** The number of faces detected in the video frame */
    public int getFaceCount() {
        return faceCount;
    }

    /** The angle of the face in the video frame */
    public FaceAngle getAngle() {
        return angle;
    }

    /** The face mesh points extracted from the video frame */
    public FaceLandmarks getLandmarks() {
        return landmarks;
    }

    /** The width of the video frame */
    public int getFrameWidth() {
        return frameWidth;
    }

    /** The height of the video frame */
    public int getFrameHeight() {
        return frameHeight;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields, such as reason, as null instead of throwing.
        return "FaceQuality{" +
                "hasFace=" + hasFace +
                ",isGoodQuality=" + isGoodQuality +
                ",qualityScore=" + qualityScore +
                ",reason=" + reason +
                ",faceBoundingBox=" + faceBoundingBox +
                ",faceCount=" + faceCount +
                ",angle=" + angle +
                ",landmarks=" + landmarks +
                ",frameWidth=" + frameWidth +
                ",frameHeight=" + frameHeight +
                "}";
    }
}
