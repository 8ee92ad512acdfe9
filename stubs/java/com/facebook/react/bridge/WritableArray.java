// A plain stand-in for React Native's WritableArray (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A JS array built in Java. */
public interface WritableArray {
  /**
   * React Native's WritableArray also has pushInt, pushDouble, pushBoolean and pushNull.
   */
  void pushString(String value);

  void pushMap(ReadableMap value);

  /** Nested objects come as HashMaps, arrays as ArrayLists, numbers as Doubles. */
  ArrayList<Object> toArrayList();
}
