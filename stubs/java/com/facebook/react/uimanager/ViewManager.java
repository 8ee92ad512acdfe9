// A plain stand-in for React Native's ViewManager (the RN runtime cannot run on a JVM).
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

/** Makes the native views that JS names by getName(); props are set through its @ReactProp methods. */
public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Host side: a new view whose id is its React tag. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    // Only the view is made and its id set; React Native's createView also applies initial props
    // and state.
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Host side: the view is gone from the UI. */
  public void onDropViewInstance(T view) {
  }

  /** Direct events the views send: event name to {@code {registrationName: JS prop}}. */
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
