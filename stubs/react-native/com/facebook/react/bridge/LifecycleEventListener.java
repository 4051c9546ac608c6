// Stand-in for React Native's com.facebook.react.bridge.LifecycleEventListener: told of the host activity's resume/pause/destroy.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
