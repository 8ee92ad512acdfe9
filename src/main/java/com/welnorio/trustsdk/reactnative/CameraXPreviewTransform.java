/*
 * Fits a CameraX preview buffer into a TextureView without stretching it. It scales to a point
 * between fit-inside and fill-the-view, then applies rotation and front-camera mirroring. All of
 * the geometry goes into one TextureView matrix, and the view-level scale, translation and
 * rotation are reset so they do not stack on top of it. Nothing is applied until both the view
 * size and the source size are non-zero.
 */
package com.welnorio.trustsdk.reactnative;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.SurfaceRequest;

final class CameraXPreviewTransform {
    private static final String TAG = "FaceRecognitionCameraView";

    /**
     * Used only as a label in the debug log.
     */
    private static final String SCALE_MODE = "BALANCED_CENTER";
    // 0.0 keeps the CONTAIN baseline, 1.0 gives CENTER_CROP; values in between
    // blend the two scales.
    private static final float BALANCED_CENTER_FILL_WEIGHT = 0.35f;

    private CameraXPreviewTransform() {
    }

    static void apply(
            @NonNull final TextureView textureView,
            @NonNull final SurfaceRequest.TransformationInfo info,
            @NonNull final Size resolution,
            @NonNull final CameraSelector cameraSelector
    ) {
        final int viewW = textureView.getWidth();
        final int viewH = textureView.getHeight();
        // A view that is not laid out yet reports zero size, and going on would hand a zero-size
        // source rect to setRectToRect.
        if (viewW == 0 || viewH == 0) {
            return;
        }

        final int sourceW = resolution.getWidth();
        final int sourceH = resolution.getHeight();
        if (sourceW <= 0 || sourceH <= 0) {
            return;
        }

        final int imageRotation = normalizeRotation(info.getRotationDegrees());
        final int targetRotation = surfaceRotationToDegrees(info.getTargetRotation());
        // With a camera transform the preview is counter-rotated by the display rotation:
        // ROTATION_90 gives -90, which normalizes to 270. Otherwise the request's own rotation is
        // used.
        final int desiredRotation = info.hasCameraTransform() ? -targetRotation : imageRotation;
        final int normalizedDesiredRotation = normalizeRotation(desiredRotation);
        // Matches only the DEFAULT_FRONT_CAMERA instance itself, compared by reference.
        final boolean mirror = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA;
        final boolean rotateMapping = normalizedDesiredRotation == 90 ||
                normalizedDesiredRotation == 270;
        // At 90 or 270 degrees the displayed image is as wide as the source is high, so the fit
        // scales compare the view against the swapped sizes.
        final int bufferWidth = rotateMapping ? sourceH : sourceW;
        final int bufferHeight = rotateMapping ? sourceW : sourceH;

        final float centerX = viewW / 2f;
        final float centerY = viewH / 2f;
        final RectF viewRect = new RectF(0f, 0f, viewW, viewH);
        final float containScale = Math.min(
                (float) viewW / bufferWidth,
                (float) viewH / bufferHeight
        );
        final float centerCropScale = Math.max(
                (float) viewW / bufferWidth,
                (float) viewH / bufferHeight
        );
        // Worked case: a 1080x1920 view and a 640x480 source rotated 90 give a 480x640 buffer. Fit
        // is 2.25, fill is 3.0, and the scale is 2.25 + 0.75 * 0.35 = 2.5125.
        final float scale = containScale +
                (centerCropScale - containScale) * BALANCED_CENTER_FILL_WEIGHT;
        // Scaled in the unrotated orientation because the rotation is applied after this rect. In
        // the example the rect is 1608x1206 and becomes 1206x1608 once turned, cropping 126 px of
        // width and leaving 312 px of height empty.
        final float scaledBufferW = sourceW * scale;
        final float scaledBufferH = sourceH * scale;
        final RectF requestRect = new RectF(
                centerX - scaledBufferW / 2f,
                centerY - scaledBufferH / 2f,
                centerX + scaledBufferW / 2f,
                centerY + scaledBufferH / 2f
        );
        final Matrix matrix = new Matrix();
        // The buffer is drawn stretched to the view bounds, so mapping the view rect onto a rect
        // with the source's aspect ratio undoes that stretch. FILL lets each axis scale separately
        // to do it.
        matrix.setRectToRect(viewRect, requestRect, Matrix.ScaleToFit.FILL);
        // Rotation and then mirroring are post-applied around the view center, so the flip acts on
        // the already rotated image.
        matrix.postRotate(normalizedDesiredRotation, centerX, centerY);
        if (mirror) {
            matrix.postScale(-1f, 1f, centerX, centerY);
        }

        // This rect and the scale and translate values below feed only the log line.
        final RectF outputRectAroundCenter = new RectF(requestRect);
        final Matrix outputRotation = new Matrix();
        outputRotation.postRotate(normalizedDesiredRotation, centerX, centerY);
        outputRotation.mapRect(outputRectAroundCenter);

        final float matrixCompensationScaleX = requestRect.width() / viewRect.width();
        final float matrixCompensationScaleY = requestRect.height() / viewRect.height();
        final float drawPassthroughScaleX = (float) viewW / sourceW;
        final float drawPassthroughScaleY = (float) viewH / sourceH;
        final float effectiveScaleX = drawPassthroughScaleX * matrixCompensationScaleX;
        final float effectiveScaleY = drawPassthroughScaleY * matrixCompensationScaleY;
        final float translateX = outputRectAroundCenter.left;
        final float translateY = outputRectAroundCenter.top;

        textureView.setTransform(matrix);
        // Resetting the view properties leaves the matrix as the only transform each time apply
        // runs for a new size or rotation.
        textureView.setPivotX(centerX);
        textureView.setPivotY(centerY);
        textureView.setScaleX(1f);
        textureView.setScaleY(1f);
        textureView.setTranslationX(0f);
        textureView.setTranslationY(0f);
        textureView.setRotation(0f);
        textureView.setRotationY(0f);

        Log.d(TAG, "NoStretchTextureView transform: mode=" + SCALE_MODE +
                ", view=" + viewW + "x" + viewH +
                ", surfaceRequest=" + sourceW + "x" + sourceH +
                ", imageRotation=" + imageRotation +
                ", renderRotation=" + normalizedDesiredRotation +
                ", targetRotation=" + info.getTargetRotation() +
                ", hasCameraTransform=" + info.hasCameraTransform() +
                ", displayBuffer=" + bufferWidth + "x" + bufferHeight +
                ", uniformScale=" + scale +
                ", fitScale=" + containScale +
                ", fillScale=" + centerCropScale +
                ", fillWeight=" + BALANCED_CENTER_FILL_WEIGHT +
                ", effectiveScaleX=" + effectiveScaleX +
                ", effectiveScaleY=" + effectiveScaleY +
                ", matrixCompensationScaleX=" + matrixCompensationScaleX +
                ", matrixCompensationScaleY=" + matrixCompensationScaleY +
                ", translateX=" + translateX +
                ", translateY=" + translateY +
                ", isFront=" + mirror +
                ", mirrorApplied=" + mirror);
    }

    /**
     * Any other rotation constant falls back to 0.
     */
    private static int surfaceRotationToDegrees(final int surfaceRotation) {
        switch (surfaceRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    private static int normalizeRotation(final int rotationDegrees) {
        // Java's remainder keeps the sign, so -90 gives -90, which is then lifted to 270.
        int normalized = rotationDegrees % 360;
        if (normalized < 0) {
            normalized += 360;
        }
        return normalized;
    }
}
