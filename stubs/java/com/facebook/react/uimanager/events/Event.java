// A plain stand-in for React Native's uimanager Event (the RN runtime cannot run on a JVM).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/** An event of the view with a tag, sent to JS by name with its data. */
public abstract class Event<T extends Event> {
  /**
   * React Native's Event also carries a surface id and a timestamp and supports coalescing, which
   * are absent here.
   */
  private final int viewTag;

  protected Event(int viewTag) {
    this.viewTag = viewTag;
  }

  public final int getViewTag() {
    return viewTag;
  }

  public abstract String getEventName();

  /** The data sent with the event; none by default. */
  protected WritableMap getEventData() {
    return null;
  }

  /** Sends the event to JS: by default its view tag, name and data. */
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), getEventData());
  }
}
