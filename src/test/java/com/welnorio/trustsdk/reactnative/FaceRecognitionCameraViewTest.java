/*
 * Drives the native face camera view through the React host as JS does. Props start and stop the
 * camera, and the test picks what the camera sees by writing a PNG into a folder named by a system
 * property. onFaceQuality view events and raw WebSocket messages are collected into lists that the
 * waits search. setUp builds the host and view, startEngine and startCallbacks open the engine
 * side, and tearDown undoes them in reverse. Every wait pumps the main looper, where the camera
 * and the engine post their results.
 */
package com.welnorio.trustsdk.reactnative;

import static com.welnorio.trustsdk.MainLooper.await;
import static com.welnorio.trustsdk.MainLooper.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Matrix;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.ReactHostStandIn.JsPromise;
import com.welnorio.trustsdk.EventsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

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

/** The camera view through its manager, and face detection callbacks. */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionCameraViewTest {
    /**
     * System property naming the frame folder. It is cleared in tearDown so it cannot carry over
     * into another test.
     */
    private static final String FRAMES = "camera.standin.frames";
    /**
     * Marks a face quality event in a raw WebSocket message. It is matched as text, not parsed.
     */
    private static final String FACE_EVENT = "\"name\":\"onFaceDetectionQuality\"";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ReactHostStandIn host;
    private View view;
    private WebSocketClient client;
    private boolean callbacksStarted;
    /**
     * Both lists are written from callbacks while the test thread iterates them. Copy-on-write
     * lets the two happen without locking and without concurrent-modification errors.
     */
    private final List<String> faceQuality = new CopyOnWriteArrayList<>();
    private final List<String> socket = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Every test here starts the camera, so camera permission is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = new ReactHostStandIn(setUpActivity(), new TrustPackage());
        // Only this view's onFaceQuality events are kept. The field view is read when an event
        // arrives, so it can be assigned after the listener is registered.
        host.onViewEvent((tag, name, data) -> {
            if (tag == view.getId() && name.equals("onFaceQuality")) faceQuality.add(data.toString());
        });
        view = host.createView("FaceRecognitionCameraViewNative");
    }

    private static AppCompatActivity setUpActivity() {
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompatActivity refuses to create its window
        // without an AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The view is dropped first so the camera stops. Callbacks are then stopped and the level
        // restored on the shared engine, and the host is invalidated, which makes the server end
        // the client's connection.
        if (view.isAttachedToWindow()) host.dropView(view);
        if (callbacksStarted) settle(host.call("CETrustModule", "stopFaceDetectionCallbacks"));
        // Only tests that ran startEngine changed the level, so a non-null client doubles as the
        // flag for it.
        if (client != null) settle(host.call("CETrustModule", "setLogLevel", 3.0)); // the engine's default
        host.invalidate(); // the server closes the client
        if (client != null) client.closeBlocking();
        System.clearProperty(FRAMES);
    }

    @Test
    public void isActiveStartsAndStopsTheCameraWhoseFramesGiveFaceQualityVerdictsUntilDetached() throws Exception {
        // A centred ellipse half the frame wide and 0.6 of it tall reads as a good face. A
        // zero-size one leaves the frame black, which reads as no face.
        show(0.5, 0.5, 0.5, 0.6);
        host.setProp(view, "isActive", true);
        String good = awaitFaceQuality("\"reason\":\"Good quality\"");
        assertTrue(good.contains("\"isGoodQuality\":true"));
        // The verdict reports a 1280-wide frame although the picture written is only 320x180.
        assertTrue(good.contains("\"frameWidth\":1280"));
        show(0, 0, 0, 0);
        awaitFaceQuality("\"reason\":\"No face detected\"");

        host.setProp(view, "isActive", false);
        assertNoMore(faceQuality::size);
        // Toggling on and straight off must leave nothing running: the check below expects no new
        // verdicts.
        host.setProp(view, "isActive", true); // stopped before the camera provider is there
        host.setProp(view, "isActive", false);
        assertNoMore(faceQuality::size);
        host.setProp(view, "isActive", true);
        // The phrase is matched without quotes, so any event holding it counts.
        awaitFaceQuality("No face detected");
        // Detaching the view must stop the verdicts even though isActive is still true.
        host.dropView(view);
        assertNoMore(faceQuality::size);
    }

    @Test
    public void thePreviewIsTransformedAndMirroredForTheFrontCameraOnly() throws Exception {
        // The preview is the view's first child. Its transform matrix shows whether it is
        // mirrored.
        TextureView texture = (TextureView) ((ViewGroup) view).getChildAt(0);
        host.setProp(view, "isActive", true);
        // Before any cameraType is set, the preview shows up mirrored, as a negative x scale.
        await(() -> scaleX(texture) < 0);
        host.setProp(view, "cameraType", "back");
        // For the back camera the scale turns positive but is not 1, so a transform is still
        // applied, only without the flip.
        await(() -> scaleX(texture) > 0 && scaleX(texture) != 1f);
    }

    @Test
    public void onlyStableGoodFaceFramesAreSentToTheEngineAndOnlyWhenAsked() throws Exception {
        // Three gates are checked in turn. A good face with sending off sends nothing. Sending on
        // with no face sends nothing. Only a good face with sending on produces face events.
        startEngine(3.0);
        startCallbacks();
        show(0.5, 0.5, 0.5, 0.6);
        host.setProp(view, "isActive", true);
        awaitFaceQuality("Good quality");
        // The 800 ms leaves room for any frame that would wrongly be forwarded to show up as a
        // WebSocket face event.
        idleFor(800);
        assertEquals(0, faceEvents());

        show(0, 0, 0, 0);
        host.setProp(view, "sendFramesToNative", true);
        awaitFaceQuality("No face detected");
        idleFor(800);
        assertEquals(0, faceEvents());

        show(0.5, 0.5, 0.5, 0.6);
        // Good face and sending are now both on, so face events must start arriving; several
        // frames may pass first.
        await(() -> faceEvents() > 0);
        JSONObject quality = lastFaceEvent();
        assertTrue(quality.getBoolean("hasFace"));
        assertTrue(quality.getBoolean("isGoodQuality"));
        assertEquals(1280, quality.getInt("frameWidth"));
    }

    @Test
    public void documentModeSendsNv21FramesToTheEngine() throws Exception {
        startEngine(4.0); // DEBUG: the engine logs each document frame
        // Neither show nor callbacks are needed here. The engine's DEBUG log line over the
        // WebSocket is the evidence that frames arrived.
        host.setProp(view, "analysisMode", "document");
        host.setProp(view, "sendFramesToNative", true);
        host.setProp(view, "isActive", true);
        // 960x540 frames as NV21: 960 * 540 * 3 / 2 bytes
        await(() -> socket.stream().anyMatch(m -> m.contains("960x540, rotation 0, 777600 bytes")));
    }

    @Test
    public void faceDetectionCallbacksBringCameraFramesToTheWebSocketUntilStopped() throws Exception {
        startEngine(3.0);
        show(0.5, 0.5, 0.5, 0.6);
        host.setProp(view, "sendFramesToNative", true);
        host.setProp(view, "isActive", true);
        // Callbacks start after the camera here, the reverse of the previous test's order.
        startCallbacks();
        await(() -> faceEvents() > 0);
        assertTrue(lastFaceEvent().getBoolean("isGoodQuality"));

        assertTrue(settle(host.call("CETrustModule", "stopFaceDetectionCallbacks")).isResolved());
        // Cleared so that tearDown does not stop the callbacks a second time.
        callbacksStarted = false;
        assertNoMore(this::faceEvents);
    }

    // ---- helpers ----

    /** Shows the camera a white ellipse (centre and size as fractions of the frame) on black. */
    private void show(double cx, double cy, double w, double h) throws Exception {
        // Fractions are scaled by the 320x180 picture. For example, cx 0.5 and w 0.5 give x from
        // 80 to 240, and cy 0.5 and h 0.6 give y from 36 to 144. A zero size draws nothing.
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillOval((int) ((cx - w / 2) * 320), (int) ((cy - h / 2) * 180), (int) (w * 320), (int) (h * 180));
        g.dispose();
        // Each call uses a new folder, so a new frame is made current by repointing the property
        // rather than by overwriting the earlier file.
        File folder = tmp.newFolder();
        ImageIO.write(image, "png", new File(folder, "frame.png"));
        System.setProperty(FRAMES, folder.getPath());
    }

    /** init, then a WebSocket client on the events server. */
    private void startEngine(double logLevel) throws Exception {
        // Init waits until the events server is running so the client below has something to
        // connect to.
        EventsServer.awaitRunning(host);
        assertTrue(settle(host.call("CETrustModule", "init", logLevel)).isResolved());
        // Every message the server sends is added to socket, which the face event and log checks
        // search.
        client = EventsServer.connect(socket);
    }

    private void startCallbacks() throws Exception {
        assertTrue(settle(host.call("CETrustModule", "startFaceDetectionCallbacks")).isResolved());
        callbacksStarted = true;
    }

    private int faceEvents() {
        // Counts every face event received so far, not only those since a mark, so the checks
        // compare totals.
        return (int) socket.stream().filter(m -> m.contains(FACE_EVENT)).count();
    }

    private JSONObject lastFaceEvent() throws Exception {
        String last = null;
        // Walks the whole list to keep the last match. Its value object holds the quality fields.
        for (String m : socket) if (m.contains(FACE_EVENT)) last = m;
        return new JSONObject(last).getJSONObject("value");
    }

    /** The first onFaceQuality event from now on that contains {@code part}. */
    private String awaitFaceQuality(String part) throws Exception {
        // Events already received are skipped, so an earlier verdict with the same text cannot
        // satisfy the wait.
        int from = faceQuality.size();
        Supplier<Optional<String>> match = () -> faceQuality.stream().skip(from).filter(e -> e.contains(part)).findFirst();
        await(() -> match.get().isPresent());
        // The search runs once more after matching. The list only grows, so the first match after
        // from is the same.
        return match.get().get();
    }

    /** Lets events in flight land, then checks that no more come for half a second. */
    private static void assertNoMore(IntSupplier events) throws Exception {
        // The first 300 ms lets events already in flight land, so they are not counted as late
        // ones.
        idleFor(300);
        int count = events.getAsInt();
        idleFor(500);
        assertEquals(count, events.getAsInt());
    }

    private static float scaleX(TextureView texture) {
        float[] values = new float[9];
        texture.getTransform(null).getValues(values);
        // MSCALE_X is negative when the preview is flipped horizontally.
        return values[Matrix.MSCALE_X];
    }

    private static JsPromise settle(JsPromise promise) throws Exception {
        await(promise::isSettled);
        return promise;
    }
}
