package com.welnorio.trustsdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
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
     * Set when startCapture queues the provider request, before the camera is bound. A stop
     * before the provider listener runs clears it, and the listener then binds nothing.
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
            isCapturing = true;

            cameraProviderFuture.addListener(() -> {
                if (!isCapturing) {
                    return;
                }
                try {
                    cameraProvider = cameraProviderFuture.get();
                    bindCameraUseCases();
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
        // Does nothing unless a capture was started.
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
                .setTargetResolution(new Size(1280, 720))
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
                        YuvImage yuv = new YuvImage(
                                yuvBytes,
                                ImageFormat.NV21,
                                imageProxy.getWidth(),
                                imageProxy.getHeight(),
                                null);
                        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                        Rect rect = new Rect(0, 0, imageProxy.getWidth(),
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
            // Releases what was set up, so a later start tries again.
            stopCapture();
        }
    }

    private byte[] yuv420888ToNv21(@NonNull ImageProxy image) {
        // Based on the common YUV_420_888 -> NV21 conversion
        // Note: this copies the Y plane and interleaves U/V from their planes
        Image img = image.getImage();
        // A proxy without a backing Image gives an empty array.
        if (img == null) return new byte[0];
        Image.Plane[] planes = img.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();
        // For 1280x720: Y is 921,600 bytes and V and U are 230,400 each, so the total is
        // 1,382,400 = 1280 * 720 * 3 / 2.
        int ySize = width * height;
        byte[] nv21 = new byte[ySize + 2 * (width / 2) * (height / 2)];
        // Rows may be padded past the width, so Y is copied a row at a time from its row stride.
        ByteBuffer yBuffer = planes[0].getBuffer();
        for (int row = 0; row < height; row++) {
            ((Buffer) yBuffer).position(row * planes[0].getRowStride());
            yBuffer.get(nv21, row * width, width);
        }
        // U and V samples are read at their row and pixel strides: a device often interleaves
        // them in one buffer, with pixel stride 2.
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int offset = ySize;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // NV21 expects VU order for chroma: each pair is written V first, then U.
                nv21[offset++] = vBuffer.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[offset++] = uBuffer.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return nv21;
    }
}
