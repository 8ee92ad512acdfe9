/*
 * Judges whether a camera frame shows one usable face, using an ML Kit detector, and reports a
 * FaceQuality through a callback. Both detectFace overloads wrap a frame as an InputImage and
 * start asynchronous detection. On success they pass the faces to assessFaceQuality, which scores
 * one face by size and centering and builds the result with createFaceQuality or
 * createNoFaceQuality. Each path closes the frame before calling the callback, so the caller gives
 * up the frame when it calls detectFace. The detector is built once in init and shared until
 * close() releases it.
 */
package com.welnorio.trustsdk

import android.media.Image
import android.util.Log
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlin.math.abs

class MLKitFaceDetector {
    /**
     * Single client shared by both overloads; it is created in init and released only by close().
     */
    private val detector: FaceDetector

    companion object {
        private const val TAG = "MLKitFaceDetector"

        // Thresholds for face quality assessment
        private const val MIN_FACE_SIZE_RATIO = 0.15f  // 15% of frame area
        /**
         * Both ratios compare bounding-box area with frame area, not side lengths.
         */
        private const val MAX_FACE_SIZE_RATIO = 0.85f  // 85% of frame area
        /**
         * Compared with >= against the final weighted score only; every early-return branch
         * reports not good whatever its score.
         */
        private const val GOOD_QUALITY_THRESHOLD = 0.6f  // 60% quality score
    }

    init {
        // Landmarks and contours are off; of the detector's output, only the bounding box and head
        // Euler angles are read in this class.
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.1f)  // Detect faces at least 10% of image
            .enableTracking()
            .build()

        detector = FaceDetection.getClient(options)
        Log.i(TAG, "ML Kit face detector initialized")
    }

    fun detectFace(
        imageProxy: ImageProxy,
        onResult: (FaceQuality?) -> Unit
    ) {
        // A missing image yields a null result rather than a no-face FaceQuality, unlike the
        // failure paths below.
        @androidx.camera.core.ExperimentalGetImage
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            onResult(null)
            return
        }

        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        val image = InputImage.fromMediaImage(mediaImage, rotationDegrees)

        // When rotation is 90° or 270°, image is transposed, so swap width/height
        val isRotated = rotationDegrees == 90 || rotationDegrees == 270
        // For a 640x480 buffer at rotation 90, this gives frameWidth 480 and frameHeight 640, so
        // the frame size matches the upright orientation the detector works in.
        val frameWidth = if (isRotated) imageProxy.height else imageProxy.width
        val frameHeight = if (isRotated) imageProxy.width else imageProxy.height

        // Detection is asynchronous, so detectFace returns before the callback runs; the proxy
        // stays open until a listener closes it.
        detector.process(image)
            .addOnSuccessListener { faces ->
                val quality = assessFaceQuality(faces, frameWidth, frameHeight)
                imageProxy.close()
                onResult(quality)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Face detection failed", e)
                imageProxy.close()
                onResult(createNoFaceQuality(frameWidth, frameHeight, "Detection error"))
            }
    }

    /**
     * Detect face from Image directly
     */
    fun detectFace(
        mediaImage: Image,
        rotationDegrees: Int,
        width: Int,
        height: Int,
        onResult: (FaceQuality?) -> Unit
    ) {
        // Validate image format - ML Kit requires YUV_420_888
        if (mediaImage.format != android.graphics.ImageFormat.YUV_420_888) {
            // Frames in other formats are rejected before ML Kit sees them, and the image is still
            // closed here.
            Log.e(TAG, "Unsupported image format: ${mediaImage.format}, expected YUV_420_888")
            mediaImage.close()
            onResult(createNoFaceQuality(width, height, "Unsupported image format"))
            return
        }

        // Validate image dimensions
        if (width <= 0 || height <= 0) {
            // Zero sizes are refused because assessFaceQuality divides by the frame area and frame
            // dimensions.
            Log.e(TAG, "Invalid image dimensions: ${width}x${height}")
            mediaImage.close()
            onResult(createNoFaceQuality(width, height, "Invalid dimensions"))
            return
        }

        // Validate rotation degrees
        val validRotation = when (rotationDegrees) {
            // Any other value, such as 45 or -90, falls back to 0 with a warning instead of
            // failing.
            0, 90, 180, 270 -> rotationDegrees
            else -> {
                Log.w(TAG, "Invalid rotation: $rotationDegrees, using 0")
                0
            }
        }

        // The catch handles exceptions thrown synchronously by fromMediaImage or process; errors
        // raised later arrive in the failure listener.
        try {
            val image = InputImage.fromMediaImage(mediaImage, validRotation)

            detector.process(image)
            .addOnSuccessListener { faces ->
                val quality = assessFaceQuality(faces, width, height)
                mediaImage.close()
                onResult(quality)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Face detection failed", e)
                Log.e(TAG, "Image details: format=${mediaImage.format}, width=$width, height=$height, rotation=$validRotation")
                mediaImage.close()
                onResult(createNoFaceQuality(width, height, "Detection error: ${e.message}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating InputImage or processing", e)
            mediaImage.close()
            onResult(createNoFaceQuality(width, height, "Error: ${e.message}"))
        }
    }

    /**
     * Checks run in a fixed order (face count, too small, too large, horizontal, vertical, then
     * scoring), and the first failing check returns.
     */
    private fun assessFaceQuality(faces: List<Face>, frameWidth: Int, frameHeight: Int): FaceQuality {
        if (faces.isEmpty()) {
            return createNoFaceQuality(frameWidth, frameHeight, "No face detected")
        }

        if (faces.size > 1) {
            // Multiple faces detected - use largest one
            val largestFace = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }!!
            return createFaceQuality(largestFace, frameWidth, frameHeight, faces.size, false, 0.3, "Multiple faces detected (${faces.size})")
        }

        val face = faces[0]
        val bounds = face.boundingBox

        // Calculate face size ratio
        val faceArea = bounds.width() * bounds.height()
        val frameArea = frameWidth * frameHeight
        // A 200x250 box in a 480x640 frame gives 50000 / 307200 ≈ 0.163.
        val faceSizeRatio = faceArea.toFloat() / frameArea

        // Check minimum size (too far)
        if (faceSizeRatio < MIN_FACE_SIZE_RATIO) {
            // A ratio of 0.075 gives (0.075 / 0.15) * 0.5 = 0.25.
            val quality = (faceSizeRatio / MIN_FACE_SIZE_RATIO) * 0.5  // Scale from 0 to 0.5
            return createFaceQuality(face, frameWidth, frameHeight, 1, false, quality, "Face too small - move closer")
        }

        // Check maximum size (too close)
        if (faceSizeRatio > MAX_FACE_SIZE_RATIO) {
            return createFaceQuality(face, frameWidth, frameHeight, 1, false, 0.4, "Face too large - move back")
        }

        // Check centering
        val faceCenterX = bounds.centerX()
        val faceCenterY = bounds.centerY()
        val frameCenterX = frameWidth / 2
        val frameCenterY = frameHeight / 2

        // Offsets are fractions of the frame size. With frameWidth 480 and a face centred at x =
        // 400, the offset is 160 / 480 ≈ 0.33, which exceeds 0.3 and gives "Face too far right".
        val horizontalOffset = abs(faceCenterX - frameCenterX).toFloat() / frameWidth
        val verticalOffset = abs(faceCenterY - frameCenterY).toFloat() / frameHeight

        // Allow 30% offset from center
        if (horizontalOffset > 0.3f) {
            return createFaceQuality(face, frameWidth, frameHeight, 1, false, 0.5,
                if (faceCenterX < frameCenterX) "Face too far left" else "Face too far right")
        }

        if (verticalOffset > 0.3f) {
            return createFaceQuality(face, frameWidth, frameHeight, 1, false, 0.5,
                if (faceCenterY < frameCenterY) "Face too high" else "Face too low")
        }

        // Calculate quality score based on size and centering
        // Target size is optimal range
        var sizeScore = 0.3
        if (faceSizeRatio in MIN_FACE_SIZE_RATIO..MAX_FACE_SIZE_RATIO) {
            val targetMinRatio = 0.25f
            val targetMaxRatio = 0.55f

            sizeScore = when {
                // Scores 1.0 between 0.25 and 0.55, rises linearly from 0.7 at 0.15 to 1.0 at
                // 0.25, and falls from 1.0 at 0.55 to 0.7 at 0.85. A ratio of 0.20 gives 0.7 + 0.5
                // * 0.3 = 0.85.
                faceSizeRatio in targetMinRatio..targetMaxRatio -> 1.0
                faceSizeRatio < targetMinRatio -> 0.7 + (faceSizeRatio - MIN_FACE_SIZE_RATIO) / (targetMinRatio - MIN_FACE_SIZE_RATIO) * 0.3
                else -> 0.7 + (MAX_FACE_SIZE_RATIO - faceSizeRatio) / (MAX_FACE_SIZE_RATIO - targetMaxRatio) * 0.3
            }
        }

        // Each offset is at most 0.3 here, so this stays at or above 0.4.
        val centeringScore = 1.0 - (horizontalOffset + verticalOffset)

        // With sizeScore 0.85 and offsets 0.1 and 0.05, the score is 0.85 * 0.6 + 0.85 * 0.4 =
        // 0.85, which counts as good. The worst case, 0.7 * 0.6 + 0.4 * 0.4 = 0.58, falls short of
        // 0.6.
        val qualityScore = (sizeScore * 0.6 + centeringScore * 0.4).coerceIn(0.0, 1.0)
        val isGoodQuality = qualityScore >= GOOD_QUALITY_THRESHOLD

        return createFaceQuality(face, frameWidth, frameHeight, 1, isGoodQuality, qualityScore,
            if (isGoodQuality) "Good quality" else "Adjust position")
    }

    private fun createFaceQuality(
        face: Face,
        frameWidth: Int,
        frameHeight: Int,
        faceCount: Int,
        isGoodQuality: Boolean,
        qualityScore: Double,
        reason: String
    ): FaceQuality {
        // The Rect is converted to left, top, width and height, and angles come from
        // extractAngles, while the eighth field is left null.
        val bounds = face.boundingBox

        return FaceQuality(
            true,
            isGoodQuality,
            qualityScore,
            reason,
            FaceBoundingBox(
                bounds.left,
                bounds.top,
                bounds.width(),
                bounds.height()
            ),
            faceCount,
            extractAngles(face),
            null,
            frameWidth,
            frameHeight
        )
    }

    /**
     * A zero box, a face count of 0 and null angles mark the absence of a face, but the frame size
     * is still reported.
     */
    private fun createNoFaceQuality(frameWidth: Int, frameHeight: Int, reason: String): FaceQuality {
        return FaceQuality(
            false,
            false,
            0.0,
            reason,
            FaceBoundingBox(0, 0, 0, 0),
            0,
            null,
            null,
            frameWidth,
            frameHeight
        )
    }

    /**
     * The pitch, yaw and roll values are copied unchanged, in degrees, into FaceAngle.
     */
    private fun extractAngles(face: Face): FaceAngle {
        // ML Kit provides Euler angles in degrees
        val rotationX = face.headEulerAngleX  // Rotation around X axis (head tilted up/down) - pitch
        val rotationY = face.headEulerAngleY  // Rotation around Y axis (head turned left/right) - yaw
        val rotationZ = face.headEulerAngleZ  // Rotation around Z axis (head tilted sideways) - roll

        return FaceAngle(
            rotationX,
            rotationY,
            rotationZ
        )
    }

    /**
     * Both overloads share this client, so call close() only after no more frames will be
     * submitted.
     */
    fun close() {
        detector.close()
        Log.i(TAG, "ML Kit face detector closed")
    }
}
