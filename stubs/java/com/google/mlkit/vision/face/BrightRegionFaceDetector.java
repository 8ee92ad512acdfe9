// Part of the ML Kit stand-in (no ML Kit counterpart): the "model". The luma plane is averaged
// over a coarse grid of square cells (about 90 across the short side); every 4-connected region
// of cells clearly brighter than the frame's mean luma (by at least 16, and by at least half the
// way from the mean to the brightest cell) is a face. Its box, on cell edges, is turned into the
// upright image by the InputImage's rotation; faces narrower than minFaceSize times the upright
// width are dropped. Faces come in raster order of their first cell. Detection runs inside
// process(); the Task is already complete, so listeners added without an executor run on the
// main thread, as with ML Kit.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class BrightRegionFaceDetector implements FaceDetector {
    private static final int CELLS_ON_SHORT_SIDE = 90;
    private static final int MIN_CONTRAST = 16;

    private final float minFaceSize;
    private volatile boolean closed;

    BrightRegionFaceDetector(float minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    @Override
    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed"));
        try {
            return Tasks.forResult(detect(image.getMediaImage(), image.getRotationDegrees()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private List<Face> detect(Image image, int rotation) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane lumaPlane = image.getPlanes()[0];
        ByteBuffer luma = lumaPlane.getBuffer();
        int rowStride = lumaPlane.getRowStride();
        int pixelStride = lumaPlane.getPixelStride();

        // For example, 640x480 gives cell 480/90 = 5, with 128 columns and 96 rows; a width of 642
        // would add a 129th column 2 pixels wide, averaged over its fewer pixels.
        int cell = Math.max(1, Math.min(width, height) / CELLS_ON_SHORT_SIDE);
        int cols = (width + cell - 1) / cell;
        int rows = (height + cell - 1) / cell;
        int[] cellLuma = new int[cols * rows];
        long total = 0;
        int brightest = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                long sum = 0;
                int count = 0;
                for (int y = r * cell; y < Math.min(height, (r + 1) * cell); y++) {
                    for (int x = c * cell; x < Math.min(width, (c + 1) * cell); x++) {
                        sum += luma.get(y * rowStride + x * pixelStride) & 0xff;
                        count++;
                    }
                }
                int mean = (int) (sum / count);
                cellLuma[r * cols + c] = mean;
                total += mean;
                brightest = Math.max(brightest, mean);
            }
        }
        int frameMean = (int) (total / cellLuma.length);
        // For example, frame mean 100 and brightest 180 give 100 + max(16, 40) = 140; brightest
        // 110 gives 116, so no cell passes, since a cell must be strictly above the threshold.
        int threshold = frameMean + Math.max(MIN_CONTRAST, (brightest - frameMean) / 2);

        boolean uprightSwapped = rotation == 90 || rotation == 270;
        int uprightWidth = uprightSwapped ? height : width;
        List<Face> faces = new ArrayList<>();
        boolean[] seen = new boolean[cellLuma.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < cellLuma.length; start++) {
            if (seen[start] || cellLuma[start] <= threshold) continue;
            int minC = cols, minR = rows, maxC = -1, maxR = -1;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                int r = i / cols, c = i % cols;
                minC = Math.min(minC, c);
                maxC = Math.max(maxC, c);
                minR = Math.min(minR, r);
                maxR = Math.max(maxR, r);
                int[] neighbours = {
                        c > 0 ? i - 1 : -1, c < cols - 1 ? i + 1 : -1,
                        r > 0 ? i - cols : -1, r < rows - 1 ? i + cols : -1};
                for (int n : neighbours) {
                    if (n >= 0 && !seen[n] && cellLuma[n] > threshold) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            Rect box = upright(new Rect(minC * cell, minR * cell,
                    Math.min(width, (maxC + 1) * cell), Math.min(height, (maxR + 1) * cell)),
                    rotation, width, height);
            // For example, with 640x480 at rotation 90 the upright width is 480, and minFaceSize
            // 0.1 keeps boxes at least 48 wide.
            if (box.width() >= minFaceSize * uprightWidth) faces.add(new Face(box));
        }
        return faces;
    }

    /** The box turned clockwise by {@code rotation} degrees with the width x height image. */
    private static Rect upright(Rect b, int rotation, int width, int height) {
        switch (rotation) {
            case 90:
                // For example, height 480 and box (0,10)-(50,30) become (450,0)-(470,50).
                return new Rect(height - b.bottom, b.left, height - b.top, b.right);
            case 180:
                return new Rect(width - b.right, height - b.bottom, width - b.left, height - b.top);
            case 270:
                return new Rect(b.top, width - b.right, b.bottom, width - b.left);
            default:
                return b;
        }
    }
}
