// A plain stand-in for React Native's ReactApplicationContext (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

import android.content.Context;

/** The application-wide React context that native modules and view managers are built with. */
public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
