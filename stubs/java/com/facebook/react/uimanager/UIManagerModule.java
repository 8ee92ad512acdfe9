// A plain stand-in for React Native's UIManagerModule (the RN runtime cannot run on a JVM).
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * The host's UI manager module. Its event dispatcher hands each event at once, on the calling
 * thread, to the JS side's RCTEventEmitter.
 */
public class UIManagerModule extends ReactContextBaseJavaModule {
  public static final String NAME = "UIManager";

  private final EventDispatcher eventDispatcher;

  public UIManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // React Native's dispatcher instead queues events, merges those that can coalesce and sends
    // them later.
    eventDispatcher = event -> event.dispatch(reactContext.getJSModule(RCTEventEmitter.class));
  }

  @Override
  public String getName() {
    return NAME;
  }

  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }
}
