// Stand-in for React Native's com.facebook.react.ReactHost: the React instance an activity drives.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?
  fun start()
  fun onHostResume(activity: Activity?)
  fun onHostPause(activity: Activity?)
  fun onHostDestroy(activity: Activity?)
  fun onNewIntent(intent: Intent)
}
