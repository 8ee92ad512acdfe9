/*
 * Registers TouchEventViewNative with React Native under the name TouchEventViewNative, creating
 * one view per JS element. It also exports the three finger events as direct events, so JS
 * handlers receive them.
 */
package com.welnorio.trustsdk.reactnative;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

public class TouchEventViewNativeManager extends SimpleViewManager<TouchEventViewNative> {
  public static final String REACT_CLASS = "TouchEventViewNative";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected TouchEventViewNative createViewInstance(ThemedReactContext reactContext) {
    return new TouchEventViewNative(reactContext);
  }

  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {

    // Each key must match the eventName passed to TouchEvent; registrationName is the JS prop name
    // that gets the event.
    return MapBuilder.<String, Object>builder()
            .put("onFingerDown", MapBuilder.of("registrationName", "onFingerDown"))
            .put("onFingerMove", MapBuilder.of("registrationName", "onFingerMove"))
            .put("onFingerUp", MapBuilder.of("registrationName", "onFingerUp"))
            .build();
  }
}
