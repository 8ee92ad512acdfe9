// Part of the CameraX stand-in: the android.media.Image of one stand-in frame, YUV_420_888 from
// I420 bytes. Planes: Y with row stride = width and pixel stride 1; U and V at half size, each
// with row stride = (width + 1) / 2 and pixel stride 1. Each plane gives the same buffer on every
// call; reading planes after close throws, as on a device.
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
        this.planes = new Plane[] {
                new FramePlane(ByteBuffer.wrap(i420, 0, lumaSize).slice(), width),
                new FramePlane(ByteBuffer.wrap(i420, lumaSize, chromaSize).slice(), chromaWidth),
                new FramePlane(ByteBuffer.wrap(i420, lumaSize + chromaSize, chromaSize).slice(), chromaWidth),
        };
        mIsImageValid = true;
    }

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

        FramePlane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
