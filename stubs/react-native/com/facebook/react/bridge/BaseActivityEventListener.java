// Stand-in for React Native's com.facebook.react.bridge.BaseActivityEventListener: an ActivityEventListener that ignores them.
package com.facebook.react.bridge;

import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onNewIntent(Intent intent) {}
}
