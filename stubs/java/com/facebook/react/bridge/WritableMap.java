// A plain stand-in for React Native's WritableMap (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

/** A JS object built in Java. */
public interface WritableMap extends ReadableMap {
  /**
   * React Native's WritableMap also has putNull and putArray.
   */
  void putString(String key, String value);

  void putInt(String key, int value);

  void putDouble(String key, double value);

  void putBoolean(String key, boolean value);

  void putMap(String key, ReadableMap value);
}
