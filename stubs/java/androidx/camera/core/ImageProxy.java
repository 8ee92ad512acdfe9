// Stand-in for CameraX's ImageProxy (androidx.camera.core): a camera frame handed to an
// ImageAnalysis.Analyzer. Closing it closes its android.media.Image and lets the next frame come.
package androidx.camera.core;

import android.media.Image;

/**
 * CameraX's ImageProxy also gives getPlanes and a crop rect; this one has neither.
 */
public interface ImageProxy extends AutoCloseable {
    int getFormat();

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    @ExperimentalGetImage
    Image getImage();

    @Override
    void close();
}
