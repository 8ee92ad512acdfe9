// A plain stand-in for React Native's RCTEventEmitter (the RN runtime cannot run on a JVM).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

/** The JS side's receiver of view events; the host hands each event to its receivers. */
public interface RCTEventEmitter extends JavaScriptModule {
  /**
   * React Native's interface also has receiveTouches.
   */
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
