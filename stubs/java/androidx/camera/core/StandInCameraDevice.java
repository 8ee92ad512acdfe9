// Part of the CameraX stand-in (no CameraX counterpart): the door through which the stand-in
// ProcessCameraProvider, in another package, starts and stops use cases on the camera device.
package androidx.camera.core;

public final class StandInCameraDevice {
    private StandInCameraDevice() {
    }

    public static void start(UseCase useCase) {
        useCase.onBound();
    }

    public static void stop(UseCase useCase) {
        useCase.onUnbound();
    }
}
