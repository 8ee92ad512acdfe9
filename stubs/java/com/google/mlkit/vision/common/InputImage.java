// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): a camera image with the
// clockwise rotation that makes it upright. Only YUV_420_888 media images are taken.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

public final class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * ML Kit's InputImage also has fromBitmap and fromByteArray, plus width, height and format
     * getters, which are absent here.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image == null) throw new NullPointerException("image");
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 is supported, got " + image.getFormat());
        }
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees >= 360) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        return new InputImage(image, rotationDegrees);
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
