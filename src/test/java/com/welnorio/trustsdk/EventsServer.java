/*
 * Test helpers that meet the events server the way JS does. awaitRunning polls the module's status
 * until it reports server_running or gives up with a failed assertion. connect then opens a
 * WebSocket client on port 8082 that appends each message to a caller's list. awaitRunning must
 * come first, or the connection has nothing to reach.
 */
package com.welnorio.trustsdk;

import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactHostStandIn;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** The events server as JS meets it: wait until it runs, then listen on it. */
public final class EventsServer {
    /**
     * No instances; only the static helpers are used.
     */
    private EventsServer() {}

    /** Waits until the module reports the server running; it starts on its own thread. */
    public static void awaitRunning(ReactHostStandIn host) throws Exception {
        String status = "";
        // Up to 100 polls. The first has no delay and the later ones wait 50 ms each, about 5 s in
        // all.
        for (int i = 0; i < 100 && !status.contains("server_running"); i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            status = host.call("CETrustModule", "getWebSocketStatus").toString();
        }
        // On timeout, the assertion message carries the last status text seen.
        assertTrue("8082 busy (another run?): " + status, status.contains("server_running"));
    }

    /** A connected client that adds every message it receives to messages. */
    public static WebSocketClient connect(List<String> messages) throws Exception {
        // The caller's list receives adds from the client's own thread, so it must tolerate
        // concurrent writes, as the CopyOnWriteArrayList the callers pass does.
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:8082")) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { messages.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            // Errors are dropped. A failed connection shows up as the assertion below instead.
            @Override public void onError(Exception e) {}
        };
        // Fails the test unless the connection opens within 5 s, so callers never get an
        // unconnected client.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        return client;
    }
}
