/*
 * Builds the React Native host from the autolinked packages plus PosDevicePackage. On process
 * start it initializes the terminal, sets the release level, loads React Native and notifies Expo
 * modules. A tap-to-pay process skips all of this.
 */
package com.ixvitor.pos.local

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.ixvitor.pos.local.device.PosDevicePackage
import com.ixvitor.pos.local.device.PosRuntimeMode
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily, so the package list is assembled only when the host is first read.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(applicationContext, PackageList(this).packages.apply {
      add(PosDevicePackage())
    })
  }

  override fun onCreate() {
    super.onCreate()
    if (PosRuntimeMode.isTapToPayProcess()) return
    PosRuntimeMode.initializeTerminal(this)
    // "stable" upper-cases to "STABLE", so this gives ReleaseLevel.STABLE, and the catch falls
    // back to the same value.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
