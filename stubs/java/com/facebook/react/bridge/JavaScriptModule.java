// A plain stand-in for React Native's JavaScriptModule (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

/** Marks an interface whose calls go to the JS side; the host gives its implementation. */
public interface JavaScriptModule {
}
