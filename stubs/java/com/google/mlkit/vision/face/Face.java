// Stand-in for ML Kit's Face (com.google.mlkit.vision.face): a bounding box in the upright image;
// the stand-in detector knows no head pose, so the Euler angles are 0.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public final class Face {
    /**
     * ML Kit's Face also gives landmarks, classification probabilities and a tracking id.
     */
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }
}
