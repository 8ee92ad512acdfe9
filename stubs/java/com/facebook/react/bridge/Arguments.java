// A plain stand-in for React Native's Arguments (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

/** Makes empty JS objects and arrays; here they are Java-only, not backed by native memory. */
public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new StandInMap();
  }

  public static WritableArray createArray() {
    return new StandInArray();
  }
}
