/*
 * Drives the WebSocket server singleton directly: which messages it retains for clients that
 * connect later, how it accepts or refuses connections by Origin header, how it reports a port in
 * use, what it reports on shutdown and restart, and how restart and shutdown share locks. A static
 * status listener records each report as status, or status:errorCode, into a thread-safe list,
 * because the server reports from its own threads; awaitStatus polls the last entry. tearDown
 * shuts the server down, removes the listener and clears retained messages, since all three are
 * static and would carry into the next test.
 */
package com.welnorio.trustsdk.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServerManagerTest {
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final WebSocketServerManager.StatusListener listener = status -> statuses.add(
            status.getStatus() + (status.getErrorCode() == null ? "" : ":" + status.getErrorCode()));

    @After
    public void tearDown() {
        WebSocketServerManager server = WebSocketServerManager.getExistingInstance();
        if (server != null) {
            server.shutdown();
        }
        WebSocketServerManager.clearStatusListener(listener);
        WebSocketServerManager.clearRetainedMessages();
    }

    /** Waits, bounded, until the last reported status is the expected one. */
    private void awaitStatus(String expected) throws InterruptedException {
        // Five-second bound; the final assertion reads the list again, so a timeout fails showing
        // the last status, while a list still empty fails with an index exception.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline
                && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(expected))) {
            Thread.sleep(20);
        }
        assertEquals(expected, statuses.get(statuses.size() - 1));
    }

    /** A client that sends the given Origin header, as React Native's WebSocket and browsers do. */
    private static WebSocketClient client(String origin, List<String> received, CountDownLatch latch) throws Exception {
        // The client always connects to loopback on PORT; only the Origin header varies, and that
        // header decides whether the server admits it.
        return new WebSocketClient(new URI("ws://127.0.0.1:" + WebSocketServerManager.PORT),
                Collections.singletonMap("Origin", origin)) {
            @Override public void onOpen(ServerHandshake handshake) {}
            // Each text message is recorded and counts the latch down, so the test can wait for an
            // exact number.
            @Override public void onMessage(String message) { received.add(message); latch.countDown(); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
    }

    @Test
    public void aClientThatConnectsLaterGetsTheLastRetainedMessageOfEachEvent() throws Exception {
        WebSocketServerManager.setStatusListener(listener);
        WebSocketServerManager server = WebSocketServerManager.getInstance();
        awaitStatus("server_running");
        // Two messages under one event name: only the later one, score-2, is expected to be
        // retained.
        server.sendMessage("score-1", "onTrustScoreUpdated");
        server.sendMessage("score-2", "onTrustScoreUpdated");
        server.sendMessage("modules", "onModuleListUpdated");
        // A message with no event name is expected not to be retained, since the client gets only
        // two messages.
        server.sendMessage("log line");

        List<String> received = new CopyOnWriteArrayList<>();
        // Two, one per named event.
        CountDownLatch two = new CountDownLatch(2);
        WebSocketClient page = client("https://example.com", received, two);
        // With a page origin, connectBlocking returns false and this client receives nothing, so
        // only the next client can count the latch down.
        assertFalse(page.connectBlocking(5, TimeUnit.SECONDS)); // a web page in a browser is refused
        // An origin naming the server's own loopback address and port is admitted.
        WebSocketClient client = client("http://127.0.0.1:" + WebSocketServerManager.PORT, received, two);
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        assertTrue(two.await(5, TimeUnit.SECONDS));
        // Gives any extra message time to arrive before the count is checked.
        Thread.sleep(200);
        client.closeBlocking();
        assertEquals(2, received.size());
        assertTrue(received.contains("score-2"));
        assertTrue(received.contains("modules"));
    }

    @Test
    public void aPortInUseIsReportedAndShutdownThenRestartReportStoppedThenRunning() throws Exception {
        WebSocketServerManager.setStatusListener(listener);
        // Holding PORT on loopback makes the first start fail; the block's end frees the port for
        // the restart below.
        try (ServerSocket blocker = new ServerSocket(WebSocketServerManager.PORT, 1, InetAddress.getLoopbackAddress())) {
            WebSocketServerManager.getInstance();
            awaitStatus("error:websocket_port_in_use");
        }
        statuses.clear();
        // restart is expected to report stopped first and then server_running, as the check of the
        // first entry shows.
        WebSocketServerManager.restart();
        awaitStatus("server_running");
        assertEquals("stopped", statuses.get(0));

        statuses.clear();
        WebSocketServerManager.getExistingInstance().shutdown();
        // shutdown has reported stopped by the time it returns, so no wait is needed here.
        assertEquals("stopped", statuses.get(statuses.size() - 1));
        WebSocketServerManager.restart();
        awaitStatus("server_running");
    }

    @Test
    public void restartWhileAnotherThreadShutsTheServerDownStartsItAgain() throws Exception {
        WebSocketServerManager.setStatusListener(listener);
        WebSocketServerManager server = WebSocketServerManager.getInstance();
        awaitStatus("server_running");
        Thread restart = new Thread(WebSocketServerManager::restart);
        // getStatus serves as a probe for the class lock: it can finish only if restart is not
        // holding that lock while it waits.
        Thread statusReader = new Thread(WebSocketServerManager::getStatus);
        boolean classLockFree;
        // restart is started while this thread holds the server's monitor, so it blocks on it just
        // as it would behind a real shutdown.
        synchronized (server) { // this thread is in shutdown()
            restart.start();
            // Spins for up to five seconds until restart is BLOCKED, that is, waiting for the
            // monitor held here.
            for (long end = System.currentTimeMillis() + 5000;
                    restart.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end; ) {
                Thread.yield();
            }
            statusReader.start();
            statusReader.join(2000);
            classLockFree = !statusReader.isAlive();
            // shutdown is called only when the lock is free, so a failing run ends in the
            // assertion below rather than hanging.
            if (classLockFree) {
                server.shutdown(); // its end takes the class lock, which a waiting restart held: deadlock
            }
        }
        // Leaving the block releases the monitor, so restart can go on and start the server that
        // was just shut down.
        restart.join(5000);
        assertTrue("a waiting restart holds the class lock", classLockFree);
        awaitStatus("server_running");
    }

    @Test
    public void anotherStartupFailureIsReportedAsStartupFailed() {
        // A bind error other than a port in use, here an IOException with a permission message,
        // maps to the generic startup-failed code.
        WebSocketServerStatus status = WebSocketServerStatus.startupFailure(
                new IOException("Permission denied"), WebSocketServerManager.PORT);
        assertEquals("error", status.getStatus());
        assertEquals(WebSocketServerStatus.ERROR_STARTUP_FAILED, status.getErrorCode());
    }
}
