/*
 * Checks the camera hook two ways: through the React Native module, where face enrollment must
 * start frames flowing to the engine and stopping recording must end them, and directly with a
 * native callback that collects the JPEGs. setUp waits for the events server, calls init, connects
 * a WebSocket client and starts face callbacks. Tests then count onFaceDetectionQuality messages
 * arriving on that socket. tearDown stops recording and callbacks and clears recordings before the
 * host is invalidated, then closes the client and clears the frames folder property.
 */
package com.welnorio.trustsdk;

import static com.welnorio.trustsdk.MainLooper.await;
import static com.welnorio.trustsdk.MainLooper.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.appcompat.app.AppCompatActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.imageio.ImageIO;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.ReactHostStandIn.JsPromise;
import com.welnorio.trustsdk.reactnative.TrustPackage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The camera hook: the engine starts and stops its capture, and it hands the engine frames. */
@RunWith(RobolectricTestRunner.class)
public class CameraAndroidJavaImplTest {
    /**
     * The event name as it appears inside each JSON message, so a plain contains picks the face
     * quality events out of all socket traffic.
     */
    private static final String FACE_EVENT = "\"name\":\"onFaceDetectionQuality\"";
    /**
     * Module calls take the training type as its ordinal number, not its name.
     */
    private static final int FACE = TrainingType.FACE.ordinal();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copy-on-write because the WebSocket client adds messages on its own thread while the test
     * scans the list.
     */
    private final List<String> socket = new CopyOnWriteArrayList<>();
    private ReactHostStandIn host;
    private WebSocketClient client;

    @Before
    public void setUp() throws Exception {
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
        activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // The host wraps the activity once setup() has run. The steps that follow keep an order:
        // the server is running, init has resolved, the client is connected, and only then do face
        // callbacks start, so the client is already listening for the first face event.
        host = new ReactHostStandIn(activity.setup().get(), new TrustPackage());
        EventsServer.awaitRunning(host);
        assertTrue(call("init", 3.0).isResolved());
        client = EventsServer.connect(socket);
        assertTrue(call("startFaceDetectionCallbacks").isResolved());
    }

    @After
    public void tearDown() throws Exception {
        // These cleanup calls run even when a test has already stopped, and their results are not
        // checked, so a stop that finds nothing to stop does not fail the teardown.
        call("trainingStopRecording", FACE);
        call("stopFaceDetectionCallbacks");
        call("trainingClearRecordings", FACE);
        host.invalidate(); // the server closes the client
        if (client != null) client.closeBlocking();
        // Clears the folder setting so a later test does not read this test's frames.
        System.clearProperty("camera.standin.frames");
    }

    @Test
    public void faceEnrollmentCapturesCameraFramesForTheEngineUntilRecordingStops() throws Exception {
        // Checks first that nothing flows before enrollment, so any frames seen later are caused
        // by trainingEnroll.
        assertNoMoreFrames();
        assertTrue(call("trainingEnroll", FACE).isResolved());
        await(() -> frames() > 0);
        String last = null;
        // Keeps the most recent face event received so far.
        for (String m : socket) if (m.contains(FACE_EVENT)) last = m;
        JSONObject quality = new JSONObject(last).getJSONObject("value");
        // The event carries the size of the captured frame, 1280 by 720 here.
        assertEquals(1280, quality.getInt("frameWidth"));
        assertEquals(720, quality.getInt("frameHeight"));
        assertEquals("no_face", quality.getString("reason")); // the hook does not detect faces

        assertTrue(call("trainingStopRecording", FACE).isResolved());
        assertNoMoreFrames();
    }

    @Test
    public void aStopBeforeTheCameraIsBoundHoldsAndFramesKeepTheirColours() throws Exception {
        BufferedImage red = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) red.setRGB(x, y, 0xff0000);
        File folder = tmp.newFolder();
        ImageIO.write(red, "png", new File(folder, "red.png"));
        System.setProperty("camera.standin.frames", folder.getPath());
        List<byte[]> jpegs = new CopyOnWriteArrayList<>();
        // Built directly, with a native callback that only collects the JPEGs, so frames are seen
        // without the engine in between.
        CameraAndroidJavaImpl camera = new CameraAndroidJavaImpl(
                (AppCompatActivity) host.getReactApplicationContext().getCurrentActivity(), RuntimeEnvironment.getApplication(),
                new CameraAndroidNative() {
                    @Override public void setJavaInterface(CameraAndroidJava java) {}
                    @Override public void onFrameAvailableWithQuality(byte[] jpeg, int w, int h, boolean face, boolean good,
                            int x, int y, int bw, int bh) { jpegs.add(jpeg); }
                    @Override public void onDocumentFrameAvailable(byte[] nv21, int w, int h, int rotation) {}
                });
        // Starting and then stopping at once, before the camera provider is ready, must leave
        // nothing running. After 500 ms of idling, no JPEG may have arrived.
        assertTrue(camera.startCapture());
        camera.stopCapture(); // before the camera provider is there
        idleFor(500);
        assertTrue(jpegs.isEmpty());

        // A second start after that early stop must still deliver frames.
        assertTrue(camera.startCapture());
        await(() -> !jpegs.isEmpty());
        camera.stopCapture();
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(jpegs.get(0)));
        // Samples every seventh column along the middle row, which for a 64-wide frame is x = 0, 7
        // and so on up to 63, ten samples in all. Each sample must stay red: red above 200, green
        // and blue below 60.
        for (int x = 0; x < frame.getWidth(); x += 7) { // the device's interleaved chroma, read right
            Color c = new Color(frame.getRGB(x, frame.getHeight() / 2));
            assertTrue(x + " " + c, c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60);
        }
    }

    /**
     * Rescans the whole message list on each call and counts the face quality events received so
     * far.
     */
    private int frames() {
        return (int) socket.stream().filter(m -> m.contains(FACE_EVENT)).count();
    }

    /** Lets frames in flight land, then checks that none comes for half a second. */
    private void assertNoMoreFrames() throws Exception {
        idleFor(300);
        int count = frames();
        idleFor(500);
        assertEquals(count, frames());
    }

    /**
     * Every module call waits until its promise settles, whether resolved or rejected. Callers
     * check isResolved themselves where it matters; tearDown does not.
     */
    private JsPromise call(String method, Object... args) throws Exception {
        JsPromise promise = host.call("CETrustModule", method, args);
        await(promise::isSettled);
        return promise;
    }
}
