/*
 * Turns the finger-down, move and up callbacks of TouchEventView into React Native events aimed at
 * this view. The view registers itself as its own listener. Each callback builds a map with the
 * event name, timestamp and x/y coordinates and sends it through the UIManagerModule event
 * dispatcher.
 */
package com.welnorio.trustsdk.reactnative;

import android.content.Context;

import com.welnorio.trustsdk.TouchEventView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

public class TouchEventViewNative extends TouchEventView implements TouchEventView.TouchEventListener {
  public TouchEventViewNative(Context context) {
    super(context);
    setTouchEventListener(this);
  }

  @Override
  public void onFingerDown(Event event) {
    dispatchEvent("onFingerDown", event);
  }

  @Override
  public void onFingerMove(Event event) {
    dispatchEvent("onFingerMove", event);
  }

  @Override
  public void onFingerUp(Event event) {
    dispatchEvent("onFingerUp", event);
  }

  private void dispatchEvent(String eventName, Event touchEvent) {
    // The cast assumes the view was created with a React context, as the view manager does; any
    // other Context throws ClassCastException.
    ReactContext reactContext = (ReactContext) getContext();
    WritableMap event = Arguments.createMap();

    event.putString("eventName", eventName);
    // The timestamp is sent as a string, while the coordinates go out as doubles.
    event.putString("timestamp", touchEvent.timestamp);
    event.putDouble("x", touchEvent.x);
    event.putDouble("y", touchEvent.y);

    UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
    // When the UIManagerModule is not available, the event is dropped without notice.
    if (uiManager != null) {
      EventDispatcher eventDispatcher = uiManager.getEventDispatcher();
      eventDispatcher.dispatchEvent(
        new TouchEvent(
              getId(),
              eventName,
              event
            ));
    }
  }
}
