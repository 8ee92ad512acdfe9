package com.welnorio.trustsdk;

import static com.welnorio.trustsdk.MainLooper.await;
import static com.welnorio.trustsdk.MainLooper.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.ReactHostStandIn.JsPromise;
import com.welnorio.trustsdk.reactnative.TrustPackage;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The camera hook of J20: the engine starts and stops its capture, and it hands the engine frames. */
@RunWith(RobolectricTestRunner.class)
public class CameraAndroidJavaImplTest {
    private static final String FACE_EVENT = "\"name\":\"onFaceDetectionQuality\"";
    private static final int FACE = TrainingType.FACE.ordinal();

    private final List<String> socket = new CopyOnWriteArrayList<>();
    private ReactHostStandIn host;
    private WebSocketClient client;

    @Before
    public void setUp() throws Exception {
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
        activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        host = new ReactHostStandIn(activity.setup().get(), new TrustPackage());
        String status = "";
        for (int i = 0; i < 100 && !status.contains("server_running"); i++) { // the server starts on its own thread
            Thread.sleep(i == 0 ? 0 : 50);
            status = host.call("CETrustModule", "getWebSocketStatus").toString();
        }
        assertTrue("8082 busy (another run?): " + status, status.contains("server_running"));
        assertTrue(call("init", 3.0).isResolved());
        client = new WebSocketClient(new URI("ws://127.0.0.1:8082")) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { socket.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception e) {}
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        assertTrue(call("startFaceDetectionCallbacks").isResolved());
    }

    @After
    public void tearDown() throws Exception {
        call("trainingStopRecording", FACE);
        call("stopFaceDetectionCallbacks");
        call("trainingClearRecordings", FACE);
        host.invalidate(); // the server closes the client
        if (client != null) client.closeBlocking();
    }

    @Test
    public void faceEnrollmentCapturesCameraFramesForTheEngineUntilRecordingStops() throws Exception {
        assertNoMoreFrames();
        assertTrue(call("trainingEnroll", FACE).isResolved());
        await(() -> frames() > 0);
        String last = null;
        for (String m : socket) if (m.contains(FACE_EVENT)) last = m;
        JSONObject quality = new JSONObject(last).getJSONObject("value");
        assertEquals(1280, quality.getInt("frameWidth"));
        assertEquals(720, quality.getInt("frameHeight"));
        assertEquals("no_face", quality.getString("reason")); // the hook does not detect faces

        assertTrue(call("trainingStopRecording", FACE).isResolved());
        assertNoMoreFrames();
    }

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

    private JsPromise call(String method, Object... args) throws Exception {
        JsPromise promise = host.call("CETrustModule", method, args);
        await(promise::isSettled);
        return promise;
    }
}
