/*
 * Checks CameraXPreviewTransform.apply for a 1280x720 buffer. A TransformationInfo is built
 * through reflection and applied to a TextureView laid out at a chosen size. Points are then
 * mapped through the view's resulting matrix. Every case goes through map and apply, and the tests
 * differ only in view size, display rotation and camera.
 */
package com.welnorio.trustsdk.reactnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.SurfaceRequest.TransformationInfo;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TextureView matrix for a 1280x720 camera buffer. */
@RunWith(RobolectricTestRunner.class)
public class CameraXPreviewTransformTest {

    @Test
    public void aViewNotLaidOutIsLeftAlone() throws Exception {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        apply(view, Surface.ROTATION_90, CameraSelector.DEFAULT_FRONT_CAMERA);
        assertTrue(view.getTransform(null).isIdentity());
    }

    @Test
    public void aRotatedBufferIsFittedWithItsSidesSwapped() throws Exception {
        // on a display turned 90 degrees the 1280x720 buffer shows as 720x1280: it fills such a view
        float[] corners = map(720, 1280, Surface.ROTATION_90, CameraSelector.DEFAULT_BACK_CAMERA, 0, 0, 720, 1280);
        // turned a quarter back against the display: top-left goes to bottom-left
        float[] expected = {0, 1280, 720, 0};
        assertArrayEquals(expected, corners, 0.5f);
    }

    @Test
    public void theFrontCameraIsMirrored() throws Exception {
        // Mirroring flips x about the view's 1000-pixel width. If the back camera sends (100, 50)
        // to (bx, by), the front camera must send it to (1000 - bx, by).
        float[] back = map(1000, 500, Surface.ROTATION_0, CameraSelector.DEFAULT_BACK_CAMERA, 100, 50);
        float[] front = map(1000, 500, Surface.ROTATION_0, CameraSelector.DEFAULT_FRONT_CAMERA, 100, 50);
        assertArrayEquals(new float[] {1000 - back[0], back[1]}, front, 0.01f);
    }

    /** Lays a view out at width x height, applies the transform, maps the points through it. */
    private static float[] map(int width, int height, int displayRotation, CameraSelector camera,
            float... points) throws Exception {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        // Layout gives the view its size. Without it the view stays 0x0, which is the case the
        // first test covers.
        view.layout(0, 0, width, height);
        apply(view, displayRotation, camera);
        Matrix matrix = view.getTransform(null);
        // mapPoints overwrites the array in place, so the varargs array comes back holding the
        // mapped x,y pairs.
        matrix.mapPoints(points);
        return points;
    }

    private static void apply(TextureView view, int displayRotation, CameraSelector camera) throws Exception {
        // The stand-in's info (no public constructor): sensor upright, display rotation, camera transform.
        Constructor<TransformationInfo> info =
                TransformationInfo.class.getDeclaredConstructor(int.class, int.class, boolean.class);
        // The constructor is not public, so access is forced before newInstance.
        info.setAccessible(true);
        // The buffer size is 1280x720 in every case. Only the display rotation and the camera
        // vary.
        CameraXPreviewTransform.apply(view, info.newInstance(0, displayRotation, true), new Size(1280, 720), camera);
    }
}
