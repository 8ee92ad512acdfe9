// Stand-in for CameraX's CameraSelector (androidx.camera.core): only the two default selectors.
// Both cameras of the stand-in device show the same frames (see ImageAnalysis).
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector("front");
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector("back");

    private final String facing;

    private CameraSelector(String facing) {
        this.facing = facing;
    }

    @Override
    public String toString() {
        return "CameraSelector(" + facing + ")";
    }
}
