// Stand-in for CameraX's ImageInfo (androidx.camera.core): only the rotation of a frame.
package androidx.camera.core;

public interface ImageInfo {
    /** Degrees to rotate the frame clockwise to make it upright. */
    int getRotationDegrees();
}
