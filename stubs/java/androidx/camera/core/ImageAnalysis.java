// Stand-in for CameraX's ImageAnalysis use case (androidx.camera.core). While it is bound and has
// an analyzer, a FrameProducer thread hands the analyzer frames on the analyzer's executor, about
// 30 a second, a new one only after the last was closed (keep-only-latest). Frames are
// YUV_420_888 at the target resolution (640x480 when none is set), rotation 0, made from the
// image files in the folder named by the system property camera.standin.frames (see
// FrameSource). Target rotation and back-pressure strategy are taken and change nothing.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private final Size resolution;
    private Executor executor;
    private Analyzer analyzer;
    private boolean bound;
    private FrameProducer producer;

    private ImageAnalysis(Size resolution) {
        this.resolution = resolution;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        restartFrames();
    }

    /** Frames already handed to the executor but not yet run are closed instead of analyzed. */
    public synchronized void clearAnalyzer() {
        this.executor = null;
        this.analyzer = null;
        restartFrames();
    }

    @Override
    synchronized void onBound() {
        bound = true;
        restartFrames();
    }

    @Override
    synchronized void onUnbound() {
        bound = false;
        restartFrames();
    }

    private void restartFrames() {
        if (producer != null) {
            producer.stop();
            producer = null;
        }
        if (bound && analyzer != null) {
            // The target resolution is used exactly as given, while CameraX picks a nearby size
            // the camera supports, so frames here can have sizes a device would not give.
            producer = new FrameProducer(resolution.getWidth(), resolution.getHeight(), executor, analyzer);
            producer.start();
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private Size targetResolution = new Size(640, 480);

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }
}
