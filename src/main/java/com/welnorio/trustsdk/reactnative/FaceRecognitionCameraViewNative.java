/*
 * Shows a live camera preview in a TextureView and runs frame analysis through CameraX. Frames go
 * either to face detection or to document forwarding, and results can be passed to
 * CameraAndroidNative. The start call gets the camera provider asynchronously and then binds a
 * Preview and an ImageAnalysis use case. The preview binds through a SurfaceRequest handshake with
 * the TextureView, and the analysis step processes only every third frame on a single background
 * thread. A face frame's quality is sent to React first, and its JPEG reaches native code only
 * after the stable-frame gate accepts it; document frames go out as downscaled NV21 instead. The
 * stop call and window detachment tear this down in reverse: the analyzer is cleared, the camera
 * unbound, surfaces released, and then the detector closed on the analysis thread.
 */
package com.welnorio.trustsdk.reactnative;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.welnorio.trustsdk.CameraAndroidNative;
import com.welnorio.trustsdk.FaceBoundingBox;
import com.welnorio.trustsdk.FaceQuality;
import com.welnorio.trustsdk.MLKitFaceDetector;
import com.facebook.react.bridge.ReactContext;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

/**
 * Camera view that uses CameraX for camera access and ML Kit for face detection.
 * This implementation passes frames to native code for processing.
 */
public class FaceRecognitionCameraViewNative extends FrameLayout {
    private static final String TAG = "FaceRecognitionCameraView";
    private static final String ANALYSIS_MODE_FACE = "face";
    private static final String ANALYSIS_MODE_DOCUMENT = "document";
    private static final String TIMING_LOG_MARKER = "[DocumentIdTiming]";
    /**
     * Largest-dimension limit handed to the NV21 converter for document frames, so native code
     * receives frames capped near this size.
     */
    private static final int DOCUMENT_FRAME_MAX_DIMENSION = 960;

    private TextureView textureView;
    private ProcessCameraProvider cameraProvider;
    private LifecycleOwner lifecycleOwner;
    private Camera camera;
    private ImageAnalysis imageAnalysis;
    private Preview preview;
    /**
     * Holds a SurfaceRequest until the TextureView's SurfaceTexture also exists. Whichever of the
     * two arrives second completes the handshake in tryProvideSurface.
     */
    private volatile SurfaceRequest pendingSurfaceRequest;
    /**
     * The Surface currently given to CameraX. It is released either by CameraX's result callback
     * or by releasePreviewSurface, whichever runs first.
     */
    private volatile Surface previewSurface;
    private SurfaceRequest.TransformationInfo currentTransformationInfo;
    private Size currentResolution;
    /**
     * Becomes true only after the provider is obtained and binding has been attempted. Analysis
     * frames are dropped while it is false.
     */
    private boolean isActive = false;
    /**
     * Set by start and cleared by stop, so a provider listener that runs after stop binds nothing.
     */
    private boolean startRequested = false;

    private MLKitFaceDetector faceDetector;
    private CameraAndroidNative cameraNative;
    /**
     * Frames are forwarded to native code only when this is true and cameraNative is non-null.
     */
    private boolean sendFramesToNative = false;
    private String analysisMode = ANALYSIS_MODE_FACE;
    /**
     * Tracks consecutive face results across analyzed frames. It is reset whenever mode, facing,
     * forwarding or binding changes, so stale progress cannot carry over.
     */
    private final StableFaceFrameGate stableFaceFrameGate = new StableFaceFrameGate();

    private static final Size FACE_ANALYSIS_TARGET_RESOLUTION = new Size(1280, 720);
    private static final Size DOCUMENT_ANALYSIS_TARGET_RESOLUTION = new Size(960, 540);
    /**
     * With 3, the counter goes 1 (skip), 2 (skip), 3 (analyze and reset to 0), so one frame in
     * three is processed.
     */
    private static final int FACE_DETECTION_FRAME_SKIP_INTERVAL = 3;
    private int faceDetectionFrameSkipCounter = 0;
    /**
     * Counts native-bound face frames and limits diagnostic logging to the first frame, every 30th
     * frame, and every good-quality face frame.
     */
    private int nativeFaceDiagnosticLogCounter = 0;
    /**
     * Kept in step with currentCameraSelector; the value "front" marks forwarded frames as
     * mirrored.
     */
    private String currentCameraFacing = "front";

    private CameraSelector currentCameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
    /**
     * A single thread serializes analyzeFrame calls and the final detector close, so close runs
     * only after the analysis tasks queued ahead of it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public FaceRecognitionCameraViewNative(Context context) {
        super(context);
        init();
    }

    private void init() {
        textureView = new TextureView(getContext());
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        textureView.setLayoutParams(layoutParams);
        addView(textureView);

        // Ensure we are notified when the surface is ready / resized / destroyed
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        // CameraX provider is acquired in start()
        faceDetector = new MLKitFaceDetector();
        // May leave lifecycleOwner null at construction, because the current activity might not
        // exist yet; start() tries again.
        updateLifecycleOwner();
    }

    /**
     * Prefers the ReactContext's current activity, then the context itself. If neither is a
     * LifecycleOwner, any previously found owner is kept rather than cleared.
     */
    private void updateLifecycleOwner() {
        Context ctx = getContext();
        if (ctx instanceof ReactContext) {
            ReactContext reactContext = (ReactContext) ctx;
            if (reactContext.getCurrentActivity() instanceof LifecycleOwner) {
                lifecycleOwner = (LifecycleOwner) reactContext.getCurrentActivity();
                Log.d(TAG, "Lifecycle owner set from currentActivity");
                return;
            }
        }
        if (ctx instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) ctx;
            Log.d(TAG, "Lifecycle owner set from context");
        } else {
            Log.w(TAG, "Lifecycle owner unavailable (context/currentActivity not a LifecycleOwner yet)");
        }
    }

    public void setCameraNative(CameraAndroidNative nativeCamera) {
        Log.d(TAG, "Setting cameraNative: " + (nativeCamera != null));
        this.cameraNative = nativeCamera;
    }

    /**
     * Enable/disable sending frames to Native for processing.
     * When enabled, JPEG frames are extracted from CameraX and passed to CameraAndroidNative.
     */
    public void setSendFramesToNative(boolean enable) {
        Log.d(TAG, "setSendFramesToNative: " + enable);
        // Resets the gate only on an actual toggle, so repeated calls with the same value keep the
        // gate's accumulated state.
        if (this.sendFramesToNative != enable) {
            stableFaceFrameGate.reset();
        }
        this.sendFramesToNative = enable;
    }

    public void setAnalysisMode(String mode) {
        // Any value other than "document", including null, falls back to face mode.
        String nextMode = ANALYSIS_MODE_DOCUMENT.equals(mode)
                ? ANALYSIS_MODE_DOCUMENT
                : ANALYSIS_MODE_FACE;
        if (analysisMode.equals(nextMode)) {
            return;
        }
        Log.d(TAG, "setAnalysisMode: " + nextMode);
        analysisMode = nextMode;
        faceDetectionFrameSkipCounter = 0;
        stableFaceFrameGate.reset();
        // Rebinding is posted to the main thread so the new analysis target resolution takes
        // effect. bindCameraUseCases unbinds the old use cases first.
        if (isActive && cameraProvider != null) {
            post(this::bindCameraUseCases);
        }
    }

    /**
     * Camera facing 변경.
     */
    public void setCameraFacing(String facing) {
        // Anything other than "back" selects the front camera.
        currentCameraFacing = "back".equals(facing) ? "back" : "front";
        CameraSelector nextSelector = "back".equals(facing)
                ? CameraSelector.DEFAULT_BACK_CAMERA
                : CameraSelector.DEFAULT_FRONT_CAMERA;
        // Reference comparison works because only the two DEFAULT_* selector constants are ever
        // assigned here.
        if (nextSelector != this.currentCameraSelector) {
            this.currentCameraSelector = nextSelector;
            stableFaceFrameGate.reset();
            if (isActive && cameraProvider != null) {
                post(this::bindCameraUseCases);
            }
        }
    }

    /**
     * Start the camera with CameraX
     */
    public void start() {
        // A repeated start while running is ignored; stop() must run first.
        if (isActive) return;

        // Ensure camera permission is granted before attempting to initialize CameraX
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Cannot start camera: CAMERA permission not granted");
            return;
        }

        // The owner is looked up again here because the React activity may have become available
        // after construction.
        if (lifecycleOwner == null) {
            updateLifecycleOwner();
        }
        if (lifecycleOwner == null) {
            Log.e(TAG, "Cannot start camera: lifecycle owner is null");
            return;
        }

        // Acquire provider now
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(getContext());
        // Set before the listener is attached so that the listener can detect a stop() that
        // happened while the provider future was pending.
        startRequested = true;

        // Runs on the main thread. isActive becomes true once the provider is obtained, and
        // bindCameraUseCases handles its own bind failures. A stop before then cancels the start.
        cameraProviderFuture.addListener(() -> {
            // stop() clears startRequested, so a provider that resolves after stop binds nothing
            // and leaves isActive false.
            if (!startRequested) {
                return;
            }
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases();
                // Set even when binding failed inside bindCameraUseCases, because that method
                // catches its own errors and leaves camera null.
                isActive = true;
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "Failed to start camera", e);
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    /**
     * Stop the camera
     */
    public void stop() {
        // ImageAnalysis analyzer가 execute한 작업이 신규로 cameraNative/faceDetector를 참조하지 않도록 먼저 컷오프.
        if (imageAnalysis != null) {
            // The analyzer is cleared before unbinding so that no new frame reaches analyzeFrame
            // while use cases and references are being dropped. Each step catches Throwable so
            // teardown continues.
            try { imageAnalysis.clearAnalyzer(); } catch (Throwable t) { Log.w(TAG, "clearAnalyzer failed", t); }
        }
        if (cameraProvider != null) {
            try { cameraProvider.unbindAll(); } catch (Throwable t) { Log.w(TAG, "unbindAll failed", t); }
        }
        camera = null;
        imageAnalysis = null;
        preview = null;
        stableFaceFrameGate.reset();

        // Releases the Surface and drops any unfulfilled request, so a later bind starts a fresh
        // SurfaceRequest handshake.
        releasePreviewSurface();
        pendingSurfaceRequest = null;
        isActive = false;
        // Cancels a start whose provider listener has not yet run.
        startRequested = false;
    }

    /**
     * Bind CameraX use cases to the lifecycle
     */
    private void bindCameraUseCases() {
        // The detector is checked too, because onDetachedFromWindow nulls it and binding after
        // that would only feed frames that are dropped.
        if (cameraProvider == null || lifecycleOwner == null || faceDetector == null) {
            Log.w(TAG, "bindCameraUseCases: missing provider/lifecycle/detector");
            return;
        }

        // Clears previous bindings so that rebinding after a mode or facing change replaces use
        // cases instead of adding to them.
        cameraProvider.unbindAll();
        // Falls back to ROTATION_0 when the TextureView is not attached to a display yet.
        final int targetRotation = textureView.getDisplay() != null
                ? textureView.getDisplay().getRotation() : Surface.ROTATION_0;

        // Preview use case using Preview + SurfaceTexture
        preview = new Preview.Builder()
                .setTargetRotation(targetRotation)
                .build();

        // Provide a Surface via SurfaceRequest for CameraX to render into our TextureView
        preview.setSurfaceProvider(request -> {
            // Stores the requested resolution for updateTransformation, then queues the request
            // until a SurfaceTexture exists.
            currentResolution = request.getResolution();

            request.setTransformationInfoListener(
                    ContextCompat.getMainExecutor(getContext()),
                    info -> {
                        // Each new transformation info is stored, and the transform is re-applied
                        // on a later main-loop turn.
                        currentTransformationInfo = info;
                        post(this::updateTransformation);
                    }
            );

            pendingSurfaceRequest = request;
            tryProvideSurface();
        });

        // ImageAnalysis use case for ML Kit face detection
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetRotation(targetRotation)
                .setTargetResolution(getAnalysisTargetResolution())
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(executorService, this::analyzeFrame);

        try {
            // Bind to lifecycle
            camera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    currentCameraSelector,
                    preview,
                    imageAnalysis
            );

            Log.i(TAG, "Camera bound successfully, analysisMode=" + analysisMode
                    + ", analysisTargetResolution=" + getAnalysisTargetResolution());
        } catch (Exception e) {
            // On failure, camera is null but preview and imageAnalysis stay assigned, and stop()
            // still clears them.
            Log.e(TAG, "Failed to bind camera use cases", e);
            camera = null;
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Covers the case where the SurfaceRequest arrived before the texture was ready.
            tryProvideSurface();

            // If resolution and transformation info are already available, update
            if (currentResolution != null && currentTransformationInfo != null) {
                updateTransformation();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            updateTransformation();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Drops the Surface and any pending request; returning true lets the TextureView
            // release the SurfaceTexture.
            releasePreviewSurface();
            pendingSurfaceRequest = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // no-op
        }
    };

    /**
     * Needs a pending request, a live SurfaceTexture and a resolution; if any is missing it
     * returns, and the next trigger retries.
     */
    private void tryProvideSurface() {
        final SurfaceRequest request = pendingSurfaceRequest;
        if (request == null) return;

        final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        if (surfaceTexture == null) return;

        Size res = request.getResolution();
        if (res == null) return;

        // Sizes the texture buffer to the camera's output, for example 1280x720, so frames are not
        // rescaled into the view's own size.
        surfaceTexture.setDefaultBufferSize(res.getWidth(), res.getHeight());

        final Surface surface = new Surface(surfaceTexture);
        previewSurface = surface;

        // The request is cleared before provideSurface so that a second trigger cannot provide a
        // surface for the same request.
        pendingSurfaceRequest = null;

        request.provideSurface(
                surface,
                ContextCompat.getMainExecutor(getContext()),
                result -> {
                    // Clears the field only if it still holds this surface, so a newer surface
                    // provided later is not lost.
                    if (previewSurface == surface) previewSurface = null;
                    try { surface.release(); } catch (Throwable t) { Log.w(TAG, "surface.release failed", t); }
                }
        );
    }

    private void releasePreviewSurface() {
        // Reads and clears the field first so that later callers see null and do not release the
        // same Surface again.
        Surface s = previewSurface;
        previewSurface = null;
        if (s != null) {
            try { s.release(); } catch (Throwable t) { Log.w(TAG, "previewSurface.release failed", t); }
        }
    }

    /**
     * Update transformation for proper camera preview scaling and rotation.
     */
    private void updateTransformation() {
        // Needs both a transformation info and a resolution; until both have arrived from the
        // SurfaceRequest it does nothing.
        if (textureView == null) return;
        SurfaceRequest.TransformationInfo info = currentTransformationInfo;
        Size res = currentResolution;
        if (info == null || res == null) return;

        // Passes the selector so the transform can tell front and back cameras apart.
        CameraXPreviewTransform.apply(textureView, info, res, currentCameraSelector);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-applies the transform only when the view's bounds actually changed.
        if (changed) {
            updateTransformation();
        }
    }

    /**
     * Analyze each frame: run ML Kit face detection for UI feedback.
     * Optionally encode to JPEG (once) and forward to Native for processing.
     */
    private void analyzeFrame(ImageProxy imageProxy) {
        // The detector is captured before the checks so that a detach that nulls faceDetector
        // afterward does not change which detector this frame uses.
        final MLKitFaceDetector detector = faceDetector;
        // Frames arriving before start completes or after stop are closed and dropped.
        if (!isActive) {
            imageProxy.close();
            return;
        }
        // Throttle analysis to every Nth frame.
        // Close skipped frames or KEEP_ONLY_LATEST stalls after one resolution.
        faceDetectionFrameSkipCounter += 1;
        if (faceDetectionFrameSkipCounter < FACE_DETECTION_FRAME_SKIP_INTERVAL) {
            imageProxy.close();
            return;
        }
        faceDetectionFrameSkipCounter = 0;

        // The mode is checked after throttling, so document mode also handles only every third
        // frame.
        if (ANALYSIS_MODE_DOCUMENT.equals(analysisMode)) {
            analyzeDocumentFrame(imageProxy);
            return;
        }

        if (detector == null) {
            imageProxy.close();
            return;
        }

        // Decided once per frame so that the JPEG encoding and the callback agree even if
        // forwarding is toggled meanwhile.
        final boolean shouldSendToNative = sendFramesToNative && cameraNative != null;

        // 1) Encode once for native if needed (JPEG path only).
        final byte[] jpegForNative = shouldSendToNative ? ImageProxyJpegConverter.toJpeg(imageProxy) : null;

        try {
            detector.detectFace(
                    imageProxy,
                    quality -> {
                        // 2) Emit quality/bbox first so JS overlay updates promptly.
                        sendFaceQualityEvent(quality);

                        // 3) Then forward the same JPEG bytes to native.
                        try {
                            if (shouldSendToNative && jpegForNative != null && jpegForNative.length > 0) {
                                // When quality is null, size and bbox values stay 0 and both flags
                                // stay false.
                                int fw = (quality != null) ? quality.getFrameWidth() : 0;
                                int fh = (quality != null) ? quality.getFrameHeight() : 0;
                                boolean hasFace = (quality != null) && quality.getHasFace();
                                boolean isGoodQuality = (quality != null) && quality.getIsGoodQuality();
                                int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
                                // Front-camera frames are reported as mirrored; back-camera frames
                                // are not.
                                boolean mirrored = "front".equals(currentCameraFacing);
                                int bboxX = 0, bboxY = 0, bboxW = 0, bboxH = 0;
                                if (quality != null && quality.getFaceBoundingBox() != null) {
                                    FaceBoundingBox bbox = quality.getFaceBoundingBox();
                                    bboxX = bbox.getX();
                                    bboxY = bbox.getY();
                                    bboxW = bbox.getWidth();
                                    bboxH = bbox.getHeight();
                                }

                                nativeFaceDiagnosticLogCounter += 1;
                                // For example, samples 1, 30, 60, and so on are logged, plus any
                                // frame that has a good face.
                                if (nativeFaceDiagnosticLogCounter == 1
                                        || nativeFaceDiagnosticLogCounter % 30 == 0
                                        || (hasFace && isGoodQuality)) {
                                    Log.i(TAG, "FaceRecognitionDiagnostics android_native_frame"
                                            + " sample=" + nativeFaceDiagnosticLogCounter
                                            + ", cameraFacing=" + currentCameraFacing
                                            + ", rotationDegrees=" + rotationDegrees
                                            + ", mirrored=" + mirrored
                                            + ", frameWidth=" + fw
                                            + ", frameHeight=" + fh
                                            + ", hasFace=" + hasFace
                                            + ", isGoodQuality=" + isGoodQuality
                                            + ", bbox=(" + bboxX + "," + bboxY + "," + bboxW + "x" + bboxH + ")");
                                }

                                StableFaceFrameGate.Result stableFrameResult =
                                        stableFaceFrameGate.update(
                                                hasFace,
                                                isGoodQuality,
                                                bboxX,
                                                bboxY,
                                                bboxW,
                                                bboxH,
                                                currentCameraFacing,
                                                rotationDegrees,
                                                mirrored);
                                // A rejected frame is logged and not sent; native code receives
                                // only frames the gate accepts.
                                if (!stableFrameResult.accepted) {
                                    Log.i(TAG, "FaceRecognitionDiagnostics android_stable_frame_gate"
                                            + " consecutiveGoodFrameCount="
                                            + stableFrameResult.consecutiveGoodFrameCount
                                            + ", reason=" + stableFrameResult.reason
                                            + ", bbox=(" + bboxX + "," + bboxY + "," + bboxW + "x" + bboxH + ")");
                                    return Unit.INSTANCE;
                                }
                                Log.i(TAG, "FaceRecognitionDiagnostics android_stable_frame_gate"
                                        + " consecutiveGoodFrameCount="
                                        + stableFrameResult.consecutiveGoodFrameCount
                                        + ", reason=" + stableFrameResult.reason
                                        + ", acceptedBbox=(" + bboxX + "," + bboxY + "," + bboxW + "x" + bboxH + ")");
                                cameraNative.onFrameAvailableWithQuality(
                                        jpegForNative,
                                        fw,
                                        fh,
                                        hasFace,
                                        isGoodQuality,
                                        bboxX,
                                        bboxY,
                                        bboxW,
                                        bboxH
                                );
                            }
                        } catch (Throwable t) {
                            Log.w(TAG, "onFrameAvailableWithQuality failed", t);
                        }
                        return Unit.INSTANCE;
                    }
            );
        } catch (Throwable t) {
            Log.e(TAG, "analyzeFrame error", t);
            try {
                imageProxy.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private void analyzeDocumentFrame(ImageProxy imageProxy) {
        try {
            // If forwarding is off or native is missing, the frame is just closed in finally.
            if (sendFramesToNative && cameraNative != null) {
                // Timestamps are taken only in debug builds; 0 serves as the "not measured" marker
                // that elapsedMs checks.
                long analyzerStartNs = BuildConfig.DEBUG ? System.nanoTime() : 0L;
                long frameCopyStartNs = analyzerStartNs;
                ImageProxyJpegConverter.Nv21Frame frame = ImageProxyJpegConverter.toNv21Frame(
                        imageProxy,
                        DOCUMENT_FRAME_MAX_DIMENSION
                );
                byte[] nv21Bytes = frame.bytes;
                long frameCopyMs = BuildConfig.DEBUG ? elapsedMs(frameCopyStartNs) : 0L;
                // An empty conversion result is skipped and not forwarded.
                if (nv21Bytes.length > 0) {
                    long nativeCallbackStartNs = BuildConfig.DEBUG ? System.nanoTime() : 0L;
                    cameraNative.onDocumentFrameAvailable(
                            nv21Bytes,
                            frame.width,
                            frame.height,
                            frame.rotationDegrees
                    );
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, TIMING_LOG_MARKER + " android_document_frame"
                                + " frame_copy_ms=" + frameCopyMs
                                + ", native_callback_ms=" + elapsedMs(nativeCallbackStartNs)
                                + ", analyzer_to_native_callback_done_ms="
                                + elapsedMs(analyzerStartNs)
                                + ", frame_width=" + imageProxy.getWidth()
                                + ", frame_height=" + imageProxy.getHeight()
                                + ", nv21_width=" + frame.width
                                + ", nv21_height=" + frame.height
                                + ", nv21_bytes=" + nv21Bytes.length
                                + ", rotation_degrees=" + frame.rotationDegrees);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "document frame forwarding failed", t);
        } finally {
            // Always closes the proxy, whether the frame was skipped, forwarded or failed, so
            // KEEP_ONLY_LATEST keeps delivering frames.
            imageProxy.close();
        }
    }

    /**
     * Returns 0 for the 0 start marker; otherwise it truncates, so 5,400,000 ns elapsed gives 5
     * ms.
     */
    private static long elapsedMs(long startNs) {
        if (startNs == 0L) {
            return 0L;
        }
        return (System.nanoTime() - startNs) / 1_000_000L;
    }

    private Size getAnalysisTargetResolution() {
        return ANALYSIS_MODE_DOCUMENT.equals(analysisMode)
                ? DOCUMENT_ANALYSIS_TARGET_RESOLUTION
                : FACE_ANALYSIS_TARGET_RESOLUTION;
    }

    /**
     * The event is only sent from a ReactContext and is tagged with this view's id; in any other
     * context the quality result is dropped.
     */
    private void sendFaceQualityEvent(FaceQuality quality) {
        Context ctx = getContext();
        if (!(ctx instanceof ReactContext)) {
            return;
        }
        ReactContext reactContext = (ReactContext) ctx;
        FaceQualityEventEmitter.emit(reactContext, getId(), quality);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // stop() runs first so the analyzer is cleared and the camera unbound before the detector
        // goes away.
        stop();
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }
        // Close the detector on the analysis executor, falling back to closing it directly.
        final MLKitFaceDetector detectorToClose = faceDetector;
        // Nulls the field so later bind attempts abort and any frame read afterward sees no
        // detector.
        faceDetector = null;
        if (detectorToClose != null) {
            try {
                // Queued behind pending analysis tasks on the single thread, so an in-flight
                // detection is not cut off by the close.
                executorService.execute(() -> {
                    try { detectorToClose.close(); }
                    catch (Throwable t) { Log.w(TAG, "faceDetector.close failed", t); }
                });
            } catch (Throwable t) {
                // For example, if the executor rejects the task, the detector is closed directly
                // on this thread.
                Log.w(TAG, "failed to schedule faceDetector.close", t);
                try { detectorToClose.close(); }
                catch (Throwable closeError) { Log.w(TAG, "faceDetector.close failed", closeError); }
            }
        }
        // shutdown still lets the queued close task run, but rejects any new analyzer work.
        executorService.shutdown();
    }
}
