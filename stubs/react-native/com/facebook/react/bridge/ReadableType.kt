// Stand-in for React Native's com.facebook.react.bridge.ReadableType.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }
