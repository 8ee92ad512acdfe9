/*
 * Feeds MLKitFaceDetector synthetic 320x240 YUV frames in which each face is a white ellipse drawn
 * on a black luma plane, and checks the FaceQuality verdict: face count, reason, score, box and
 * frame size. detect builds the frame, calls detectFace with a callback that stores the result,
 * and idles the main looper so the callback has run before the result is read. Every path must
 * close the frame, including frames refused for their format or size. tearDown closes the detector
 * after each test.
 */
package com.welnorio.trustsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MLKitFaceDetector's quality verdicts on 320x240 frames through the ML Kit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MLKitFaceDetectorTest {
    private static final int W = 320;
    private static final int H = 240;

    /**
     * JUnit makes a new instance for each test, so each test gets its own detector.
     */
    private final MLKitFaceDetector detector = new MLKitFaceDetector();

    @After
    public void tearDown() {
        detector.close();
    }

    @Test
    public void aCentredFaceOfGoodSizeIsGoodQuality() {
        // The box is centred. Since 80 + 160 = 240, it leaves 80 px on each side of 320, and since
        // 45 + 150 = 195, it leaves 45 px above and below in 240.
        FaceQuality q = detect(new Rectangle(80, 45, 160, 150));
        assertTrue(q.getHasFace());
        assertTrue(q.getIsGoodQuality());
        assertEquals("Good quality", q.getReason());
        assertEquals(1, q.getFaceCount());
        assertEquals(1.0, q.getQualityScore(), 0.05);
        // Allows 4 px either way, since the detected box need not match the drawn ellipse exactly.
        assertEquals(160, q.getFaceBoundingBox().getWidth(), 4);
        assertEquals(W, q.getFrameWidth());
        assertEquals(H, q.getFrameHeight());
    }

    @Test
    public void noFaceAndMultipleFacesAreNotGood() {
        FaceQuality none = detect();
        assertFalse(none.getHasFace());
        assertEquals("No face detected", none.getReason());

        // Two boxes side by side, spanning 20 to 120 and 200 to 300, give two faces.
        FaceQuality two = detect(new Rectangle(20, 60, 100, 100), new Rectangle(200, 60, 100, 100));
        assertTrue(two.getHasFace());
        assertFalse(two.getIsGoodQuality());
        assertEquals(2, two.getFaceCount());
        assertEquals("Multiple faces detected (2)", two.getReason());
    }

    @Test
    public void aFaceTooSmallOrTooLargeIsNotGood() {
        // The 60x50 box at 130,95 is centred, with 130 px on each side and 95 px above and below,
        // so only its size decides. A box filling the whole 320x240 frame is too large.
        assertVerdict("Face too small - move closer", new Rectangle(130, 95, 60, 50));
        assertVerdict("Face too large - move back", new Rectangle(0, 0, W, H));
    }

    @Test
    public void anOffCentreFaceIsNamedByItsSide() {
        // Each box touches exactly one edge: x 0 on the left, 200 + 120 = 320 on the right, y 0 at
        // the top, and 150 + 90 = 240 at the bottom.
        assertVerdict("Face too far left", new Rectangle(0, 60, 120, 120));
        assertVerdict("Face too far right", new Rectangle(200, 60, 120, 120));
        assertVerdict("Face too high", new Rectangle(80, 0, 160, 90));
        assertVerdict("Face too low", new Rectangle(80, 150, 160, 90));
    }

    @Test
    public void aMediaImageOfAnotherFormatOrSizeIsClosedAndHasNoFace() {
        TestImage jpeg = new TestImage(ImageFormat.JPEG);
        FaceQuality format = detect(jpeg, W, H);
        assertFalse(format.getHasFace());
        assertEquals("Unsupported image format", format.getReason());
        assertTrue(jpeg.closed);

        TestImage yuv = new TestImage(ImageFormat.YUV_420_888);
        // Width 0 is passed explicitly while the image itself reports 320, so the size check uses
        // the arguments given.
        FaceQuality size = detect(yuv, 0, H);
        assertFalse(size.getHasFace());
        assertEquals("Invalid dimensions", size.getReason());
        assertTrue(yuv.closed);
    }

    /**
     * The expected reason doubles as the assertion message, so a failure names the case that
     * broke.
     */
    private void assertVerdict(String reason, Rectangle face) {
        FaceQuality q = detect(face);
        assertTrue(reason, q.getHasFace());
        assertFalse(reason, q.getIsGoodQuality());
        assertEquals(reason, q.getReason());
    }

    /** Runs detectFace(ImageProxy) on a frame with a white ellipse in each box, on black. */
    private FaceQuality detect(Rectangle... faces) {
        TestImage image = new TestImage(ImageFormat.YUV_420_888, faces);
        AtomicReference<FaceQuality> result = new AtomicReference<>();
        // detectFace takes a Kotlin function, so the Java lambda must return Unit.INSTANCE.
        detector.detectFace(image, q -> { result.set(q); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the frame is closed", image.closed);
        return result.get();
    }

    /**
     * Calls the Image overload with rotation 0 and an explicit size. It does not check that the
     * image was closed; the calling test does that.
     */
    private FaceQuality detect(Image image, int width, int height) {
        AtomicReference<FaceQuality> result = new AtomicReference<>();
        detector.detectFace(image, 0, width, height, q -> { result.set(q); return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /** A frame (its own Image, upright) whose luma plane is drawn with java.awt; chroma is neutral. */
    private static final class TestImage extends Image implements ImageProxy {
        private final int format;
        private final Plane[] planes;
        /**
         * Set by close(), so a test can check that the detector released the frame.
         */
        boolean closed;

        TestImage(int format, Rectangle... faces) {
            this.format = format;
            // TYPE_BYTE_GRAY holds one byte per pixel, W bytes to a row, which is exactly a luma
            // plane with a row stride of W.
            BufferedImage luma = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = luma.createGraphics();
            g.setColor(Color.WHITE);
            for (Rectangle f : faces) g.fillOval(f.x, f.y, f.width, f.height);
            g.dispose();
            // Each chroma plane is a quarter of the size, 160x120 = 19200 bytes, as in 4:2:0. It
            // is filled with 128, the neutral value, so the frame carries no colour.
            byte[] chroma = new byte[W * H / 4];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {
                plane(((DataBufferByte) luma.getRaster().getDataBuffer()).getData(), W),
                plane(chroma, W / 2), plane(chroma.clone(), W / 2)};
        }

        /**
         * A pixel stride of 1 means each plane is packed, with no interleaving. getBuffer wraps
         * the array afresh on each call, so every reader starts at position 0.
         */
        private static Plane plane(byte[] bytes, int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return W; }
        @Override public int getHeight() { return H; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * The lambda answers the info's single abstract method with 0, matching the upright frame.
         */
        @Override public ImageInfo getImageInfo() { return () -> 0; }
        /**
         * Returns the frame itself, so the detector reads planes from the same object that it
         * later closes.
         */
        @Override public Image getImage() { return this; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { closed = true; }
    }
}
