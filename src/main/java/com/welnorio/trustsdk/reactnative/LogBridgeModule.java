package com.welnorio.trustsdk.reactnative;

import com.welnorio.trustsdk.JSLogForwarder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

/**
 * Native module exposing {@code log(level, message)} to the JS side.
 */
@ReactModule(name = LogBridgeModule.NAME)
public class LogBridgeModule extends ReactContextBaseJavaModule {

  /**
   * JS looks this module up by this name, so it must match the JS side.
   */
  public static final String NAME = "CELogBridge";

  public LogBridgeModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Forwards a single JS log line to the native log forwarder.
   *
   * @param level   the log level name
   * @param message the JS-side log line
   */
  @ReactMethod
  public void log(String level, String message) {
    // Runs on the React Native modules thread. Level and message are passed on unchanged.
    JSLogForwarder.getInstance().log(level, message);
  }
}
