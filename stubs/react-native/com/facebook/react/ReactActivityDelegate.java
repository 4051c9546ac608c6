// Stand-in for React Native's com.facebook.react.ReactActivityDelegate: drives the app's React host from the activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) loadApp(mainComponentName);
  }

  protected void loadApp(String appKey) {
    getReactHost().start();
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onPause() {
    getReactHost().onHostPause(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }

  public boolean onNewIntent(Intent intent) {
    getReactHost().onNewIntent(intent);
    return true;
  }
}
