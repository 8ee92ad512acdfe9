// Part of the CameraX stand-in: the android.media.Image of one stand-in frame, YUV_420_888 from
// I420 bytes. Planes: Y with row stride = width and pixel stride 1; U and V at half size,
// interleaved as most devices give them: one V,U,V,U... buffer, of which the V and the U plane
// are views from its first and its second byte, each with pixel stride 2 and row stride
// 2 * ((width + 1) / 2). Each plane gives the same buffer on every call; reading planes after
// close throws, as on a device.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

final class FrameImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;

    FrameImage(byte[] i420, int width, int height, long timestamp) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        int chromaWidth = (width + 1) / 2;
        int lumaSize = width * height;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        byte[] vu = new byte[2 * chromaSize];
        for (int i = 0; i < chromaSize; i++) {
            vu[2 * i] = i420[lumaSize + chromaSize + i];
            vu[2 * i + 1] = i420[lumaSize + i];
        }
        this.planes = new Plane[] {
                new FramePlane(ByteBuffer.wrap(i420, 0, lumaSize).slice(), width, 1),
                new FramePlane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), 2 * chromaWidth, 2),
                new FramePlane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), 2 * chromaWidth, 2),
        };
        mIsImageValid = true;
    }

    /**
     * An Image from an ImageReader throws on format, size and timestamp after close; here only
     * getPlanes checks, so these still answer after close.
     */
    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        if (!mIsImageValid) throw new IllegalStateException("Image is already closed");
        return planes;
    }

    @Override
    public void close() {
        mIsImageValid = false;
    }

    private static final class FramePlane extends Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
