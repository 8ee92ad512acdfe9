// A plain stand-in for the React Native host: its instance manager, bridge and JS side (the RN runtime cannot run on a JVM).
package com.facebook.react;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.StandInMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The React Native host's part, kept small: it loads a {@link ReactPackage} for an activity, calls
 * {@code @ReactMethod}s by their JS name with JS values, creates views and sets {@code @ReactProp}s,
 * hands device events and view events to the receivers the caller registers, and drives the
 * lifecycle and teardown. Calls run on the calling thread; events reach receivers on the thread
 * that sends them.
 */
public final class ReactHostStandIn {

  /** JS side of RCTDeviceEventEmitter: one device event with its data (a WritableMap, a String...). */
  public interface DeviceEventReceiver {
    void onDeviceEvent(String eventName, Object data);
  }

  /** JS side of RCTEventEmitter: one event of the view with this tag. */
  public interface ViewEventReceiver {
    void onViewEvent(int viewTag, String eventName, WritableMap data);
  }

  private final Activity activity;
  private final ReactApplicationContext reactContext;
  private final ThemedReactContext themedContext;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  private final Map<NativeModule, Map<String, Method>> methodsByModule = new HashMap<>();
  private final Map<View, ViewManager> managerByView = new HashMap<>();
  private final List<DeviceEventReceiver> deviceEventReceivers = new CopyOnWriteArrayList<>();
  private final List<ViewEventReceiver> viewEventReceivers = new CopyOnWriteArrayList<>();
  private FrameLayout rootView;
  private int nextViewTag = 2;
  private volatile boolean active;

  /**
   * Builds the modules (with the host's UIManager module) and view managers of the package, then
   * makes the instance live with the activity as current activity. As with React Native, a plain
   * package's modules are built before the instance is live, so what they emit while being built
   * does not reach JS.
   */
  public ReactHostStandIn(Activity activity, ReactPackage reactPackage) {
    this.activity = activity;
    reactContext = new ReactApplicationContext(activity);
    addModule(new UIManagerModule(reactContext));
    for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
      addModule(module);
    }
    for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
      if (viewManagers.put(manager.getName(), manager) != null) {
        throw new IllegalStateException("Two view managers named " + manager.getName());
      }
    }
    themedContext = new ThemedReactContext(reactContext, activity);
    reactContext.initializeWithInstance(new Instance(), activity);
    active = true;
  }

  private void addModule(NativeModule module) {
    if (modules.put(module.getName(), module) != null) {
      throw new IllegalStateException("Two native modules named " + module.getName());
    }
  }

  public ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  /** The native modules by JS name, UIManager included. */
  public Map<String, NativeModule> getNativeModules() {
    return Collections.unmodifiableMap(modules);
  }

  /** The view managers by JS name. */
  public Map<String, ViewManager> getViewManagers() {
    return Collections.unmodifiableMap(viewManagers);
  }

  public void onDeviceEvent(DeviceEventReceiver receiver) {
    deviceEventReceivers.add(receiver);
  }

  public void onViewEvent(ViewEventReceiver receiver) {
    viewEventReceivers.add(receiver);
  }

  // ---- module calls ----

  /**
   * Calls {@code moduleName.method(jsArgs...)} as JS would. JS numbers (any Number here) become
   * int/Integer (truncated), double/Double or float/Float; JS booleans boolean/Boolean; strings
   * String; objects (java.util.Map) a ReadableMap; null a boxed or object parameter's null. When the
   * method's last parameter is a Promise, the host appends one and returns it; otherwise it returns
   * null. An exception thrown by the method is rethrown.
   */
  public JsPromise call(String moduleName, String method, Object... jsArgs) {
    if (!active) {
      throw new IllegalStateException("The React instance is invalidated");
    }
    NativeModule module = modules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module named " + moduleName);
    }
    Method target = reactMethods(module).get(method);
    if (target == null) {
      throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + method);
    }
    Class<?>[] types = target.getParameterTypes();
    boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
    int jsCount = withPromise ? types.length - 1 : types.length;
    Object[] javaArgs = jsArgs == null ? new Object[] {null} : jsArgs;
    if (javaArgs.length != jsCount) {
      throw new IllegalArgumentException(moduleName + "." + method + " got " + javaArgs.length
        + " arguments, expected " + jsCount);
    }
    Object[] args = new Object[types.length];
    for (int i = 0; i < jsCount; i++) {
      args[i] = fromJs(javaArgs[i], types[i], null, moduleName + "." + method + " argument " + i);
    }
    JsPromise promise = null;
    if (withPromise) {
      promise = new JsPromise();
      args[jsCount] = promise;
    }
    // The method runs on the caller's thread and finishes before call returns; React Native
    // instead queues each call on its native-modules thread and returns to JS at once.
    invoke(target, module, args, null);
    return promise;
  }

  /** The module's own @ReactMethods by name; as in React Native, a name may be used once. */
  private Map<String, Method> reactMethods(NativeModule module) {
    Map<String, Method> methods = methodsByModule.get(module);
    if (methods == null) {
      methods = new HashMap<>();
      for (Method method : module.getClass().getDeclaredMethods()) {
        if (method.isAnnotationPresent(ReactMethod.class)) {
          // React Native also refuses a second method of the same name, but it throws
          // IllegalArgumentException rather than IllegalStateException.
          if (methods.put(method.getName(), method) != null) {
            throw new IllegalStateException("Method " + method.getName() + " of " + module.getName()
              + " is registered twice");
          }
          method.setAccessible(true);
        }
      }
      methodsByModule.put(module, methods);
    }
    return methods;
  }

  /** Converts a JS value to a parameter type; {@code reset} is the primitive default for a null prop. */
  private static Object fromJs(Object value, Class<?> type, Object reset, String where) {
    if (value == null) {
      if (!type.isPrimitive()) {
        return null;
      }
      if (reset == null) {
        throw new IllegalArgumentException(where + ": null for " + type.getName());
      }
      value = reset;
    }
    if (type == boolean.class || type == Boolean.class) {
      if (value instanceof Boolean) {
        return value;
      }
    } else if (type == int.class || type == Integer.class) {
      if (value instanceof Number) {
        return (int) ((Number) value).doubleValue();
      }
    } else if (type == double.class || type == Double.class) {
      if (value instanceof Number) {
        return ((Number) value).doubleValue();
      }
    } else if (type == float.class || type == Float.class) {
      if (value instanceof Number) {
        return (float) ((Number) value).doubleValue();
      }
    } else if (type == String.class) {
      if (value instanceof String) {
        return value;
      }
    } else if (type == ReadableMap.class) {
      if (value instanceof ReadableMap) {
        return value;
      }
      if (value instanceof Map) {
        return StandInMap.fromJs((Map<?, ?>) value);
      }
    } else {
      // Parameter types that React Native also accepts, such as ReadableArray, Callback and
      // Dynamic, end up here and throw.
      throw new IllegalArgumentException(where + ": parameter type " + type.getName()
        + " is not one JS values convert to");
    }
    throw new IllegalArgumentException(where + ": expected " + type.getSimpleName() + ", got "
      + value.getClass().getSimpleName() + " " + value);
  }

  private static void invoke(Method method, Object target, Object[] args, String propError) {
    try {
      method.invoke(target, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (propError != null) {
        throw new IllegalArgumentException(propError, cause);
      }
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new RuntimeException(cause);
    }
  }

  // ---- views ----

  /**
   * Creates a view by its manager's name and adds it to the host's root view, which is the
   * activity's content (made on the first call). The view's id is its React tag (2, 4, 6...).
   */
  public View createView(String managerName) {
    ViewManager manager = viewManagers.get(managerName);
    if (manager == null) {
      throw new IllegalArgumentException("No view manager named " + managerName);
    }
    if (rootView == null) {
      rootView = new FrameLayout(activity);
      activity.setContentView(rootView);
    }
    int tag = nextViewTag;
    nextViewTag += 2;
    View view = manager.createView(tag, themedContext);
    // Every view fills the whole root and sits beside the others; React Native nests each view
    // under the parent JS names and sizes it from its computed layout.
    rootView.addView(view, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    managerByView.put(view, manager);
    return view;
  }

  /**
   * Sets a prop by its @ReactProp name; null resets it (defaultBoolean for a boolean, 0 for a number).
   * A setter's exception comes wrapped, naming the prop and the manager.
   */
  public void setProp(View view, String propName, Object jsValue) {
    ViewManager manager = managerByView.get(view);
    if (manager == null) {
      throw new IllegalArgumentException("The view was not made by this host");
    }
    for (Method method : manager.getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop == null || !prop.name().equals(propName)) {
        continue;
      }
      Class<?> type = method.getParameterTypes()[1];
      Object reset = null;
      if (type == boolean.class) {
        reset = prop.defaultBoolean();
      } else if (type == int.class || type == float.class || type == double.class) {
        // Every numeric prop resets to zero here; React Native resets to the annotation's
        // defaultInt, defaultFloat or defaultDouble.
        reset = 0.0;
      }
      Object value = fromJs(jsValue, type, reset, manager.getName() + "." + propName);
      invoke(method, manager, new Object[] {view, value},
        "Error while updating property '" + propName + "' of a view managed by: " + manager.getName());
      return;
    }
    throw new IllegalArgumentException("No @ReactProp " + propName + " in " + manager.getName());
  }

  /** Removes the view from the root view (it is detached from the window) and drops it. */
  public void dropView(View view) {
    ViewManager manager = managerByView.remove(view);
    if (manager == null) {
      throw new IllegalArgumentException("The view was not made by this host");
    }
    rootView.removeView(view);
    manager.onDropViewInstance(view);
  }

  // ---- lifecycle ----

  public void resume() {
    reactContext.onHostResume(activity);
  }

  public void pause() {
    reactContext.onHostPause();
  }

  public void destroy() {
    reactContext.onHostDestroy();
  }

  /**
   * Tears the bridge down: the instance stops being active (JS module calls are dropped from now
   * on), then each native module's invalidate() runs.
   */
  public void invalidate() {
    if (!active) {
      return;
    }
    active = false;
    for (NativeModule module : modules.values()) {
      // Each invalidate() runs in turn on the calling thread, while React Native runs them on its
      // native-modules thread.
      module.invalidate();
    }
  }

  private final class Instance implements ReactContext.Instance {
    /**
     * Receivers run synchronously on the emitting thread; React Native queues JS module calls such
     * as these onto its JS thread.
     */
    private final RCTDeviceEventEmitter deviceEventEmitter = (eventName, data) -> {
      if (active) {
        for (DeviceEventReceiver receiver : deviceEventReceivers) {
          receiver.onDeviceEvent(eventName, data);
        }
      }
    };

    private final RCTEventEmitter eventEmitter = (targetTag, eventName, event) -> {
      if (active) {
        for (ViewEventReceiver receiver : viewEventReceivers) {
          receiver.onViewEvent(targetTag, eventName, event);
        }
      }
    };

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
      for (NativeModule module : modules.values()) {
        if (moduleClass.isInstance(module)) {
          return moduleClass.cast(module);
        }
      }
      return null;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsModuleClass) {
      if (jsModuleClass == RCTDeviceEventEmitter.class) {
        return jsModuleClass.cast(deviceEventEmitter);
      }
      if (jsModuleClass == RCTEventEmitter.class) {
        return jsModuleClass.cast(eventEmitter);
      }
      // React Native gives any JavaScriptModule interface a proxy that forwards its calls to JS;
      // here only the two event emitters exist, and any other module throws.
      throw new IllegalArgumentException("The JS side has no module " + jsModuleClass.getName());
    }

    @Override
    public boolean isActive() {
      return active;
    }
  }

  /** The promise handed to a module method: its outcome, as JS would see it settle. */
  public static final class JsPromise implements Promise {
    /** The code and message React Native gives a rejection that names none. */
    public static final String DEFAULT_CODE = "EUNSPECIFIED";
    public static final String DEFAULT_MESSAGE = "Error not specified.";

    private final CountDownLatch settledLatch = new CountDownLatch(1);
    private boolean resolved;
    private Object value;
    private String code;
    private String message;
    private Throwable throwable;

    @Override
    public void resolve(Object value) {
      synchronized (this) {
        if (isSettled()) {
          return;
        }
        this.resolved = true;
        this.value = value;
      }
      settledLatch.countDown();
    }

    @Override
    public void reject(String code, String message) {
      reject(code, message, null);
    }

    @Override
    public void reject(Throwable throwable) {
      reject(null, throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      synchronized (this) {
        if (isSettled()) {
          return;
        }
        this.code = code != null ? code : DEFAULT_CODE;
        this.message = message != null ? message : DEFAULT_MESSAGE;
        this.throwable = throwable;
      }
      settledLatch.countDown();
    }

    public synchronized boolean isSettled() {
      return resolved || code != null;
    }

    public synchronized boolean isResolved() {
      return resolved;
    }

    public synchronized boolean isRejected() {
      return code != null;
    }

    /** The resolved value as the module gave it (a String, a WritableMap, a WritableArray, null). */
    public synchronized Object value() {
      return value;
    }

    public synchronized String code() {
      return code;
    }

    public synchronized String message() {
      return message;
    }

    public synchronized Throwable throwable() {
      return throwable;
    }

    /**
     * Waits up to the timeout for an outcome; true once settled. It does not run the main looper:
     * an outcome posted there needs the caller to idle it.
     */
    public boolean await(long timeoutMillis) throws InterruptedException {
      return settledLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized String toString() {
      if (resolved) {
        return "resolved " + value;
      }
      if (code != null) {
        return "rejected " + code + ": " + message;
      }
      return "pending";
    }
  }
}
