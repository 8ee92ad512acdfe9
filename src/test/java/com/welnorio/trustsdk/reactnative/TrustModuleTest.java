/*
 * Exercises CETrustModule end to end through ReactHostStandIn. Calls go in as JS makes them and
 * come back as JsPromises that ok and failed settle and assert on. SDK events are read from the
 * WebSocket server by the Ws client. setUp waits for the server, connects a client and calls init
 * at level 3. tearDown stops any recording, invalidates the host and shuts the server down. The
 * engine, its config, the sensor delivery mode and the training recordings all outlast a single
 * test, so tests that change them put them back.
 */
package com.welnorio.trustsdk.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.ReactHostStandIn.JsPromise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.StandInArray;
import com.welnorio.trustsdk.LocationAndroidNative;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** CETrustModule as JS calls it: the package in the host, the native engine, events over the WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class TrustModuleTest {
  /**
   * Training type codes, passed as numbers the way JS passes them.
   */
  private static final int VOICE = 0, GAIT = 1, SWAY = 2;
  private ReactHostStandIn host;
  private Ws ws;

  @Before
  public void setUp() throws Exception {
    ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class);
    activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
    activity.setup();
    host = new ReactHostStandIn(activity.get(), new TrustPackage());
    host.resume();
    // Polls up to 100 times at 50 ms, about five seconds, for the server to report server_running
    // after resume.
    for (int i = 0; i < 100 && !"server_running".equals(WebSocketServerManager.getStatus().getStatus()); i++) {
      Thread.sleep(50);
    }
    WebSocketServerStatus server = WebSocketServerManager.getStatus(); // else a client would reach another's server
    // If the server did not come up, its error code becomes the assertion message.
    assertEquals(String.valueOf(server.getErrorCode()), "server_running", server.getStatus());
    ws = Ws.open();
    // init at level 3 is the state every test starts from.
    ok("init", 3.0);
  }

  @After
  public void tearDown() throws Exception {
    try {
      call("stopSensorRecording", "stopped", "teardown"); // the engine, and an open recording, are shared
    } catch (IllegalStateException invalidated) {
      // the test tore the bridge down itself
    }
    // The server closes the clients: a client closing while the server shuts down can deadlock it.
    host.invalidate();
    // The server is shut down explicitly after invalidate. The null check covers the case where no
    // instance exists.
    WebSocketServerManager server = WebSocketServerManager.getExistingInstance();
    if (server != null) {
      server.shutdown();
    }
    // Without this, a later test's first client would receive this test's retained events.
    WebSocketServerManager.clearRetainedMessages();
  }

  // ---- init ----

  @Test
  public void initCreatesTheSdkWithItsPlatformHooksAttached() throws Exception {
    // Fine location is granted so that the locationAvailable hook can report true.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    JSONObject result = new JSONObject((String) ok("process", 0.5, true));
    for (String riskHook : new String[] {"isRooted", "isDeveloperModeEnabled", "isUSBAttached", "isTethering"}) {
      // The risk hooks only have to report a value; which value is not checked.
      assertFalse(riskHook, result.isNull(riskHook));
    }
    for (String hook : new String[] {"biometricsAvailable", "locationAvailable", "wifiAvailable", "cameraAvailable"}) {
      assertTrue(hook, result.getBoolean(hook));
    }
  }

  @Test
  public void aSecondInitOnlySetsTheLevel() throws Exception {
    ok("updateConfig", "{\"kept\":true}");
    // The second init only changes the level. The config set before it survives, and the DEBUG log
    // line confirms the new level.
    ok("init", 4.0);
    ws.await("onLog", "log level set to DEBUG");
    assertEquals("{\"kept\":true}", ok("getConfig")); // a new SDK would start from the default config
  }

  // ---- setLogLevel, CELogBridge.log, cancelProcessing ----

  @Test
  public void setLogLevelKeepsSdkLogEntriesAboveTheLevelOffTheWebSocket() throws Exception {
    ok("setLogLevel", 1.0); // ERROR
    ok("updateConfig", "{}"); // an INFO entry
    call("getTrustScore", "NoSuchModule"); // an ERROR entry, sent after it
    ws.await("onLog", "unknown_module");
    // The INFO entry would have been sent before the ERROR one. Once the ERROR entry is in, an
    // INFO entry that had been sent would already be here.
    assertFalse(ws.received.toString().contains("config updated"));
  }

  @Test
  public void logBridgeLogReachesTheSdkLogAndComesBackAsOnLog() throws Exception {
    // The promise is not awaited here; the onLog event coming back is the check.
    host.call("CELogBridge", "log", "warn", "hello from js");
    JSONObject log = ws.await("onLog", "hello from js");
    assertEquals("JS", log.getString("moduleName"));
    assertEquals(2, log.getInt("level")); // WARNING
  }

  @Test
  public void cancelProcessingReachesTheSdk() throws Exception {
    // The promise is not checked; the log line shows that the call reached the SDK.
    call("cancelProcessing");
    ws.await("onLog", "processing cancelled");
  }

  @Test
  public void ruleBeforeInitCancelProcessingDoesNothingAndSetLogLevelOrABadLevelRejects() throws Exception {
    // A second host on the same activity that is never initialised shows the rules before init. It
    // is invalidated in finally so its module does not linger.
    ReactHostStandIn fresh = new ReactHostStandIn(host.getReactApplicationContext().getCurrentActivity(), new TrustPackage());
    try {
      // Before init, cancelProcessing is only called and must not throw.
      fresh.call("CETrustModule", "cancelProcessing");
      assertTrue(settle(fresh.call("CETrustModule", "setLogLevel", 1.0)).isRejected());
      // A bad level rejects even before init.
      assertTrue(settle(fresh.call("CETrustModule", "init", 9.0)).isRejected());
    } finally {
      fresh.invalidate();
    }
    // On the initialised host, level 9 rejects from both setLogLevel and init.
    failed("setLogLevel", 9.0);
    failed("init", 9.0);
  }

  // ---- process, getTrustScore ----

  @Test
  public void processResolvesItsResultAndALaterClientGetsItsRetainedEvents() throws Exception {
    JSONObject result = new JSONObject((String) ok("process", 0.5, true));
    assertEquals(0.5, result.getDouble("threshold"), 0);
    Ws late = Ws.open(); // closed by the server's shutdown
    // This client connects only after process finished, so it can see these events only because
    // the server retains them. Matching timestamps tie the score event to this process call.
    JSONObject score = late.await("onTrustScoreUpdated", "trustScore");
    assertEquals(result.getString("timestamp"), score.getString("timestamp"));
    JSONObject moduleList = late.await("onModuleListUpdated", "RootedDevice").getJSONArray("moduleList").getJSONObject(0);
    assertTrue(moduleList.has("moduleName"));
    // A threshold of 1.5 rejects, with a message starting with invalid_threshold.
    assertTrue(failed("process", 1.5, true).message().startsWith("invalid_threshold: "));
  }

  @Test
  public void getTrustScoreGivesAModuleScoreOrRejectsAnUnknownModule() throws Exception {
    ok("process", 0.5, true);
    JSONObject score = new JSONObject((String) ok("getTrustScore", "RootedDevice"));
    assertEquals("RootedDevice", score.getString("moduleName"));
    assertTrue(score.has("trustScore"));
    assertTrue(failed("getTrustScore", "NoSuchModule").message().startsWith("unknown_module: "));
  }

  // ---- trainingEnroll, trainingVerify, recordings ----

  @Test
  public void anEnrolledRecordingIsListedUntilCleared() throws Exception {
    // Resolves the path of the new recording file, which must already exist.
    String path = (String) ok("trainingEnroll", GAIT);
    assertTrue(new File(path).isFile());
    assertEquals(Collections.singletonList(path), recordings(GAIT));
    ok("trainingStopRecording", GAIT);
    // The stop is confirmed through its log line before the recordings are cleared.
    ws.await("onLog", "GAIT: recording stopped");
    ok("trainingClearRecordings", GAIT);
    assertEquals(Collections.emptyList(), recordings(GAIT));
  }

  @Test
  public void trainingVerifyResolvesPathVerdictScoreAndMeta() throws Exception {
    String path = (String) ok("trainingEnroll", GAIT);
    Map<String, Object> result = ((ReadableMap) ok("trainingVerify", GAIT)).toHashMap();
    assertEquals(path, result.get("path"));
    // With a GAIT enrollment present, verify resolves a full match with score 1.0.
    assertEquals(true, result.get("isVerified"));
    assertEquals(1.0, (Double) result.get("score"), 0);
    assertEquals("GAIT", new JSONObject((String) result.get("meta")).getString("type"));
    // Recordings outlast the test, so each training test clears what it made.
    ok("trainingClearRecordings", GAIT);
  }

  // ---- sensor recording ----

  @Test
  public void stopSensorRecordingGivesTheSummaryOfTheStartedSession() throws Exception {
    // nanoTime keeps session ids unique across tests.
    String sessionId = "session-" + System.nanoTime();
    String dir = (String) ok("startSensorRecording", recordingConfig(sessionId));
    // The status and reason given to stop come back unchanged in the summary, beside the directory
    // start returned.
    Map<String, Object> summary = ((ReadableMap) ok("stopSensorRecording", "completed", "user_stopped")).toHashMap();
    assertEquals(sessionId, summary.get("sessionId"));
    assertEquals("completed", summary.get("status"));
    assertEquals("user_stopped", summary.get("reason"));
    assertEquals(dir, summary.get("sessionDirectory"));
    assertEquals(true, summary.get("integrityPassed"));
    assertEquals("finalized", summary.get("finalizationState"));
    assertTrue(new File((String) summary.get("eventPath")).isFile());
  }

  // ---- config, sensor delivery mode ----

  @Test
  public void configIsReadUpdatedAndReset() throws Exception {
    String initial = (String) ok("getConfig");
    ok("updateConfig", "{\"samplingHz\":50}");
    assertEquals("{\"samplingHz\":50}", ok("getConfig"));
    // resetConfig resolves the config as it stands after the reset, here the initial one.
    assertEquals(initial, ok("resetConfig", "samplingHz"));
    assertEquals(initial, ok("getConfig"));
  }

  @Test
  public void sensorDeliveryModeTakesOnlyTheExactUppercaseNames() throws Exception {
    ok("setSensorDeliveryMode", "THROTTLED");
    assertEquals("THROTTLED", ok("getSensorDeliveryMode"));
    // A lowercase name rejects and leaves the current mode in place.
    failed("setSensorDeliveryMode", "immediate");
    assertEquals("THROTTLED", ok("getSensorDeliveryMode"));
    ok("setSensorDeliveryMode", "IMMEDIATE"); // the engine's default, for the other tests
    assertEquals("IMMEDIATE", ok("getSensorDeliveryMode"));
  }

  // ---- other SDK events ----

  @Test
  public void twoLocationFixesGiveOnActivityTypeChanged() throws Exception {
    // The Play services provider cannot deliver fixes here; the hook's callback target is this proxy.
    LocationAndroidNative location = LocationAndroidNative.create();
    // The second fix is 10 s later and 0.0001 degree further north, about 11 m away, so about 1.1
    // m/s. The event reports this as walking with confidence 1.
    long time = System.currentTimeMillis();
    location.updateLocation(time, 52.0, 4.0);
    location.updateLocation(time + 10_000, 52.0001, 4.0); // about 11 m in 10 s
    assertEquals(1.0, ws.await("onActivityTypeChanged", "walking").getDouble("confidence"), 0);
  }

  @Test
  public void processRequestsVerificationOfAnEnrolledType() throws Exception {
    // With SWAY enrolled, process asks for its verification, and SWAY is type 2.
    ok("trainingEnroll", SWAY);
    ok("process", 0.5, true);
    ws.await("onTrainingVerificationRequested", "{\"type\":2}");
    ok("trainingClearRecordings", SWAY);
  }

  // ---- TrustModule rules ----

  @Test
  public void ruleInitRejectsWithoutACurrentAppCompatActivity() throws Exception {
    // A host on a plain Activity shows that init checks for AppCompat. Destroying the main host
    // afterwards leaves no current activity at all.
    Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
    ReactHostStandIn plainHost = new ReactHostStandIn(plain, new TrustPackage());
    try {
      assertEquals("current_activity_not_appcompat", settle(plainHost.call("CETrustModule", "init", 3.0)).code());
    } finally {
      plainHost.invalidate();
    }
    host.destroy();
    assertEquals("no_current_activity", failed("init", 3.0).code());
  }

  @Test
  public void ruleATrainingErrorOfTheSdkRejectsWithItsCode() throws Exception {
    // The SDK's training error keeps its own code and message in the rejection.
    JsPromise notEnrolled = failed("trainingVerify", SWAY);
    assertEquals("not_enrolled", notEnrolled.code());
    assertEquals("no recordings for SWAY", notEnrolled.message());
  }

  @Test
  public void ruleWithoutTheMicrophoneVoiceEnrollRejectsAndVoiceVerifyResolvesAFailure() throws Exception {
    // With the microphone denied, enroll rejects, but verify resolves a failure: empty path,
    // false, score 0, and the error code in meta.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("microphone_permission_denied", failed("trainingEnroll", VOICE).code());
    Map<String, Object> result = ((ReadableMap) ok("trainingVerify", VOICE)).toHashMap();
    assertEquals("", result.get("path"));
    assertEquals(false, result.get("isVerified"));
    assertEquals(0.0, (Double) result.get("score"), 0);
    assertEquals("microphone_permission_denied", new JSONObject((String) result.get("meta")).getString("errorCode"));

    // Granting the permission again lets enroll work; its recording is then cleared.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertTrue(new File((String) ok("trainingEnroll", VOICE)).isFile());
    ok("trainingClearRecordings", VOICE);
  }

  @Test
  public void ruleAnOpenRecordingIsFinalizedAsInterruptedOnPauseDestroyAndInvalidate() throws Exception {
    String dir = (String) ok("startSensorRecording", recordingConfig("paused-" + System.nanoTime()));
    // Each lifecycle step must close the open recording with its own reason, read back from
    // manifest.json in the session directory.
    host.pause();
    assertInterrupted(dir, "app_backgrounded");
    dir = (String) ok("startSensorRecording", recordingConfig("destroyed-" + System.nanoTime()));
    host.destroy();
    assertInterrupted(dir, "host_destroyed");
    dir = (String) ok("startSensorRecording", recordingConfig("invalidated-" + System.nanoTime()));
    // invalidate comes last because it tears the bridge down. tearDown's stopSensorRecording then
    // throws, and tearDown catches it.
    host.invalidate();
    assertInterrupted(dir, "react_bridge_invalidated");
  }

  private static void assertInterrupted(String sessionDir, String reason) throws Exception {
    // manifest.json in the session directory records how the session ended.
    JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(sessionDir, "manifest.json").toPath())));
    assertEquals("interrupted", manifest.getString("status"));
    assertEquals(reason, manifest.getString("reason"));
    assertEquals("finalized", manifest.getString("finalizationState"));
  }

  // ---- helpers ----

  private JsPromise call(String method, Object... jsArgs) {
    // Returns the promise without settling it.
    return host.call("CETrustModule", method, jsArgs);
  }

  private Object ok(String method, Object... jsArgs) throws InterruptedException {
    JsPromise promise = settle(call(method, jsArgs));
    // The promise's text becomes the failure message, showing what it settled to.
    assertTrue(method + " " + promise, promise.isResolved());
    return promise.value();
  }

  private JsPromise failed(String method, Object... jsArgs) throws InterruptedException {
    JsPromise promise = settle(call(method, jsArgs));
    assertTrue(method + " " + promise, promise.isRejected());
    return promise;
  }

  /** Runs the main looper until the promise settles, five seconds at most. */
  private static JsPromise settle(JsPromise promise) throws InterruptedException {
    // Each of 100 rounds pumps the looper and waits up to 50 ms. Unlike MainLooper.await, it
    // returns on timeout without failing, so the caller's isResolved or isRejected check catches
    // an unsettled promise.
    for (int i = 0; i < 100 && !promise.isSettled(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      promise.await(50);
    }
    return promise;
  }

  private List<Object> recordings(int type) throws InterruptedException {
    // Resolves a StandInArray, turned into a list to compare with enrolled paths.
    return ((StandInArray) ok("trainingGetRecordings", type)).toArrayList();
  }

  private static Map<String, Object> recordingConfig(String sessionId) {
    Map<String, Object> config = new HashMap<>();
    // Every string field is "test" and every number is 1; only sessionId differs between sessions.
    for (String key : new String[] {"participantId", "activityLabel", "studyLabel", "appVersion", "sdkVersion",
        "platform", "osVersion", "deviceModel", "startedWallClockIso"}) {
      config.put(key, "test");
    }
    for (String key : new String[] {"schemaVersion", "requestedSamplingPeriodUs", "requestedMaxReportingLatencyUs",
        "queueCapacity", "maximumDurationSeconds", "minimumFreeStorageBytes", "projectedMaximumSessionBytes"}) {
      config.put(key, 1);
    }
    config.put("sessionId", sessionId);
    return config;
  }

  /** A JS-side WebSocket client on the SDK's server: it keeps every {"name","value"} message. */
  private static final class Ws extends WebSocketClient {
    final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private Ws() throws Exception {
      // Always connects to the server's fixed port on the local host.
      super(new URI("ws://127.0.0.1:" + WebSocketServerManager.PORT));
    }

    static Ws open() throws Exception {
      Ws ws = new Ws();
      assertTrue("WebSocket connect", ws.connectBlocking(5, TimeUnit.SECONDS));
      return ws;
    }

    /** The value of the first event of that name whose value's JSON holds the text; five seconds at most. */
    JSONObject await(String name, String text) throws InterruptedException {
      // Rescans everything received in each of 100 rounds, pumping the main looper and sleeping 50
      // ms between rounds, about five seconds in all.
      for (int i = 0; i < 100; i++) {
        for (JSONObject message : received) {
          JSONObject value = message.optJSONObject("value");
          // The value is matched on its JSON text, so text can be a key, a value or a fragment
          // such as {"type":2}.
          if (name.equals(message.optString("name")) && value != null && value.toString().contains(text)) {
            return value;
          }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
      }
      throw new AssertionError("no " + name + " holding " + text + " in " + received);
    }

    @Override public void onOpen(ServerHandshake handshake) {}

    @Override public void onMessage(String message) {
      try {
        // A message that is not JSON throws an AssertionError on the client's thread and is not
        // added to received.
        received.add(new JSONObject(message));
      } catch (JSONException e) {
        throw new AssertionError(message, e);
      }
    }

    @Override public void onClose(int code, String reason, boolean remote) {}

    /**
     * Errors are not recorded; a missing event fails through await's AssertionError instead.
     */
    @Override public void onError(Exception e) {}
  }
}
