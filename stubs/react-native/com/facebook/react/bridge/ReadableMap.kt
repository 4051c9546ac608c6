// Stand-in for React Native's com.facebook.react.bridge.ReadableMap (the members the app calls, and toHashMap for the host).
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getString(name: String): String?
  fun getType(name: String): ReadableType
  fun keySetIterator(): ReadableMapKeySetIterator
  fun toHashMap(): HashMap<String, Any?>
}

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean
  fun nextKey(): String
}
