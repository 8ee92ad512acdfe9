package com.welnorio.trustsdk.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.bridge.ReadableMap;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The package as the React Native host loads it: modules, view managers, the WebSocket server, its service. */
@RunWith(RobolectricTestRunner.class)
public class TrustPackageTest {
  /**
   * Null until startHost runs; the service test never starts a host, which is why tearDown checks
   * for null.
   */
  private ReactHostStandIn host;

  private void startHost() {
    ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
    // AppCompatActivity needs an AppCompat theme before setup creates it, or creation fails.
    activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
    activity.setup();
    host = new ReactHostStandIn(activity.get(), new TrustPackage());
    host.resume();
  }

  @After
  public void tearDown() {
    if (host != null) {
      host.invalidate();
    }
    // The server outlives the host, so it is shut down here even when no host was started, or it
    // would keep the port bound for the next test.
    WebSocketServerManager server = WebSocketServerManager.getExistingInstance();
    if (server != null) {
      server.shutdown();
    }
    // Retained messages are static and would otherwise be replayed to clients in later tests.
    WebSocketServerManager.clearRetainedMessages();
  }

  @Test
  public void theHostLoadsTwoModulesAndTwoViewManagersAndTheServerRuns() throws Exception {
    startHost();
    assertEquals(new HashSet<>(Arrays.asList("UIManager", "CETrustModule", "CELogBridge")),
        host.getNativeModules().keySet()); // UIManager is the host's own
    assertEquals(new HashSet<>(Arrays.asList("TouchEventViewNative", "FaceRecognitionCameraViewNative")),
        host.getViewManagers().keySet());
    // The server starts on its own thread, so the status is polled before the module is asked for
    // it.
    awaitRunning();
    Map<String, Object> status = ((ReadableMap) host.call("CETrustModule", "getWebSocketStatus").value()).toHashMap();
    assertEquals("server_running", status.get("status"));
    // React Native maps hold numbers as doubles, so port 8082 compares as 8082.0.
    assertEquals(8082.0, status.get("port"));
  }

  @Test
  public void aPortInUseIsReportedAndRetryWebSocketStartsTheServerOnceItIsFree() throws Exception {
    startHost();
    // Device events may be added from another thread while await reads the list.
    List<String> events = new CopyOnWriteArrayList<>();
    host.onDeviceEvent((name, data) -> {
      Map<String, Object> status = ((ReadableMap) data).toHashMap();
      events.add(name + " " + status.get("status") + " " + status.get("errorCode"));
    });
    awaitRunning();
    // The running server is stopped so that the blocker can bind its port.
    WebSocketServerManager.getExistingInstance().shutdown();
    // Binding PORT on loopback makes the retry's bind fail; the block's end frees the port again.
    try (ServerSocket blocker = new ServerSocket(WebSocketServerManager.PORT, 1, InetAddress.getLoopbackAddress())) {
      host.call("CETrustModule", "retryWebSocket");
      await(events, "onWebSocketStatusChanged error websocket_port_in_use");
      Map<String, Object> status = ((ReadableMap) host.call("CETrustModule", "getWebSocketStatus").value()).toHashMap();
      assertEquals("websocket_port_in_use", status.get("errorCode"));
      assertTrue(status.get("message") instanceof String);
    }
    // Clearing drops the running event from startup, so the event awaited next can only come from
    // the second retry.
    events.clear();
    // With the blocker closed the port is free, and the retry's promise resolves.
    assertTrue(host.call("CETrustModule", "retryWebSocket").isResolved());
    await(events, "onWebSocketStatusChanged server_running null");
  }

  private static void awaitRunning() throws InterruptedException {
    // Up to 100 polls at 50 ms, about five seconds; the error code is the assertion message, so a
    // failed start shows its cause.
    for (int i = 0; i < 100 && !"server_running".equals(WebSocketServerManager.getStatus().getStatus()); i++) {
      Thread.sleep(50);
    }
    WebSocketServerStatus status = WebSocketServerManager.getStatus();
    assertEquals(String.valueOf(status.getErrorCode()), "server_running", status.getStatus());
  }

  /** Waits five seconds at most for the device event. */
  private static void await(List<String> events, String event) throws InterruptedException {
    for (int i = 0; i < 100 && !events.contains(event); i++) {
      // Robolectric's paused main looper runs posted work only when idled, so events queued for
      // the main thread arrive only through this call.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(event + " in " + events, events.contains(event));
  }

  @Test
  public void touchesGiveFingerDownMoveAndUpViewEvents() {
    startHost();
    List<String> received = new ArrayList<>();
    host.onViewEvent((tag, name, data) -> {
      Map<String, Object> event = data.toHashMap();
      // The timestamp differs on every run, so only its form is kept: UTC ISO 8601 with
      // milliseconds.
      received.add(tag + " " + name + " " + event.get("eventName") + " " + event.get("x") + "," + event.get("y") + " "
          + ((String) event.get("timestamp")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    });
    View view = host.createView("TouchEventViewNative");
    long now = SystemClock.uptimeMillis();
    // Each row is action, x, y; all three events share the same down and event time.
    int[][] touches = {{MotionEvent.ACTION_DOWN, 10, 20}, {MotionEvent.ACTION_MOVE, 15, 25}, {MotionEvent.ACTION_UP, 15, 30}};
    for (int[] touch : touches) {
      MotionEvent event = MotionEvent.obtain(now, now, touch[0], touch[1], touch[2], 0);
      view.dispatchTouchEvent(event);
      event.recycle();
    }
    // The event tag is expected to equal the view's id.
    int tag = view.getId();
    assertEquals(Arrays.asList(
        tag + " onFingerDown onFingerDown 10.0,20.0 true",
        tag + " onFingerMove onFingerMove 15.0,25.0 true",
        tag + " onFingerUp onFingerUp 15.0,30.0 true"), received);
  }

  @Test
  public void theServiceRunsTheServerInTheForegroundWithItsNotification() throws Exception {
    // The service starts the server itself, so one left over from an earlier test is shut down
    // first, so that the service's own start is what gets checked.
    WebSocketServerManager leftOver = WebSocketServerManager.getExistingInstance();
    if (leftOver != null) {
      leftOver.shutdown();
    }
    WebSocketService service = Robolectric.buildService(WebSocketService.class).create().get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("TrustSDK WebSocket Service", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    assertNotNull(notification.getSmallIcon()); // else Android rejects a foreground notification
    // Since Android 8 a notification needs an existing channel, so the service must have created
    // the one it names.
    assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    awaitRunning();
  }
}
