/*
 * Registers the SDK with a React Native host. It hands over two native modules, one of which is
 * the SDK module that JS calls, and two view managers. The host calls each factory method with its
 * application context.
 */
package com.welnorio.trustsdk.reactnative;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The package the React Native host loads: the SDK module, the JS log bridge and the two views.
 */
public class TrustPackage implements ReactPackage {

  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    // A fresh list is built on every call, so each call yields new module instances.
    List<NativeModule> modules = new ArrayList<>();
    // TrustModule starts the WebSocket server as it is built.
    modules.add(new TrustModule(reactContext));
    // Both modules get the same reactContext that the host passed in.
    modules.add(new LogBridgeModule(reactContext));
    return modules;
  }

  @NonNull
  @Override
  public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
    // The view managers take no context and are created anew on each call.
    List<ViewManager> managers = new ArrayList<>();
    managers.add(new TouchEventViewNativeManager());
    managers.add(new FaceRecognitionCameraViewManager());
    return managers;
  }
}
