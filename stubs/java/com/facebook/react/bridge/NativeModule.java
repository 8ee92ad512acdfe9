// A plain stand-in for React Native's NativeModule (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

/** A module that JS finds by its name. */
public interface NativeModule {
  /**
   * React Native's NativeModule also has initialize() and canOverrideExistingModule(); this one
   * has neither.
   */
  String getName();

  /** Called once when the host tears the bridge down. */
  void invalidate();
}
