// Part of the CameraX stand-in: the ImageProxy of one stand-in frame. Rotation is always 0.
package androidx.camera.core;

import android.media.Image;

import java.util.concurrent.atomic.AtomicBoolean;

final class FrameProxy implements ImageProxy {
    private static final ImageInfo UPRIGHT = () -> 0;

    private final FrameImage image;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    FrameProxy(FrameImage image, Runnable onClose) {
        this.image = image;
        this.onClose = onClose;
    }

    @Override
    public int getFormat() {
        return image.getFormat();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public ImageInfo getImageInfo() {
        return UPRIGHT;
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            image.close();
            onClose.run();
        }
    }
}
