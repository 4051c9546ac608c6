// Stand-in for React Native's com.facebook.react.bridge.ActivityEventListener: told of new intents the activity receives.
package com.facebook.react.bridge;

import android.content.Intent;

public interface ActivityEventListener {
  void onNewIntent(Intent intent);
}
