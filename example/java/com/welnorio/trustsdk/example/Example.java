/*
 * Drives the SDK's React Native package end to end under Robolectric, the way a JS app would. It
 * builds an activity, loads TrustPackage into ReactHostStandIn, polls getWebSocketStatus until the
 * events server reports running, connects a WebSocket client, then calls init and process and
 * prints what settles. Promises settle only while the main looper runs, so settle alternates
 * idle() with a short await. The client connects before init so that messages sent during init and
 * process reach it.
 */
package com.welnorio.trustsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.ReactHostStandIn.JsPromise;
import com.welnorio.trustsdk.reactnative.TrustPackage;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The React Native host's part and no more: an AppCompat activity, the package loaded into the
 * host stand-in, init then process called as JS would; prints what the promises give and what a
 * WebSocket client on 127.0.0.1:8082 receives. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
    // The theme is set before setup() because an AppCompatActivity needs an AppCompat theme when
    // it builds its views.
    controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
    controller.setup();

    ReactHostStandIn host = new ReactHostStandIn(controller.get(), new TrustPackage());
    host.resume();
    System.out.println("modules " + host.getNativeModules().keySet() + ", views " + host.getViewManagers().keySet());
    // The server starts on its own thread; wait (3 s at most) until it runs.
    JsPromise status = host.call("CETrustModule", "getWebSocketStatus");
    // Sixty tries 50 ms apart make the 3 s. The loop ends early once the status text holds
    // server_running; otherwise the last status is printed as it is.
    for (int i = 0; i < 60 && !status.toString().contains("server_running"); i++) {
      Thread.sleep(50);
      status = host.call("CETrustModule", "getWebSocketStatus");
    }
    System.out.println("getWebSocketStatus " + status);

    WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:8082")) {
      @Override public void onOpen(ServerHandshake handshake) { }
      @Override public void onMessage(String message) { System.out.println("websocket " + message); }
      @Override public void onClose(int code, String reason, boolean remote) { }
      @Override public void onError(Exception e) { System.out.println("websocket error " + e); }
    };
    // connectBlocking waits up to 3 s and prints false, rather than throwing, when nothing
    // answers; the run goes on either way.
    System.out.println("websocket connected " + client.connectBlocking(3, TimeUnit.SECONDS));

    // Arguments are passed as JS would pass them, a number as a double and a flag as a boolean.
    // settle returns the same promise, printed through its toString.
    System.out.println("init(3.0) " + settle(host.call("CETrustModule", "init", 3.0)));
    System.out.println("process(0.5, false) " + settle(host.call("CETrustModule", "process", 0.5, false)));
    // Ten rounds of idle plus a 50 ms sleep give the half second, so main-thread tasks still
    // queued can run and their messages can arrive.
    for (int i = 0; i < 10; i++) { // half a second more for late events
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    // closeBlocking waits until the close handshake ends before the host is torn down.
    client.closeBlocking();
    host.invalidate();
  }

  /** Runs the main looper's tasks until the promise settles, a few seconds at most. */
  private static JsPromise settle(JsPromise promise) throws InterruptedException {
    // At most 100 rounds of idle plus a 50 ms await, about 5 s. A promise still pending is
    // returned as it is, so the caller prints it unsettled.
    for (int i = 0; i < 100 && !promise.isSettled(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      promise.await(50);
    }
    return promise;
  }
}
