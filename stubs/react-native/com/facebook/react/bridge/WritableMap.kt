// Stand-in for React Native's com.facebook.react.bridge.WritableMap (the members the app calls).
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putNull(key: String)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
}
