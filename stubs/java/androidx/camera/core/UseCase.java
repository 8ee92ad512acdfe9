// Stand-in for CameraX's UseCase (androidx.camera.core): the common base of Preview and
// ImageAnalysis. The package-private hooks are how the stand-in camera device
// (StandInCameraDevice) starts and stops a use case.
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {
    }

    /** Called by the device when the use case is bound to a camera. */
    abstract void onBound();

    /** Called by the device when the use case is unbound. */
    abstract void onUnbound();
}
