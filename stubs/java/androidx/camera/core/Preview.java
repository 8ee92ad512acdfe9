// Stand-in for CameraX's Preview use case (androidx.camera.core). Once bound and given a
// SurfaceProvider, it asks for a Surface with a SurfaceRequest of RESOLUTION, on the main thread
// (posted to the main looper, as CameraX does when no executor is given). Its TransformationInfo
// has rotation 0 (the stand-in sensor is upright, like its analysis frames), the builder's target
// rotation, and a camera transform.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

public final class Preview extends UseCase {
    /**
     * Every request uses this one size whatever the display, while CameraX picks a size from those
     * the camera supports.
     */
    static final Size RESOLUTION = new Size(1280, 720);

    private final int targetRotation;
    private SurfaceProvider surfaceProvider;
    private SurfaceRequest request;
    private boolean bound;

    private Preview(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public synchronized void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        if (bound) requestSurface();
    }

    @Override
    synchronized void onBound() {
        bound = true;
        requestSurface();
    }

    @Override
    synchronized void onUnbound() {
        bound = false;
        if (request != null) request.finish();
        request = null;
    }

    private void requestSurface() {
        if (request != null) request.finish();
        request = null;
        final SurfaceProvider provider = surfaceProvider;
        if (provider == null) return;
        final SurfaceRequest newRequest = new SurfaceRequest(RESOLUTION,
                new SurfaceRequest.TransformationInfo(0, targetRotation, true));
        request = newRequest;
        new Handler(Looper.getMainLooper()).post(() -> provider.onSurfaceRequested(newRequest));
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        private int targetRotation = Surface.ROTATION_0;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(targetRotation);
        }
    }
}
