// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule: the JS event emitter interface.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

object DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
