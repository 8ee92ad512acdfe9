// Part of the CameraX stand-in (no CameraX counterpart): the camera device's frame thread for one
// bound ImageAnalysis with an analyzer. A daemon thread; stop() ends it.
package androidx.camera.core;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

final class FrameProducer implements Runnable {
    private static final String TAG = "CameraStandIn";
    private static final long FRAME_INTERVAL_NANOS = 1_000_000_000L / 30;

    private final int width;
    private final int height;
    private final Executor executor;
    private final ImageAnalysis.Analyzer analyzer;
    private final FrameSource source = new FrameSource();
    private final Thread thread = new Thread(this, "camera-standin-frames");
    private final Object lock = new Object();
    private volatile boolean stopped;
    private boolean frameOpen;

    FrameProducer(int width, int height, Executor executor, ImageAnalysis.Analyzer analyzer) {
        this.width = width;
        this.height = height;
        this.executor = executor;
        this.analyzer = analyzer;
        thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    void stop() {
        stopped = true;
        thread.interrupt();
    }

    @Override
    public void run() {
        long next = System.nanoTime();
        long index = 0;
        try {
            while (!stopped) {
                long now = System.nanoTime();
                if (now < next) {
                    Thread.sleep((next - now) / 1_000_000L, (int) ((next - now) % 1_000_000L));
                }
                next = Math.max(next, now) + FRAME_INTERVAL_NANOS;
                if (stopped) return;

                byte[] i420 = source.frame(index++, width, height);
                FrameProxy frame = new FrameProxy(
                        new FrameImage(i420, width, height, System.nanoTime()), this::onFrameClosed);
                synchronized (lock) {
                    frameOpen = true;
                }
                try {
                    executor.execute(() -> {
                        if (stopped) frame.close();
                        else analyzer.analyze(frame);
                    });
                } catch (RejectedExecutionException e) {
                    // The analyzer's executor is shut down: no one will take frames any more.
                    frame.close();
                    return;
                }
                // In CameraX's keep-only-latest the camera keeps capturing while the analyzer
                // works and hands over the newest frame. Here no frame is captured while one is
                // open, so the next frame's content is captured only after close.
                synchronized (lock) {
                    while (frameOpen && !stopped) lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (RuntimeException e) {
            Log.e(TAG, "frame thread failed", e);
        }
    }

    private void onFrameClosed() {
        synchronized (lock) {
            frameOpen = false;
            lock.notifyAll();
        }
    }
}
