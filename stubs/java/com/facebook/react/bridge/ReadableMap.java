// A plain stand-in for React Native's ReadableMap (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

import java.util.HashMap;

/** A JS object handed to Java. A missing key throws; numbers are JS numbers (doubles). */
public interface ReadableMap {
  /**
   * React Native's ReadableMap also has hasKey, isNull, getBoolean and getMap.
   */
  int getInt(String name);

  double getDouble(String name);

  String getString(String name);

  /** Nested objects come as HashMaps, arrays as ArrayLists, numbers as Doubles. */
  HashMap<String, Object> toHashMap();
}
