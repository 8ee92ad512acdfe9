// A plain stand-in for React Native's Promise (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

/** The JS promise of a module call; only its first outcome counts. */
public interface Promise {
  /**
   * React Native's Promise has more reject overloads, such as reject(code, throwable) and ones
   * that take a WritableMap of user info; this one has only these three.
   */
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);

  void reject(Throwable throwable);
}
