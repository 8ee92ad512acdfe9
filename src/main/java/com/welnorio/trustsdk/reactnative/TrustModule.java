/*
 * Connects a React Native JavaScript layer to a native biometric trust SDK held in `sdkWrapper`.
 * Most React methods forward a JS call to that wrapper and settle the JS promise from its return
 * value, its callbacks or its exceptions. `init` must succeed first: it creates the wrapper once
 * and registers callbacks that turn SDK events into `{name, value}` JSON payloads sent through
 * `WebSocketServerManager` rather than the bridge. Only WebSocket server status changes reach JS
 * through the bridge's device event emitter. Lifecycle callbacks restart the server on resume,
 * shut it down on destroy or invalidation, and stop any active raw sensor recording, whose flag is
 * guarded by the module's lock.
 */
package com.welnorio.trustsdk.reactnative;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welnorio.trustsdk.ActivityTypeChangedData;
import com.welnorio.trustsdk.ELogLevel;
import com.welnorio.trustsdk.ErrorEvents;
import com.welnorio.trustsdk.FaceQuality;
import com.welnorio.trustsdk.LogEntry;
import com.welnorio.trustsdk.ModuleListEntry;
import com.welnorio.trustsdk.ProcessEvents;
import com.welnorio.trustsdk.RawSensorRecordingConfigV1;
import com.welnorio.trustsdk.RawSensorRecordingSummaryV1;
import com.welnorio.trustsdk.SensorDeliveryMode;
import com.welnorio.trustsdk.TrainingEnrollEvents;
import com.welnorio.trustsdk.TrainingGetRecordingsEvents;
import com.welnorio.trustsdk.TrainingType;
import com.welnorio.trustsdk.TrainingVerifyEvents;
import com.welnorio.trustsdk.TrustSDKEvents;
import com.welnorio.trustsdk.TrustSDKFactory;
import com.welnorio.trustsdk.TrustSDKWrapper;
import com.welnorio.trustsdk.TrustScoreEvents;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@ReactModule(name = TrustModule.NAME)
public class TrustModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  /**
   * JS looks the module up by this name; the annotation and `getName` both use it, so they cannot
   * drift apart.
   */
  public static final String NAME = "CETrustModule";
  private static final String LOG_TAG = "TrustModule";

  static {
    // Runs once, when the class is first initialized and before any constructor. If the library
    // cannot be found, `System.loadLibrary` throws `UnsatisfiedLinkError` and the class fails to
    // load.
    Log.i(LOG_TAG, "Loading native library...");
    System.loadLibrary("TrustSDK");
    Log.i(LOG_TAG, "Native library loaded");
  }

  private final ReactApplicationContext reactContext;
  /**
   * Stays null until `init` succeeds. Forwarding methods that touch it earlier throw a
   * `NullPointerException` inside their `try`, which rejects the promise.
   */
  private TrustSDKWrapper sdkWrapper;

  // WebSocket status listener
  private final WebSocketServerManager.StatusListener webSocketStatusListener = this::sendWebSocketStatus;

  // Track raw sensor recording state so we can clean up robustly. Read and written only under the
  // module's lock: lifecycle callbacks come on the UI thread, JS calls on another.
  private boolean rawSensorRecordingActive = false;

  /**
   * The status listener is registered before `getInstance` is first called, so it is in place from
   * the first request for the server.
   */
  public TrustModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
    reactContext.addLifecycleEventListener(this);

    // Initialize WebSocket server when module is created
    WebSocketServerManager.setStatusListener(webSocketStatusListener);
    // A failure here is only logged and module creation continues. JS can read the state later
    // with `getWebSocketStatus` or try again with `retryWebSocket`.
    try {
      WebSocketServerManager.getInstance();
    } catch (Exception e) {
      Log.e(LOG_TAG, "❌ Failed to initialize WebSocket server", e);
    }
  }

  @Override
  public void onHostPause() {
    Log.d(LOG_TAG, "⏸ App moved to background.");
    // Backgrounding ends an active recording with this reason, and nothing restarts it on resume.
    interruptRawSensorRecording("app_backgrounded");
  }

  @Override
  public void onHostResume() {
    Log.d(LOG_TAG, "🔄 App resumed, ensuring WebSocket server is running...");

    // Restart if needed
    try {
      WebSocketServerManager server = WebSocketServerManager.getExistingInstance();
      // A new server is created only when none exists; an existing instance is left as it is,
      // whatever its state.
      if (server == null) {
        WebSocketServerManager.getInstance();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "❌ Error ensuring WebSocket server is running", e);
    }
  }

  @Override
  public void onHostDestroy() {
    Log.d(LOG_TAG, "🛑 App is closing, shutting down WebSocket server.");
    // The recording is finalized before the server goes down. The lifecycle and status listeners
    // stay registered here, unlike in `invalidate`.
    interruptRawSensorRecording("host_destroyed");
    shutdownWebSocketServer();
  }

  @Override
  public void invalidate() {
    Log.d(LOG_TAG, "🛑 React bridge invalidated, shutting down WebSocket server.");
    // Does everything `onHostDestroy` does, then detaches the module. It passes the same
    // `webSocketStatusListener` object given in the constructor. A fresh
    // `this::sendWebSocketStatus` may be a different object, so it would not match what
    // `clearStatusListener` looks for. Retained messages are cleared before `super.invalidate()`
    // runs last.
    interruptRawSensorRecording("react_bridge_invalidated");
    shutdownWebSocketServer();
    reactContext.removeLifecycleEventListener(this);
    WebSocketServerManager.clearStatusListener(webSocketStatusListener);
    WebSocketServerManager.clearRetainedMessages();
    super.invalidate();
  }

  // Helper method to reduce code duplication
  private void shutdownWebSocketServer() {
    try {
      // `getExistingInstance` is used instead of `getInstance` so that shutting down never creates
      // a server just to stop it.
      WebSocketServerManager server = WebSocketServerManager.getExistingInstance();
      if (server != null) {
        server.shutdown();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "❌ Error shutting down WebSocket server", e);
    }
  }

  /**
   * Shares the module lock with `startSensorRecording` and `stopSensorRecording`, so a lifecycle
   * stop cannot interleave with a JS start or stop. It does nothing when no recording is active or
   * `init` never ran. The `finally` clears the flag even when the stop throws, so later lifecycle
   * events do not repeat a failed stop.
   */
  private synchronized void interruptRawSensorRecording(String reason) {
    if (!rawSensorRecordingActive || sdkWrapper == null) {
      return;
    }
    try {
      sdkWrapper.stopSensorRecording("interrupted", reason);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to finalize Raw Motion recording", e);
    } finally {
      rawSensorRecordingActive = false;
    }
  }

  private WritableMap webSocketStatusMap(WebSocketServerStatus status) {
    WritableMap map = Arguments.createMap();
    map.putString("status", status.getStatus());
    map.putInt("port", status.getPort());
    // `errorCode` and `message` are left out rather than set to null, so on the JS side these keys
    // are simply absent.
    if (status.getErrorCode() != null) {
      map.putString("errorCode", status.getErrorCode());
    }
    if (status.getMessage() != null) {
      map.putString("message", status.getMessage());
    }
    return map;
  }

  private void sendWebSocketStatus(WebSocketServerStatus status) {
    // When no catalyst instance is active (the bridge is not ready or is torn down), the status
    // change is dropped, not queued.
    if (!reactContext.hasActiveCatalystInstance()) {
      return;
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit("onWebSocketStatusChanged", webSocketStatusMap(status));
  }

  private void sendEvent(String name, JSONObject value) {
    try {
      // Each SDK event goes out as `{"name": name, "value": value}`. All failures are logged here
      // and never reach the SDK callback that called this.
      JSONObject payload = new JSONObject();
      payload.put("name", name);
      payload.put("value", value);

      // Retain only last message for critical events
      String retainedEventName = null;
      // Only these two event names are passed as the retain key; every other event passes null.
      if (name.equals("onTrustScoreUpdated") || name.equals("onModuleListUpdated")) {
        retainedEventName = name;
      }

      // `getInstance` here may create the server if none exists yet.
      WebSocketServerManager.getInstance().sendMessage(payload.toString(), retainedEventName);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Failed to send event", e);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Used both as the rejection code in `trainingEnroll` and as the `errorCode` in
   * `trainingVerify`'s failure result.
   */
  private static final String MICROPHONE_PERMISSION_DENIED = "microphone_permission_denied";
  private static final String MICROPHONE_PERMISSION_MESSAGE =
    "Microphone permission is required for speaker recognition";

  private boolean hasMicrophonePermission() {
    return ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO)
      == PackageManager.PERMISSION_GRANTED;
  }

  private boolean isVoiceTrainingType(int type) {
    // Compares the raw JS integer with the enum ordinal, so JS numbering must follow
    // `TrainingType` declaration order.
    return type == TrainingType.VOICE.ordinal();
  }

  /**
   * Splits a `code: text` message into a promise code and message. For example, module
   * `SpeakerRecognition` with message `too_quiet: Speak louder` rejects with code `too_quiet` and
   * message `Speak louder`. With `Timeout: x`, the prefix fails the lowercase pattern, so the
   * module name becomes the code and the message is kept whole.
   */
  private void rejectTrainingError(Promise promise, String module, String message) {
    String code = module;
    String cleanMessage = message;

    int separator = message.indexOf(": ");
    // `separator > 0` rejects a message that starts with `": "`, since that would give an empty
    // code.
    if (separator > 0) {
      String candidate = message.substring(0, separator);
      if (candidate.matches("[a-z0-9_]+")) {
        code = candidate;
        cleanMessage = message.substring(separator + 2);
      }
    }

    promise.reject(code, cleanMessage);
  }

  /**
   * Builds the same shape that `trainingVerify` resolves on success: `path`, `isVerified`, `score`
   * and `meta` as a JSON string. JS can therefore handle a refused permission as a failed
   * verification instead of a rejection.
   */
  private WritableMap makeTrainingFailureResult(String operation, String errorCode, String message) {
    WritableMap map = Arguments.createMap();
    map.putString("path", "");
    map.putBoolean("isVerified", false);
    map.putDouble("score", 0);

    try {
      JSONObject meta = new JSONObject();
      meta.put("moduleName", "SpeakerRecognition");
      meta.put("operation", operation);
      meta.put("errorCode", errorCode);
      meta.put("message", message);
      meta.put("isTooQuiet", false);
      map.putString("meta", meta.toString());
    } catch (Exception e) {
      // Fallback taken only if building the JSON object throws; it assembles the same keys by
      // string concatenation.
      map.putString(
        "meta",
        "{\"moduleName\":\"SpeakerRecognition\",\"operation\":\""
          + operation
          + "\",\"errorCode\":\""
          + errorCode
          + "\",\"message\":\""
          + message
          + "\",\"isTooQuiet\":false}"
      );
    }

    return map;
  }

  // Required methods for NativeEventEmitter - these are no-op but must exist
  @ReactMethod
  public void addListener(String eventName) {
    // no-op: events are sent via WebSocket, not RN bridge
  }

  /**
   * Required by `NativeEventEmitter`, but SDK events never go through the bridge's listener count.
   */
  @ReactMethod
  public void removeListeners(Integer count) {
    // no-op: events are sent via WebSocket, not RN bridge
  }

  @ReactMethod
  public void getWebSocketStatus(Promise promise) {
    // Reads static server state, so it works before `init` and without an SDK wrapper.
    promise.resolve(webSocketStatusMap(WebSocketServerManager.getStatus()));
  }

  @ReactMethod
  public void retryWebSocket(Promise promise) {
    // Resolves with the status read right after `restart` returns. Later changes reach JS through
    // the `onWebSocketStatusChanged` event.
    WebSocketServerManager.restart();
    promise.resolve(webSocketStatusMap(WebSocketServerManager.getStatus()));
  }

  // Initialize the TrustSDK
  @ReactMethod
  public void init(Double logLevel, Promise promise) {
    // Resolve SDK data directory
    File databasePath = reactContext.getDatabasePath("database").getParentFile();

    AppCompatActivity appCompatActivity;
    // There may be no activity attached, for example while the app is in the background. `init`
    // then rejects without creating anything.
    if (getCurrentActivity() == null) {
      Log.e(LOG_TAG, "No current activity");
      promise.reject("no_current_activity", "No current activity");
      return;
    }
    try {
      // The SDK factory needs an `AppCompatActivity`. Any other activity type makes the cast
      // throw, and the promise is rejected with a specific code.
      appCompatActivity = (AppCompatActivity) getCurrentActivity();
    } catch (ClassCastException e) {
      Log.e(LOG_TAG, "Current activity is not an AppCompatActivity");
      promise.reject(
        "current_activity_not_appcompat",
        "Current activity is not an AppCompatActivity",
        e
      );
      return;
    }

    // Call instantiate only once
    if (sdkWrapper != null) {
      // logLevel is an ELogLevel ordinal and is truncated, so 2.7 selects values()[2]. An
      // out-of-range value rejects, as in setLogLevel.
      setLogLevel(logLevel, promise);
      // A second `init` keeps the first wrapper, activity and callbacks, and only applies the log
      // level. `setLogLevel` settles the promise.
      return;
    }

    try {
      // Passes the parent of the app's `database` database file path, which is the app's databases
      // directory. An out-of-range level throws inside the `try`, leaving `sdkWrapper` null so
      // `init` can be called again.
      sdkWrapper = TrustSDKFactory.create(appCompatActivity, databasePath.getAbsolutePath(), ELogLevel.values()[logLevel.intValue()]);
    } catch (Exception e) {
      promise.reject(e);
      return;
    }
    // Every callback builds JSON and hands it to `sendEvent`, so SDK events reach JS only over the
    // WebSocket.
    sdkWrapper.setEvents(new TrustSDKEvents() {
      @Override
      public void onLog(LogEntry logEntry) {
        WritableMap map = Arguments.createMap();
        map.putString("timestamp", logEntry.getTimestamp());
        // The level travels as the `ELogLevel` ordinal, the same numbering `init` and
        // `setLogLevel` accept.
        map.putInt("level", logEntry.getLevel().ordinal());
        map.putString("moduleName", logEntry.getModuleName());
        map.putString("payload", logEntry.getPayload());

        // The bridge map is turned into a plain `HashMap` so that `JSONObject` can wrap it.
        JSONObject json = new JSONObject(map.toHashMap());
        sendEvent("onLog", json);
      }

      @Override
      public void onTrustScoreUpdated(String json) {
        try {
          // The SDK's JSON string is parsed so it nests as an object inside `value` rather than as
          // an escaped string. If parsing fails, the event is logged and dropped.
          sendEvent("onTrustScoreUpdated", new JSONObject(json));
        } catch (Exception e) {
          Log.e(LOG_TAG, "Failed to parse trust score JSON", e);
        }
      }

      @Override
      public void onModuleListUpdated(ArrayList<ModuleListEntry> moduleListEntries) {
        // An empty list still sends an event, with `moduleList` as an empty array.
        WritableArray array = Arguments.createArray();
        for (ModuleListEntry entry : moduleListEntries) {
          WritableMap map = Arguments.createMap();
          map.putString("moduleName", entry.getModuleName());
          map.putString("moduleClass", entry.getModuleClass());
          map.putString("moduleType", entry.getModuleType());
          map.putBoolean("isAvailable", entry.getIsAvailable());
          map.putBoolean("requiresTraining", entry.getRequiresTraining());
          map.putBoolean("isTrained", entry.getIsTrained());
          array.pushMap(map);
        }

        try {
          JSONObject jsonObject = new JSONObject();
          // The `ArrayList` of `HashMap`s becomes a `JSONArray` of objects, wrapped under the
          // `moduleList` key.
          jsonObject.put("moduleList", new JSONArray(array.toArrayList()));
          sendEvent("onModuleListUpdated", jsonObject);
        } catch (Exception e) {
          Log.e(LOG_TAG, "Failed to parse module list JSON", e);
        }
      }

      @Override
      public void onTrainingVerificationRequested(TrainingType type) {
        JSONObject jsonObject = new JSONObject();
        try {
          // Sent as the ordinal, matching the integer `type` that the training methods take.
          jsonObject.put("type", type.ordinal());
          sendEvent("onTrainingVerificationRequested", jsonObject);
        } catch (Exception e) {
          Log.e(LOG_TAG, "Failed to parse training verification JSON", e);
        }
      }

      @Override
      public void onActivityTypeChanged(ActivityTypeChangedData activityTypeChangedData) {
        WritableMap map = Arguments.createMap();
        map.putString("type", activityTypeChangedData.getType());
        // `confidence` is sent as a double, exactly as the SDK reports it.
        map.putDouble("confidence", activityTypeChangedData.getConfidence());

        JSONObject json = new JSONObject(map.toHashMap());
        sendEvent("onActivityTypeChanged", json);
      }

      @Override
      public void onFaceDetectionQuality(FaceQuality faceQuality) {
        // The whole conversion is in one `try`, so any exception, such as a null bounding box,
        // drops that frame's event and logs it.
        try {
          WritableMap map = Arguments.createMap();
          map.putBoolean("hasFace", faceQuality.getHasFace());
          map.putBoolean("isGoodQuality", faceQuality.getIsGoodQuality());
          map.putDouble("qualityScore", faceQuality.getQualityScore());
          map.putString("reason", faceQuality.getReason());
          map.putInt("faceCount", faceQuality.getFaceCount());
          map.putInt("frameWidth", faceQuality.getFrameWidth());
          map.putInt("frameHeight", faceQuality.getFrameHeight());

          WritableMap faceBoundingBoxMap = Arguments.createMap();
          faceBoundingBoxMap.putDouble("x", faceQuality.getFaceBoundingBox().getX());
          faceBoundingBoxMap.putDouble("y", faceQuality.getFaceBoundingBox().getY());
          faceBoundingBoxMap.putDouble("width", faceQuality.getFaceBoundingBox().getWidth());
          faceBoundingBoxMap.putDouble("height", faceQuality.getFaceBoundingBox().getHeight());
          map.putMap("faceBoundingBox", faceBoundingBoxMap);

          // `angle` is optional and is left out of the payload when the SDK gives none.
          if (faceQuality.getAngle() != null) {
            WritableMap angleMap = Arguments.createMap();
            angleMap.putDouble("yaw", faceQuality.getAngle().getYaw());
            angleMap.putDouble("pitch", faceQuality.getAngle().getPitch());
            angleMap.putDouble("roll", faceQuality.getAngle().getRoll());
            map.putMap("angle", angleMap);
          }

          // Each landmark point is optional on its own, so `landmarks` can be present but empty.
          // `noseTip` is sent as `nose`, and mouth corners as `leftMouth` and `rightMouth`.
          if (faceQuality.getLandmarks() != null) {
            WritableMap landmarksMap = Arguments.createMap();
            if (faceQuality.getLandmarks().getLeftEye() != null) {
              WritableMap leftEyeMap = Arguments.createMap();
              leftEyeMap.putDouble("x", faceQuality.getLandmarks().getLeftEye().getX());
              leftEyeMap.putDouble("y", faceQuality.getLandmarks().getLeftEye().getY());
              landmarksMap.putMap("leftEye", leftEyeMap);
            }
            if (faceQuality.getLandmarks().getRightEye() != null) {
              WritableMap rightEyeMap = Arguments.createMap();
              rightEyeMap.putDouble("x", faceQuality.getLandmarks().getRightEye().getX());
              rightEyeMap.putDouble("y", faceQuality.getLandmarks().getRightEye().getY());
              landmarksMap.putMap("rightEye", rightEyeMap);
            }
            if (faceQuality.getLandmarks().getNoseTip() != null) {
              WritableMap noseMap = Arguments.createMap();
              noseMap.putDouble("x", faceQuality.getLandmarks().getNoseTip().getX());
              noseMap.putDouble("y", faceQuality.getLandmarks().getNoseTip().getY());
              landmarksMap.putMap("nose", noseMap);
            }
            if (faceQuality.getLandmarks().getLeftMouthCorner() != null) {
              WritableMap leftMouthMap = Arguments.createMap();
              leftMouthMap.putDouble("x", faceQuality.getLandmarks().getLeftMouthCorner().getX());
              leftMouthMap.putDouble("y", faceQuality.getLandmarks().getLeftMouthCorner().getY());
              landmarksMap.putMap("leftMouth", leftMouthMap);
            }
            if (faceQuality.getLandmarks().getRightMouthCorner() != null) {
              WritableMap rightMouthMap = Arguments.createMap();
              rightMouthMap.putDouble("x", faceQuality.getLandmarks().getRightMouthCorner().getX());
              rightMouthMap.putDouble("y", faceQuality.getLandmarks().getRightMouthCorner().getY());
              landmarksMap.putMap("rightMouth", rightMouthMap);
            }
            map.putMap("landmarks", landmarksMap);
          }

          JSONObject json = new JSONObject(map.toHashMap());
          sendEvent("onFaceDetectionQuality", json);
        } catch (Exception e) {
          Log.e(LOG_TAG, "Failed to create face quality JSON", e);
        }
      }
    });

    // Successful completion
    promise.resolve(null);
  }

  // Set SDK log level
  @ReactMethod
  public void setLogLevel(Double logLevel, Promise promise) {
    try {
      // Before init the null wrapper, and a bad ordinal at any time, reject the promise.
      sdkWrapper.setLogLevel(ELogLevel.values()[logLevel.intValue()]);

      // Successful completion
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  // Start processing biometrics
  @ReactMethod
  void process(double trustScoreThreshold, Boolean interactive, Promise promise) {
    try {
      // The promise is settled by whichever callback the SDK calls. `onError` passes only the
      // message, unlike the training calls, which use `rejectTrainingError`.
      sdkWrapper.process(trustScoreThreshold, interactive, new ProcessEvents() {
        @Override
        public void onProcessComplete(String json) {
          promise.resolve(json);
        }
      }, new ErrorEvents() {
        @Override
        public void onError(String module, String message) {
          promise.reject(new Exception(message));
        }
      });
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  // Get the trust score
  @ReactMethod
  void getTrustScore(String moduleName, Promise promise) {
    try {
      // Resolves with the SDK's raw JSON string, unparsed, unlike the `onTrustScoreUpdated` event
      // path.
      sdkWrapper.getTrustScore(moduleName, new TrustScoreEvents() {
        @Override
        public void onTrustScore(String json) {
          promise.resolve(json);
        }
      }, new ErrorEvents() {
        @Override
        public void onError(String module, String message) {
          promise.reject(new Exception(message));
        }
      });
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  // Cancel processing
  @ReactMethod
  public void cancelProcessing() {
    // Before init there is no processing to cancel, and no promise to report a failure.
    if (sdkWrapper != null) {
      sdkWrapper.cancelProcessing();
    }
  }

  @ReactMethod
  void trainingEnroll(int type, Promise promise) {
    try {
      // This only checks the runtime `RECORD_AUDIO` grant and never requests it. A voice
      // enrollment without the grant rejects before the SDK is called.
      if (isVoiceTrainingType(type) && !hasMicrophonePermission()) {
        promise.reject(MICROPHONE_PERMISSION_DENIED, MICROPHONE_PERMISSION_MESSAGE);
        return;
      }

      // An out-of-range `type` throws here and is rejected by the outer `catch`.
      sdkWrapper.trainingEnroll(TrainingType.values()[type], new TrainingEnrollEvents() {
        @Override
        public void onComplete(String path) {
          promise.resolve(path);
        }
      }, new ErrorEvents() {
        @Override
        public void onError(String module, String message) {
          rejectTrainingError(promise, module, message);
        }
      });
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  void trainingVerify(int type, Promise promise) {
    try {
      if (isVoiceTrainingType(type) && !hasMicrophonePermission()) {
        // Unlike `trainingEnroll`, a missing permission resolves as a failed verification, with
        // the error code inside `meta`. SDK errors below still reject.
        promise.resolve(
          makeTrainingFailureResult(
            "verify",
            MICROPHONE_PERMISSION_DENIED,
            MICROPHONE_PERMISSION_MESSAGE
          )
        );
        return;
      }

      sdkWrapper.trainingVerify(TrainingType.values()[type], new TrainingVerifyEvents() {
        @Override
        public void onComplete(String path, boolean isVerified, double score, String meta) {
          // Success returns the same four keys as `makeTrainingFailureResult`, with `meta` passed
          // through as the SDK's string.
          WritableMap map = Arguments.createMap();
          map.putString("path", path);
          map.putBoolean("isVerified", isVerified);
          map.putDouble("score", score);
          map.putString("meta", meta);
          promise.resolve(map);
        }
      }, new ErrorEvents() {
        @Override
        public void onError(String module, String message) {
          rejectTrainingError(promise, module, message);
        }
      });
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void trainingStopRecording(int type, Promise promise) {
    try {
      // The call is synchronous, so the promise resolves with null only after the wrapper returns.
      sdkWrapper.trainingStopRecording(TrainingType.values()[type]);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void trainingClearRecordings(int type, Promise promise) {
    try {
      // Also synchronous; a bad `type` or a missing wrapper rejects.
      sdkWrapper.trainingClearRecordings(TrainingType.values()[type]);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  void trainingGetRecordings(int type, Promise promise) {
    try {
      sdkWrapper.trainingGetRecordings(TrainingType.values()[type], new TrainingGetRecordingsEvents() {
        @Override
        public void onComplete(ArrayList<String> recordings) {
          WritableArray array = Arguments.createArray();
          // Recordings are copied in the order the SDK returns them; an empty list resolves to an
          // empty array.
          for (String recording : recordings) {
            array.pushString(recording);
          }
          promise.resolve(array);
        }
      }, new ErrorEvents() {
        @Override
        public void onError(String module, String message) {
          promise.reject(new Exception(message));
        }
      });
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  /**
   * Synchronized with `stopSensorRecording` and the lifecycle interrupt. If any config key read
   * throws, the promise is rejected before the SDK is called.
   */
  @ReactMethod
  public synchronized void startSensorRecording(ReadableMap configMap, Promise promise) {
    try {
      // The two byte limits are read as doubles and cast to `long`, because JS numbers arrive as
      // doubles and can exceed `int`. For example, `5000000000` casts to `5000000000L`.
      RawSensorRecordingConfigV1 config = new RawSensorRecordingConfigV1(
        configMap.getInt("schemaVersion"),
        configMap.getString("sessionId"),
        configMap.getString("participantId"),
        configMap.getString("activityLabel"),
        configMap.getString("studyLabel"),
        configMap.getString("appVersion"),
        configMap.getString("sdkVersion"),
        configMap.getString("platform"),
        configMap.getString("osVersion"),
        configMap.getString("deviceModel"),
        configMap.getString("startedWallClockIso"),
        configMap.getInt("requestedSamplingPeriodUs"),
        configMap.getInt("requestedMaxReportingLatencyUs"),
        configMap.getInt("queueCapacity"),
        configMap.getInt("maximumDurationSeconds"),
        (long) configMap.getDouble("minimumFreeStorageBytes"),
        (long) configMap.getDouble("projectedMaximumSessionBytes")
      );
      String sessionDirectory = sdkWrapper.startSensorRecording(config);
      // The flag is set only after the start returns, so a start that throws leaves it false and
      // lifecycle events will not try to stop it.
      rawSensorRecordingActive = true;
      promise.resolve(sessionDirectory);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public synchronized void stopSensorRecording(String requestedStatus, String reason, Promise promise) {
    try {
      RawSensorRecordingSummaryV1 summary = sdkWrapper.stopSensorRecording(requestedStatus, reason);
      // The flag is cleared only after a successful stop. If the stop throws, the flag stays set,
      // and a later pause, destroy or invalidation tries again with status `interrupted`.
      rawSensorRecordingActive = false;
      WritableMap map = Arguments.createMap();
      map.putInt("schemaVersion", summary.getSchemaVersion());
      map.putString("sessionId", summary.getSessionId());
      map.putString("status", summary.getStatus());
      map.putString("reason", summary.getReason());
      map.putString("sessionDirectory", summary.getSessionDirectory());
      map.putString("manifestPath", summary.getManifestPath());
      map.putString("eventPath", summary.getEventPath());
      // Counts are sent with `putDouble`, so JS receives plain numbers; integer values up to 2^53
      // stay exact.
      map.putDouble("capturedEvents", summary.getCapturedEvents());
      map.putDouble("enqueuedEvents", summary.getEnqueuedEvents());
      map.putDouble("persistedEvents", summary.getPersistedEvents());
      map.putDouble("droppedEvents", summary.getDroppedEvents());
      map.putDouble("accelerometerEvents", summary.getAccelerometerEvents());
      map.putDouble("gyroscopeEvents", summary.getGyroscopeEvents());
      map.putDouble("queueHighWaterMark", summary.getQueueHighWaterMark());
      map.putDouble("writeFailures", summary.getWriteFailures());
      map.putDouble("fileSizeBytes", summary.getFileSizeBytes());
      map.putBoolean("integrityPassed", summary.getIntegrityPassed());
      map.putString("finalizationState", summary.getFinalizationState());
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  // SDK configuration - get config JSON
  @ReactMethod
  public void getConfig(Promise promise) {
    try {
      // Resolves with the wrapper's JSON string as is; JS must parse it.
      String json = sdkWrapper.getConfig();

      // Successful completion
      promise.resolve(json);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  // SDK configuration - update config JSON
  @ReactMethod
  public void updateConfig(String json, Promise promise) {
    try {
      // The string goes to the wrapper unchanged. Any exception it throws, including on bad JSON,
      // becomes a rejection.
      sdkWrapper.updateConfig(json);

      // Successful completion
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }
  // SDK configuration - reset config JSON
  @ReactMethod
  public void resetConfig(String section, Promise promise) {
    try {
      // `section` is passed through unchanged, and the JSON the wrapper returns for it is resolved
      // as is.
      String json = sdkWrapper.resetConfig(section);

      // Successful completion
      promise.resolve(json);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  // Set sensor delivery mode
  @ReactMethod
  public void setSensorDeliveryMode(String modeString, Promise promise) {
    try {
      SensorDeliveryMode mode;
      // Matching is exact and case-sensitive, so `immediate` is rejected. A null string makes the
      // `switch` throw, which the `catch` turns into a rejection. Invalid modes are rejected
      // before `sdkWrapper` is touched.
      switch (modeString) {
        case "IMMEDIATE":
          mode = SensorDeliveryMode.IMMEDIATE;
          break;
        case "THROTTLED":
          mode = SensorDeliveryMode.THROTTLED;
          break;
        default:
          promise.reject(new Exception("Invalid sensor delivery mode: " + modeString));
          return;
      }

      sdkWrapper.setSensorDeliveryMode(mode);

      // Successful completion
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  // Get sensor delivery mode
  @ReactMethod
  public void getSensorDeliveryMode(Promise promise) {
    try {
      SensorDeliveryMode mode = sdkWrapper.getSensorDeliveryMode();
      String modeString;
      // A null mode makes the `switch` throw and reject. The `default` covers any constant other
      // than these two.
      switch (mode) {
        case IMMEDIATE:
          modeString = "IMMEDIATE";
          break;
        case THROTTLED:
          modeString = "THROTTLED";
          break;
        default:
          promise.reject(new Exception("Unknown sensor delivery mode"));
          return;
      }

      promise.resolve(modeString);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void startFaceDetectionCallbacks(Promise promise) {
    try {
      // Results arrive as `onFaceDetectionQuality` events through the callbacks registered in
      // `init`, not through this promise.
      sdkWrapper.startFaceDetectionCallbacks();
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void stopFaceDetectionCallbacks(Promise promise) {
    try {
      // Resolves once the wrapper returns; events may still be in flight over the WebSocket.
      sdkWrapper.stopFaceDetectionCallbacks();
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(e);
    }
  }
}
