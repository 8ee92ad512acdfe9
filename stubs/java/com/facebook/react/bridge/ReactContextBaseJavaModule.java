// A plain stand-in for React Native's ReactContextBaseJavaModule (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;

/** A native module that keeps the application context it was built with. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * Unlike React Native's class, no getReactApplicationContext accessor exposes this context.
   */
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  /** The activity in front, or null. */
  protected final Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  @Override
  public void invalidate() {
  }
}
