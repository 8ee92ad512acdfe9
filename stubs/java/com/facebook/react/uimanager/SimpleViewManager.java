// A plain stand-in for React Native's SimpleViewManager (the RN runtime cannot run on a JVM).
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager for views whose children JS does not manage. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
