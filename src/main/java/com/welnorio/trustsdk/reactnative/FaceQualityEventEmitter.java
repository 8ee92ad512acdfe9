/*
 * Converts a FaceQuality result into a nested WritableMap and dispatches it as a FaceQualityEvent
 * for one view. The work is posted to the React UI queue thread, so emit returns at once and
 * faceQuality is read when the task runs. A null result becomes a fixed no-face payload, and
 * optional parts are added only when present. A missing UIManagerModule or a failed dispatch drops
 * the event rather than throwing to the caller.
 */
package com.welnorio.trustsdk.reactnative;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welnorio.trustsdk.FaceAngle;
import com.welnorio.trustsdk.FaceBoundingBox;
import com.welnorio.trustsdk.FaceLandmarks;
import com.welnorio.trustsdk.FaceQuality;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

final class FaceQualityEventEmitter {
    private static final String TAG = "FaceRecognitionCameraView";

    private FaceQualityEventEmitter() {
    }

    static void emit(
            @NonNull final ReactContext reactContext,
            final int viewTag,
            @Nullable final FaceQuality faceQuality
    ) {
        // Posting here means the conversion and dispatch run on the UI queue thread, whichever
        // thread calls emit.
        reactContext.runOnUiQueueThread(() -> {
            final UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
            // Without the UI manager there is no dispatcher, so the event is dropped silently.
            if (uiManager == null) {
                return;
            }

            final EventDispatcher eventDispatcher = uiManager.getEventDispatcher();
            final WritableMap event = Arguments.createMap();
            if (faceQuality != null) {
                event.putBoolean("hasFace", faceQuality.getHasFace());
                event.putBoolean("isGoodQuality", faceQuality.getIsGoodQuality());
                event.putDouble("qualityScore", faceQuality.getQualityScore());
                event.putString("reason", faceQuality.getReason());
                event.putInt("faceCount", faceQuality.getFaceCount());
                event.putInt("frameWidth", faceQuality.getFrameWidth());
                event.putInt("frameHeight", faceQuality.getFrameHeight());

                // The keys for the box, angle and landmarks are left out entirely when those parts
                // are null, so JavaScript must treat them as optional.
                final FaceBoundingBox bbox = faceQuality.getFaceBoundingBox();
                if (bbox != null) {
                    final WritableMap bboxMap = Arguments.createMap();
                    bboxMap.putInt("x", bbox.getX());
                    bboxMap.putInt("y", bbox.getY());
                    bboxMap.putInt("width", bbox.getWidth());
                    bboxMap.putInt("height", bbox.getHeight());
                    event.putMap("faceBoundingBox", bboxMap);
                }

                if (faceQuality.getAngle() != null) {
                    final FaceAngle angle = faceQuality.getAngle();
                    final WritableMap angleMap = Arguments.createMap();
                    angleMap.putDouble("pitch", angle.getPitch());
                    angleMap.putDouble("yaw", angle.getYaw());
                    angleMap.putDouble("roll", angle.getRoll());
                    event.putMap("angle", angleMap);
                }

                // The landmarks map is attached whenever landmarks exist, even if all five points
                // are null, which gives an empty object.
                if (faceQuality.getLandmarks() != null) {
                    final FaceLandmarks landmarks = faceQuality.getLandmarks();
                    final WritableMap landmarksMap = Arguments.createMap();

                    // Each point is copied as doubles only when present; a missing point leaves
                    // its key out instead of sending null.
                    if (landmarks.getLeftEye() != null) {
                        final WritableMap leftEye = Arguments.createMap();
                        leftEye.putDouble("x", landmarks.getLeftEye().getX());
                        leftEye.putDouble("y", landmarks.getLeftEye().getY());
                        landmarksMap.putMap("leftEye", leftEye);
                    }

                    if (landmarks.getRightEye() != null) {
                        final WritableMap rightEye = Arguments.createMap();
                        rightEye.putDouble("x", landmarks.getRightEye().getX());
                        rightEye.putDouble("y", landmarks.getRightEye().getY());
                        landmarksMap.putMap("rightEye", rightEye);
                    }

                    if (landmarks.getNoseTip() != null) {
                        final WritableMap noseTip = Arguments.createMap();
                        noseTip.putDouble("x", landmarks.getNoseTip().getX());
                        noseTip.putDouble("y", landmarks.getNoseTip().getY());
                        landmarksMap.putMap("noseTip", noseTip);
                    }

                    if (landmarks.getLeftMouthCorner() != null) {
                        final WritableMap leftMouth = Arguments.createMap();
                        leftMouth.putDouble("x", landmarks.getLeftMouthCorner().getX());
                        leftMouth.putDouble("y", landmarks.getLeftMouthCorner().getY());
                        landmarksMap.putMap("leftMouthCorner", leftMouth);
                    }

                    if (landmarks.getRightMouthCorner() != null) {
                        final WritableMap rightMouth = Arguments.createMap();
                        rightMouth.putDouble("x", landmarks.getRightMouthCorner().getX());
                        rightMouth.putDouble("y", landmarks.getRightMouthCorner().getY());
                        landmarksMap.putMap("rightMouthCorner", rightMouth);
                    }

                    event.putMap("landmarks", landmarksMap);
                }
            } else {
                // The no-face payload has only five keys. Frame size and the nested maps are
                // absent, whereas any non-null result always carries the frame size.
                event.putBoolean("hasFace", false);
                event.putBoolean("isGoodQuality", false);
                event.putDouble("qualityScore", 0.0);
                event.putString("reason", "No face detected");
                event.putInt("faceCount", 0);
            }

            // Any Throwable from dispatch is logged and swallowed, so it does not escape the UI
            // queue task.
            try {
                eventDispatcher.dispatchEvent(new FaceQualityEvent(viewTag, event));
            } catch (@NonNull final Throwable t) {
                Log.w(TAG, "dispatchEvent failed", t);
            }
        });
    }
}
