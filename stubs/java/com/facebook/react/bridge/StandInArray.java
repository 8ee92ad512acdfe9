// A plain stand-in for React Native's WritableNativeArray (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A JS array kept in Java; toString is the array's JSON text, as React Native's native arrays give. */
public final class StandInArray implements WritableArray {
  private final List<Object> items = new ArrayList<>();

  /**
   * React Native's arrays have no such method; it converts a host list, each Number becomes a
   * Double and nested maps and lists are converted recursively.
   */
  static StandInArray fromJs(List<?> jsArray) {
    StandInArray array = new StandInArray();
    for (Object item : jsArray) {
      array.items.add(StandInMap.fromJsValue(item));
    }
    return array;
  }

  List<Object> items() {
    return items;
  }

  /** Nested objects come as HashMaps, arrays as ArrayLists, numbers as Doubles. */
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> copy = new ArrayList<>();
    for (Object item : items) {
      copy.add(StandInMap.toJava(item));
    }
    return copy;
  }

  @Override
  public void pushString(String value) {
    items.add(value);
  }

  @Override
  public void pushMap(ReadableMap value) {
    items.add(value);
  }

  @Override
  public String toString() {
    StringBuilder json = new StringBuilder();
    StandInMap.writeJson(json, this);
    return json.toString();
  }
}
