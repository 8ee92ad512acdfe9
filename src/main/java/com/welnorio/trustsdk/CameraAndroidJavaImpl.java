package com.welnorio.trustsdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Streams front-camera frames to native code as JPEG bytes. The camera is bound to the activity's
 * lifecycle.
 */
public class CameraAndroidJavaImpl extends CameraAndroidJava {
    private static final String LOG_TAG = "CameraAndroidJavaImpl";
    private final AppCompatActivity activity;
    private final Context context;
    private final CameraAndroidNative cameraNative;

    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis imageAnalysis;
    private ExecutorService executorService;
    /**
     * Set by the provider listener on the main thread, not when startCapture returns.
     */
    private boolean isCapturing = false;

    public CameraAndroidJavaImpl(AppCompatActivity activity, Context context, CameraAndroidNative cameraNative) {
        this.activity = activity;
        this.context = context;
        this.cameraNative = cameraNative;
    }

    @Override
    public boolean isAvailable() {
        return activity != null && context != null;
    }

    @Override
    public boolean startCapture() {
        // Starting again while capturing does nothing and still reports success.
        if (isCapturing) {
            return true;
        }

        if (!isAvailable()) {
            Log.w(LOG_TAG, "Camera not available");
            return false;
        }

        try {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);

            cameraProviderFuture.addListener(() -> {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    bindCameraUseCases();
                    // bindCameraUseCases catches its own bind errors, so this runs whatever the
                    // binding outcome.
                    isCapturing = true;
                } catch (ExecutionException | InterruptedException e) {
                    Log.e(LOG_TAG, "Failed to initialize camera", e);
                    isCapturing = false;
                }
            }, ContextCompat.getMainExecutor(context));

            // True only means the provider request was queued. Later failures in the listener are
            // logged, not returned.
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to start camera capture", e);
            return false;
        }
    }

    @Override
    public void stopCapture() {
        // Does nothing until the provider listener has set isCapturing.
        if (!isCapturing) {
            return;
        }

        if (cameraProvider != null) {
            // Unbinding first stops frame delivery before the analyzer and its executor are
            // released.
            cameraProvider.unbindAll();
            cameraProvider = null;
        }

        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
            imageAnalysis = null;
        }

        if (executorService != null) {
            // shutdown lets a frame already being analysed finish; no new frames are accepted.
            executorService.shutdown();
            executorService = null;
        }

        isCapturing = false;
    }

    private void bindCameraUseCases() {
        if (cameraProvider == null || activity == null) {
            return;
        }

        // A single thread analyses frames one at a time, off the main thread.
        executorService = Executors.newSingleThreadExecutor();

        // 1280x720 is a target; CameraX may pick the nearest supported size. With
        // keep-only-latest, frames that arrive during analysis are dropped.
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new android.util.Size(1280, 720))
                // Always keep the latest available frame; drop previous ones
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(executorService, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy imageProxy) {
                try {
                    // Convert ImageProxy to byte array
                    if (imageProxy.getFormat() == ImageFormat.YUV_420_888) {
                        // Convert YUV_420_888 to NV21 (YUV420sp)
                        byte[] yuvBytes = yuv420888ToNv21(imageProxy);
                        // Compress to JPEG bytes for smaller transfer and native decode
                        android.graphics.YuvImage yuv = new android.graphics.YuvImage(
                                yuvBytes,
                                ImageFormat.NV21,
                                imageProxy.getWidth(),
                                imageProxy.getHeight(),
                                null);
                        java.io.ByteArrayOutputStream jpegOut = new java.io.ByteArrayOutputStream();
                        android.graphics.Rect rect = new android.graphics.Rect(0, 0, imageProxy.getWidth(),
                                imageProxy.getHeight());
                        // JPEG quality 90 on the 0 to 100 scale.
                        yuv.compressToJpeg(rect, 90, jpegOut);
                        byte[] jpegBytes = jpegOut.toByteArray();
                        // An empty result, for example from a frame with no backing image, is not
                        // forwarded.
                        if (jpegBytes.length > 0 && cameraNative != null) {
                            // No detection happens here, so the face and quality flags are false
                            // and the bounding box is all zeros.
                            cameraNative.onFrameAvailableWithQuality(jpegBytes, imageProxy.getWidth(),
                                    imageProxy.getHeight(), false, false, 0, 0, 0, 0);
                        }
                    } else {
                        Log.w(LOG_TAG, "Unexpected image format: " + imageProxy.getFormat());
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error processing frame", e);
                } finally {
                    // Each ImageProxy must be closed, or the analyser receives no further frames.
                    imageProxy.close();
                }
            }
        });

        // Always the front camera.
        CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

        try {
            // Clears any earlier binding so binding again does not conflict with it.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(activity, cameraSelector, imageAnalysis);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to bind camera use cases", e);
        }
    }

    private byte[] yuv420888ToNv21(@NonNull ImageProxy image) {
        // Based on the common YUV_420_888 -> NV21 conversion
        // Note: this copies the Y plane and interleaves U/V from their planes
        android.media.Image img = image.getImage();
        // A proxy without a backing Image gives an empty array.
        if (img == null) return new byte[0];
        android.media.Image.Plane[] planes = img.getPlanes();
        // Y
        byte[] yBytes = new byte[planes[0].getBuffer().remaining()];
        // U and V separately; may have padding/stride; simple extraction assuming
        // contiguous
        byte[] uBytes = new byte[planes[1].getBuffer().remaining()];
        // Reading a buffer advances its position, so each size is taken from remaining() before
        // the get.
        byte[] vBytes = new byte[planes[2].getBuffer().remaining()];
        planes[0].getBuffer().get(yBytes);
        planes[1].getBuffer().get(uBytes);
        planes[2].getBuffer().get(vBytes);

        // Interleave V and U into NV21
        int ySize = yBytes.length;
        // For 1280x720 with tightly packed planes: Y is 921,600 bytes and U and V are 230,400
        // each, so the total is 1,382,400 = 1280 * 720 * 3 / 2.
        int uvSize = uBytes.length + vBytes.length;
        byte[] nv21 = new byte[ySize + uvSize];
        System.arraycopy(yBytes, 0, nv21, 0, ySize);
        // NV21 expects VU order for chroma
        int offset = ySize;
        for (int i = 0; i < uBytes.length; i++) {
            // Each chroma pair is written V first, then U.
            nv21[offset + i * 2] = vBytes[i];
            nv21[offset + i * 2 + 1] = uBytes[i];
        }
        return nv21;
    }
}
