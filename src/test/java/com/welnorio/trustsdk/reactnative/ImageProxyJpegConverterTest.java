/*
 * Tests the YUV_420_888 to NV21 conversion in ImageProxyJpegConverter.toNv21Frame on hand-built
 * frames. Frame is both an Image and an ImageProxy backed by byte arrays, so planes with chosen
 * row strides can be fed in directly. The second argument to toNv21Frame is a size limit. A limit
 * of 0 leaves the 4x2 frame its own size, and a limit of 5 scales a 10x6 frame down.
 */
package com.welnorio.trustsdk.reactnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProxyJpegConverterTest {

    @Test
    public void nv21IsTheLumaRowsThenVuPairs() {
        // 4x2 luma with rows padded to 6 bytes; one chroma sample pair per 2x2 block
        Frame frame = new Frame(4, 2, new byte[] {0, 1, 2, 3, 9, 9, 4, 5, 6, 7, 9, 9}, 6,
                new byte[] {10, 11}, new byte[] {20, 21});
        ImageProxyJpegConverter.Nv21Frame nv21 = ImageProxyJpegConverter.toNv21Frame(frame, 0);
        assertEquals(4, nv21.width);
        assertEquals(2, nv21.height);
        // The padding bytes 9, 9 at the end of each luma row are dropped. Chroma then follows as
        // V,U pairs: 20,10 and then 21,11.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11}, nv21.bytes);
    }

    @Test
    public void aLargerFrameIsScaledToMaxDimensionWithEvenSides() {
        // 10x6 with luma 10 * row + column; limit 5 gives 5x3, made even: 4x2
        byte[] luma = new byte[60];
        // Each luma byte encodes its position, so row r, column c holds 10r + c. The kept samples
        // therefore show which pixels were picked.
        for (int i = 0; i < 60; i++) luma[i] = (byte) (10 * (i / 10) + i % 10);
        byte[] u = new byte[15];
        byte[] v = new byte[15];
        Arrays.fill(u, (byte) 10);
        Arrays.fill(v, (byte) 20);
        ImageProxyJpegConverter.Nv21Frame nv21 =
                ImageProxyJpegConverter.toNv21Frame(new Frame(10, 6, luma, 10, u, v), 5);
        assertEquals(4, nv21.width);
        assertEquals(2, nv21.height);
        // The kept luma is 0, 2, 5, 7 and 30, 32, 35, 37, which are columns 0, 2, 5, 7 of rows 0
        // and 3. Ten columns are sampled at steps of 2.5 and six rows at steps of 3. The 4x2
        // output has two chroma pairs, each 20,10.
        assertArrayEquals(new byte[] {0, 2, 5, 7, 30, 32, 35, 37, 20, 10, 20, 10}, nv21.bytes);
    }

    /** A YUV_420_888 frame (its own Image) with the given planes; chroma pixel stride 1. */
    private static final class Frame extends Image implements ImageProxy {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Frame(int width, int height, byte[] y, int yRowStride, byte[] u, byte[] v) {
            this.width = width;
            this.height = height;
            // Chroma rows are width / 2 bytes with pixel stride 1, so U and V are separate
            // half-width planes. The luma stride may exceed the width to model row padding.
            planes = new Plane[] {plane(y, yRowStride), plane(u, width / 2), plane(v, width / 2)};
        }

        private static Plane plane(byte[] bytes, int rowStride) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public ImageInfo getImageInfo() { return () -> 0; }
        /**
         * Returns the frame itself, since Frame also extends Image.
         */
        @Override public Image getImage() { return this; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Nothing is held that needs releasing; the planes wrap plain arrays.
         */
        @Override public void close() {}
    }
}
