// Stand-in for React Native's com.facebook.react.ReactNativeApplicationEntryPoint: loads React Native into the app process.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded with; null until loadReactNative ran (no host starts before). */
  @Volatile @JvmStatic var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
