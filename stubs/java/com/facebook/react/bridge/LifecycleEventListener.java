// A plain stand-in for React Native's LifecycleEventListener (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

/** Told when the host activity resumes, pauses or is destroyed. */
public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
