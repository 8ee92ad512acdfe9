// A plain stand-in for React Native's DeviceEventManagerModule (the RN runtime cannot run on a JVM).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/** Holds the JS module through which native code emits device events. */
public final class DeviceEventManagerModule {
  /**
   * React Native's class is a native module, but this one only holds the interface.
   */
  private DeviceEventManagerModule() {
  }

  /** The JS side's device event emitter; the host hands each emit to its receivers. */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
