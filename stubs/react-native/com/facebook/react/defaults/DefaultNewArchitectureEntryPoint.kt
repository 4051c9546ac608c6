// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint: the New Architecture settings.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** Fabric is on in every release level of the New Architecture. */
  @JvmStatic val fabricEnabled: Boolean
    get() = true
}
