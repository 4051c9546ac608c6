// Stand-in for React Native's com.facebook.react.bridge.ReactContext: the app context as the host and its modules share it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  /** Runs a JavaScriptModule call in the JavaScript runtime: (module, method, arguments). */
  public interface JSModuleInvoker {
    void invoke(String module, String method, Object[] args);
  }

  private enum LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }

  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityListeners = new CopyOnWriteArraySet<>();
  private volatile LifecycleState state = LifecycleState.BEFORE_CREATE;
  private volatile WeakReference<Activity> currentActivity;
  private volatile JSModuleInvoker jsInvoker;

  public ReactContext(Context base) {
    super(base);
  }

  public void setJSModuleInvoker(JSModuleInvoker invoker) {
    jsInvoker = invoker;
  }

  public boolean hasActiveReactInstance() {
    return jsInvoker != null;
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    JSModuleInvoker invoker = jsInvoker;
    if (invoker == null) throw new IllegalStateException("No active React instance");
    InvocationHandler handler = (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      invoker.invoke(type.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
      return null;
    };
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
  }

  public Activity getCurrentActivity() {
    WeakReference<Activity> ref = currentActivity;
    return ref == null ? null : ref.get();
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
    if (state == LifecycleState.RESUMED) listener.onHostResume();
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    state = LifecycleState.RESUMED;
    currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    state = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    state = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    currentActivity = null;
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
  }
}
