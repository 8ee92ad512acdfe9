// A plain stand-in for React Native's ReactContext (the RN runtime cannot run on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context that native modules and views get. Modules and JS modules come from the React
 * instance the host attaches; without one, getNativeModule and getJSModule throw.
 */
public class ReactContext extends ContextWrapper {

  /** Host side: what a live React instance (the bridge) gives this context. */
  public interface Instance {
    <T extends NativeModule> T getNativeModule(Class<T> moduleClass);

    <T extends JavaScriptModule> T getJSModule(Class<T> jsModuleClass);

    boolean isActive();
  }

  /** State shared by an application context and the themed contexts made from it. */
  private static final class Shared {
    final Set<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * The activity is held strongly, while React Native's ReactContext keeps the current activity
     * through a WeakReference.
     */
    volatile Activity currentActivity;
    volatile boolean resumed;
    volatile Instance instance;
  }

  private final Shared shared;

  public ReactContext(Context base) {
    super(base);
    shared = new Shared();
  }

  /** A context over another base that shares the given context's instance, activity and listeners. */
  protected ReactContext(Context base, ReactContext sharesWith) {
    super(base);
    shared = sharesWith.shared;
  }

  /** Host side: attaches the React instance and the activity in front. */
  public void initializeWithInstance(Instance instance, Activity currentActivity) {
    shared.instance = instance;
    shared.currentActivity = currentActivity;
  }

  public boolean hasActiveCatalystInstance() {
    Instance instance = shared.instance;
    return instance != null && instance.isActive();
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    return requireInstance("native module " + moduleClass.getSimpleName()).getNativeModule(moduleClass);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsModuleClass) {
    return requireInstance("JS module " + jsModuleClass.getSimpleName()).getJSModule(jsModuleClass);
  }

  private Instance requireInstance(String what) {
    Instance instance = shared.instance;
    if (instance == null) {
      throw new IllegalStateException("Tried to get " + what + " before the React instance was set up");
    }
    return instance;
  }

  public Activity getCurrentActivity() {
    return shared.currentActivity;
  }

  /** A listener added while the host is resumed is told onHostResume at once (on the UI thread). */
  public void addLifecycleEventListener(final LifecycleEventListener listener) {
    shared.listeners.add(listener);
    if (shared.resumed) {
      runOnUiQueueThread(() -> {
        if (shared.listeners.contains(listener)) {
          listener.onHostResume();
        }
      });
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    shared.listeners.remove(listener);
  }

  /** Host side: the activity came to the front. */
  public void onHostResume(Activity activity) {
    shared.currentActivity = activity;
    shared.resumed = true;
    for (LifecycleEventListener listener : shared.listeners) {
      listener.onHostResume();
    }
  }

  /** Host side: the activity left the front. */
  public void onHostPause() {
    shared.resumed = false;
    for (LifecycleEventListener listener : shared.listeners) {
      listener.onHostPause();
    }
  }

  /** Host side: the activity is destroyed; there is no current activity afterwards. */
  public void onHostDestroy() {
    shared.resumed = false;
    for (LifecycleEventListener listener : shared.listeners) {
      listener.onHostDestroy();
    }
    shared.currentActivity = null;
  }

  /** Runs now when called on the main (UI) thread, else posts to it. */
  public void runOnUiQueueThread(Runnable runnable) {
    Looper main = Looper.getMainLooper();
    // When already on the main thread the runnable runs inline here; React Native's UI queue posts
    // it even then, so it runs only after the caller returns.
    if (Looper.myLooper() == main) {
      runnable.run();
    } else {
      new Handler(main).post(runnable);
    }
  }
}
