/*
 * Carries one touch gesture to JS as a React Native view event, returning the name and payload map
 * given to the constructor.
 */
package com.welnorio.trustsdk.reactnative;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public class TouchEvent extends Event<TouchEvent> {

  private final String eventName;
  private final WritableMap event;

  public TouchEvent(int viewTag, String eventName, WritableMap event) {
    super(viewTag);
    this.eventName = eventName;
    this.event = event;
  }

  @Override
  public String getEventName() {
    return eventName;
  }

  @Override
  public WritableMap getEventData() {
    return event;
  }
}
