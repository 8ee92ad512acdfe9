// Part of the CameraX stand-in: what the stand-in camera sees, for front and back camera alike.
//
// System property camera.standin.frames: a folder of image files (any format javax.imageio
// reads, picked by file suffix). Frame n shows file n modulo their count, in name order, looping,
// each stretched to the analysis resolution. The property and the folder are read anew for every
// frame, so a test may change either while the camera runs. With no folder named, or none
// readable, the scene is plain grey.
package androidx.camera.core;

import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

final class FrameSource {
    static final String FRAMES_PROPERTY = "camera.standin.frames";
    private static final String TAG = "CameraStandIn";

    private File cachedFile;
    private long cachedStamp;
    private int cachedWidth;
    private int cachedHeight;
    private byte[] cachedFrame;
    private String warned;

    /** The I420 bytes (Y, then U, then V) of frame {@code index}; a new array each time. */
    byte[] frame(long index, int width, int height) {
        File file = pickFile(index);
        if (file == null) return grey(width, height);
        long stamp = file.lastModified() ^ (file.length() << 20);
        if (!file.equals(cachedFile) || stamp != cachedStamp
                || width != cachedWidth || height != cachedHeight) {
            BufferedImage picture = null;
            try {
                picture = ImageIO.read(file);
            } catch (IOException e) {
                // reported below
            }
            if (picture == null) {
                warnOnce("cannot read image " + file);
                return grey(width, height);
            }
            cachedFile = file;
            cachedStamp = stamp;
            cachedWidth = width;
            cachedHeight = height;
            cachedFrame = toI420(picture, width, height);
        }
        return cachedFrame.clone();
    }

    private File pickFile(long index) {
        String folder = System.getProperty(FRAMES_PROPERTY);
        if (folder == null || folder.isEmpty()) return null;
        Set<String> suffixes = new HashSet<>();
        for (String suffix : ImageIO.getReaderFileSuffixes()) {
            suffixes.add(suffix.toLowerCase(Locale.ROOT));
        }
        File[] files = new File(folder).listFiles(f -> {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            return f.isFile() && !name.startsWith(".") && dot > 0
                    && suffixes.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        });
        if (files == null || files.length == 0) {
            warnOnce("no image files in " + FRAMES_PROPERTY + "=" + folder);
            return null;
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files[(int) (index % files.length)];
    }

    private void warnOnce(String message) {
        if (!message.equals(warned)) {
            warned = message;
            Log.w(TAG, message + "; showing a grey scene");
        }
    }

    private static byte[] grey(int width, int height) {
        byte[] frame = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /** Nearest-pixel stretch to width x height, then full-range (JFIF) BT.601 YUV 4:2:0. */
    private static byte[] toI420(BufferedImage picture, int width, int height) {
        int[] rgb = new int[width * height];
        int sourceWidth = picture.getWidth();
        int sourceHeight = picture.getHeight();
        int[] sourceRow = new int[sourceWidth];
        for (int y = 0; y < height; y++) {
            picture.getRGB(0, y * sourceHeight / height, sourceWidth, 1, sourceRow, 0, sourceWidth);
            for (int x = 0; x < width; x++) {
                rgb[y * width + x] = sourceRow[x * sourceWidth / width];
            }
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] frame = new byte[width * height + 2 * chromaWidth * chromaHeight];
        for (int i = 0; i < width * height; i++) {
            int p = rgb[i];
            frame[i] = (byte) clamp(0.299 * red(p) + 0.587 * green(p) + 0.114 * blue(p));
        }
        int uStart = width * height;
        int vStart = uStart + chromaWidth * chromaHeight;
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                double r = 0, g = 0, b = 0;
                int n = 0;
                for (int y = 2 * cy; y < Math.min(height, 2 * cy + 2); y++) {
                    for (int x = 2 * cx; x < Math.min(width, 2 * cx + 2); x++) {
                        int p = rgb[y * width + x];
                        r += red(p);
                        g += green(p);
                        b += blue(p);
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                frame[uStart + cy * chromaWidth + cx] = (byte) clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                frame[vStart + cy * chromaWidth + cx] = (byte) clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
            }
        }
        return frame;
    }

    private static int red(int p) {
        return (p >> 16) & 0xff;
    }

    private static int green(int p) {
        return (p >> 8) & 0xff;
    }

    private static int blue(int p) {
        return p & 0xff;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
