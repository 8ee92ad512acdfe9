// A plain stand-in for React Native's EventDispatcher (the RN runtime cannot run on a JVM).
package com.facebook.react.uimanager.events;

/** Sends view events to JS. */
public interface EventDispatcher {
  /**
   * React Native's interface also has listener methods.
   */
  void dispatchEvent(Event event);
}
