// Stands in for Android's native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric
// lacks (there it returns false and writes nothing). Registered for the tests and the example in
// src/test/resources/robolectric.properties (shadows=). Encodes NV21 with javax.imageio, taking
// the bytes as full-range (JFIF) YCbCr like Android's encoder; other formats give false.
package standin.robolectric;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (quality < 0 || quality > 100) throw new IllegalArgumentException("quality must be 0..100");
        if (stream == null) throw new IllegalArgumentException("stream cannot be null");
        // Android's encoder also takes YUY2, which gives false here.
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21) return false;
        int width = realYuvImage.getWidth();
        int height = realYuvImage.getHeight();
        Rect crop = new Rect(rectangle);
        // As Android does: the crop starts on even coordinates and must lie inside the image.
        crop.left &= ~1;
        crop.top &= ~1;
        if (crop.left < 0 || crop.top < 0 || crop.right > width || crop.bottom > height
                || crop.width() <= 0 || crop.height() <= 0) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        byte[] data = realYuvImage.getYuvData();
        int[] strides = realYuvImage.getStrides();
        int chromaStart = strides[0] * height;
        BufferedImage picture = new BufferedImage(crop.width(), crop.height(), BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) picture.getRaster().getDataBuffer()).getData();
        for (int y = crop.top; y < crop.bottom; y++) {
            for (int x = crop.left; x < crop.right; x++) {
                int yy = data[y * strides[0] + x] & 0xff;
                // NV21 keeps one V,U byte pair for each 2x2 block after the luma plane; for
                // example, pixel (5,3) reads chroma row 1 at column 4, so V is at chromaStart +
                // strides[1] + 4 and U is the byte after it.
                int vu = chromaStart + (y / 2) * strides[1] + (x & ~1);
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                // The samples pass through RGB and back to YCbCr in the JPEG writer, so stored
                // values can move by a step or two; Android's encoder writes the YUV samples
                // without this round trip.
                int r = clamp(yy + 1.402 * v);
                int g = clamp(yy - 0.344136 * u - 0.714136 * v);
                int b = clamp(yy + 1.772 * u);
                pixels[(y - crop.top) * crop.width() + x - crop.left] = (r << 16) | (g << 8) | b;
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double v) {
        return v <= 0 ? 0 : v >= 255 ? 255 : (int) (v + 0.5);
    }
}
