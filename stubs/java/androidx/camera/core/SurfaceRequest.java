// Stand-in for CameraX's SurfaceRequest (androidx.camera.core): a bound Preview's request for a
// Surface of a given resolution, with its TransformationInfo. The stand-in camera draws nothing
// into the Surface; it only holds it until the Preview is unbound, then reports the result.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class SurfaceRequest {
    private final Size resolution;
    private final TransformationInfo transformationInfo;
    private Executor resultExecutor;
    private Consumer<Result> resultListener;
    private boolean surfaceProvided;
    private boolean finished;

    SurfaceRequest(Size resolution, TransformationInfo transformationInfo) {
        this.resolution = resolution;
        this.transformationInfo = transformationInfo;
    }

    public Size getResolution() {
        return resolution;
    }

    /** The listener gets the current info at once, on the given executor. */
    public void setTransformationInfoListener(Executor executor, TransformationInfoListener listener) {
        executor.execute(() -> listener.onTransformationInfoUpdate(transformationInfo));
    }

    /**
     * The result comes when the camera is done with the Surface (its Preview is unbound), or at
     * once when the request already had a Surface or is over.
     */
    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        synchronized (this) {
            if (!surfaceProvided && !finished) {
                surfaceProvided = true;
                this.resultExecutor = executor;
                this.resultListener = resultListener;
                return;
            }
        }
        executor.execute(() -> resultListener.accept(new Result()));
    }

    /** Called when the Preview that made this request is unbound or asks anew. */
    void finish() {
        Executor executor;
        Consumer<Result> listener;
        synchronized (this) {
            if (finished) return;
            finished = true;
            executor = resultExecutor;
            listener = resultListener;
        }
        if (listener != null) {
            executor.execute(() -> listener.accept(new Result()));
        }
    }

    public interface TransformationInfoListener {
        void onTransformationInfoUpdate(TransformationInfo transformationInfo);
    }

    /**
     * CameraX's TransformationInfo also carries a crop rect and mirroring; this one holds only
     * these three values.
     */
    public static final class TransformationInfo {
        private final int rotationDegrees;
        private final int targetRotation;
        private final boolean hasCameraTransform;

        TransformationInfo(int rotationDegrees, int targetRotation, boolean hasCameraTransform) {
            this.rotationDegrees = rotationDegrees;
            this.targetRotation = targetRotation;
            this.hasCameraTransform = hasCameraTransform;
        }

        public int getRotationDegrees() {
            return rotationDegrees;
        }

        /** A Surface.ROTATION_* value. */
        public int getTargetRotation() {
            return targetRotation;
        }

        public boolean hasCameraTransform() {
            return hasCameraTransform;
        }
    }

    /** What became of a provided Surface; the callers read nothing from it. */
    public static final class Result {
        /**
         * CameraX's Result carries a result code and the Surface, which tells a used Surface from
         * one already provided or from a cancelled request; this one carries nothing, so those
         * cases look alike.
         */
        private Result() {
        }
    }
}
