/*
 * Converts CameraX YUV_420_888 frames into an NV21 byte array or a JPEG, and can shrink them so
 * the longer side stays within a limit. Both entry points check the frame and pick an even output
 * size with getOutputSize. They then pack the three planes into NV21 with toNv21, which copies
 * rows directly at full size or picks the nearest source pixels when shrinking. The JPEG path
 * encodes that buffer and, for a nonzero rotation, decodes, rotates and re-encodes it so the bytes
 * come out upright. The NV21 path only records the rotation. A null image or any other format
 * gives an empty frame.
 */
package com.welnorio.trustsdk.reactnative;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class ImageProxyJpegConverter {
    private static final String TAG = "FaceRecognitionCameraView";
    /**
     * Used for both the first NV21 encode and the re-encode after rotation, so a rotated frame is
     * compressed twice.
     */
    private static final int JPEG_QUALITY = 90;
    private ImageProxyJpegConverter() {}
    /**
     * A maxDimension of 0 makes getOutputSize keep the source size, so this encodes at full
     * resolution and returns only the bytes, dropping the dimensions.
     */
    static byte[] toJpeg(ImageProxy image) { return toJpegFrame(image, 0).bytes; }
    /**
     * Unlike toJpegFrame, no pixels are rotated here: the frame's rotationDegrees is passed
     * through for the consumer to apply.
     */
    static Nv21Frame toNv21Frame(ImageProxy imageProxy, int maxDimension) {
        Image image = imageProxy.getImage();
        // An empty frame has zero-length bytes and 0x0 size, so callers should check the length
        // before using it.
        if (image == null) return Nv21Frame.empty();
        if (imageProxy.getFormat() != ImageFormat.YUV_420_888) {
            Log.w(TAG, "Unexpected image format: " + imageProxy.getFormat());
            return Nv21Frame.empty();
        }
        int sourceWidth = imageProxy.getWidth(); int sourceHeight = imageProxy.getHeight();
        Size outputSize = getOutputSize(sourceWidth, sourceHeight, maxDimension);
        int outputWidth = outputSize.getWidth(); int outputHeight = outputSize.getHeight();
        Image.Plane[] planes = image.getPlanes();
        Image.Plane yPlane = planes[0]; Image.Plane uPlane = planes[1]; Image.Plane vPlane = planes[2];
        // Planes 0, 1 and 2 are Y, U and V; their row and pixel strides are passed on because rows
        // can be padded and chroma samples can be interleaved.
        byte[] nv21 = toNv21(yPlane.getBuffer(), uPlane.getBuffer(), vPlane.getBuffer(), sourceWidth, sourceHeight, outputWidth, outputHeight, yPlane.getRowStride(), uPlane.getRowStride(), vPlane.getRowStride(), uPlane.getPixelStride(), vPlane.getPixelStride());
        return new Nv21Frame(nv21, outputWidth, outputHeight, imageProxy.getImageInfo().getRotationDegrees());
    }
    static JpegFrame toJpegFrame(ImageProxy imageProxy, int maxDimension) {
        Image image = imageProxy.getImage();
        if (image == null) return JpegFrame.empty();
        if (imageProxy.getFormat() != ImageFormat.YUV_420_888) { Log.w(TAG, "Unexpected image format: " + imageProxy.getFormat()); return JpegFrame.empty(); }
        // Read before encoding because it decides whether the extra decode, rotate and re-encode
        // pass below runs.
        int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
        int sourceWidth = imageProxy.getWidth(); int sourceHeight = imageProxy.getHeight();
        Size outputSize = getOutputSize(sourceWidth, sourceHeight, maxDimension);
        int outputWidth = outputSize.getWidth(); int outputHeight = outputSize.getHeight();
        Image.Plane[] planes = image.getPlanes();
        Image.Plane yPlane = planes[0]; Image.Plane uPlane = planes[1]; Image.Plane vPlane = planes[2];
        ByteBuffer yBuffer = yPlane.getBuffer(); ByteBuffer uBuffer = uPlane.getBuffer(); ByteBuffer vBuffer = vPlane.getBuffer();
        byte[] nv21 = toNv21(yBuffer, uBuffer, vBuffer, sourceWidth, sourceHeight, outputWidth, outputHeight, yPlane.getRowStride(), uPlane.getRowStride(), vPlane.getRowStride(), uPlane.getPixelStride(), vPlane.getPixelStride());
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, outputWidth, outputHeight, null);
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, outputWidth, outputHeight), JPEG_QUALITY, jpegOut);
        byte[] jpeg = jpegOut.toByteArray();
        if (rotationDegrees == 0) return new JpegFrame(jpeg, outputWidth, outputHeight);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // If the encoded JPEG cannot be decoded, the unrotated bytes are returned with their
        // unrotated size instead of failing.
        if (bitmap == null) return new JpegFrame(jpeg, outputWidth, outputHeight);
        Matrix matrix = new Matrix(); matrix.postRotate(rotationDegrees);
        // For 90 or 270 degrees the bitmap's width and height swap, which is why the result takes
        // its size from rotated rather than from outputWidth and outputHeight.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream rotatedOut = new ByteArrayOutputStream();
        rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, rotatedOut);
        JpegFrame result = new JpegFrame(rotatedOut.toByteArray(), rotated.getWidth(), rotated.getHeight());
        // createBitmap can return the source bitmap itself, so the source is recycled separately
        // only when a distinct copy was made.
        if (rotated != bitmap) bitmap.recycle();
        rotated.recycle();
        return result;
    }
    private static byte[] toNv21(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int sourceWidth, int sourceHeight, int outputWidth, int outputHeight, int yRowStride, int uRowStride, int vRowStride, int uPixelStride, int vPixelStride) {
        // NV21 is a full-resolution Y plane followed by interleaved V,U pairs at half resolution
        // in both axes, so 640x360 needs 230400 + 115200 = 345600 bytes.
        byte[] nv21 = new byte[outputWidth * outputHeight + outputWidth * outputHeight / 2];
        if (sourceWidth == outputWidth && sourceHeight == outputHeight) return copyFullSizeNv21(yBuffer, uBuffer, vBuffer, sourceWidth, sourceHeight, yRowStride, uRowStride, vRowStride, uPixelStride, vPixelStride, nv21);
        int pos = 0;
        // Nearest-neighbour luma sampling with integer division: shrinking 1280 to 640 maps output
        // x = 3 to source x = 6, and rows are addressed through yRowStride so padding bytes are
        // skipped.
        for (int y = 0; y < outputHeight; y++) { int sourceY = y * sourceHeight / outputHeight; int rowStart = sourceY * yRowStride; for (int x = 0; x < outputWidth; x++) { int sourceX = x * sourceWidth / outputWidth; nv21[pos++] = yBuffer.get(rowStart + sourceX); } }
        int sourceChromaHeight = sourceHeight / 2; int sourceChromaWidth = sourceWidth / 2; int outputChromaHeight = outputHeight / 2; int outputChromaWidth = outputWidth / 2;
        // Each output chroma sample goes through the luma coordinate of its 2x2 block and is
        // clamped to the last chroma row and column, so indices stay inside the U and V planes; V
        // is written before U, as NV21 requires.
        for (int y = 0; y < outputChromaHeight; y++) { int sourceLumaY = (y * 2) * sourceHeight / outputHeight; int sourceChromaY = Math.min(sourceLumaY / 2, sourceChromaHeight - 1); int uRow = sourceChromaY * uRowStride; int vRow = sourceChromaY * vRowStride; for (int x = 0; x < outputChromaWidth; x++) { int sourceLumaX = (x * 2) * sourceWidth / outputWidth; int sourceChromaX = Math.min(sourceLumaX / 2, sourceChromaWidth - 1); int uIndex = uRow + sourceChromaX * uPixelStride; int vIndex = vRow + sourceChromaX * vPixelStride; nv21[pos++] = vBuffer.get(vIndex); nv21[pos++] = uBuffer.get(uIndex); } }
        return nv21;
    }
    private static byte[] copyFullSizeNv21(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int width, int height, int yRowStride, int uRowStride, int vRowStride, int uPixelStride, int vPixelStride, byte[] nv21) {
        int pos = 0;
        // Copies width bytes from each padded row in bulk; this moves yBuffer's position, while
        // the chroma reads use absolute indices and leave positions alone.
        for (int y = 0; y < height; y++) { int rowStart = y * yRowStride; ((Buffer) yBuffer).position(rowStart); yBuffer.get(nv21, pos, width); pos += width; }
        int chromaHeight = height / 2; int chromaWidth = width / 2;
        for (int y = 0; y < chromaHeight; y++) { int uRow = y * uRowStride; int vRow = y * vRowStride; for (int x = 0; x < chromaWidth; x++) { int uIndex = uRow + x * uPixelStride; int vIndex = vRow + x * vPixelStride; nv21[pos++] = vBuffer.get(vIndex); nv21[pos++] = uBuffer.get(uIndex); } }
        return nv21;
    }
    private static Size getOutputSize(int sourceWidth, int sourceHeight, int maxDimension) {
        // A limit of zero or less, or a frame already within it, keeps the source size unchanged.
        if (maxDimension <= 0 || Math.max(sourceWidth, sourceHeight) <= maxDimension) return new Size(sourceWidth, sourceHeight);
        double scale = maxDimension / (double) Math.max(sourceWidth, sourceHeight);
        // Each side is scaled, held at 2 or more and rounded down to even for 4:2:0 chroma:
        // 1280x720 with a limit of 500 gives 500 and 281.25, so 500x280.
        int outputWidth = makeEven(Math.max(2, (int) Math.round(sourceWidth * scale)));
        int outputHeight = makeEven(Math.max(2, (int) Math.round(sourceHeight * scale)));
        return new Size(outputWidth, outputHeight);
    }
    /**
     * Odd values drop by one, so 281 becomes 280.
     */
    private static int makeEven(int value) { return value % 2 == 0 ? value : value - 1; }
    static final class JpegFrame {
        final byte[] bytes; final int width; final int height;
        JpegFrame(byte[] bytes, int width, int height) { this.bytes = bytes; this.width = width; this.height = height; }
        static JpegFrame empty() { return new JpegFrame(new byte[0], 0, 0); }
    }
    static final class Nv21Frame {
        final byte[] bytes; final int width; final int height; final int rotationDegrees;
        Nv21Frame(byte[] bytes, int width, int height, int rotationDegrees) { this.bytes = bytes; this.width = width; this.height = height; this.rotationDegrees = rotationDegrees; }
        static Nv21Frame empty() { return new Nv21Frame(new byte[0], 0, 0, 0); }
    }
}
