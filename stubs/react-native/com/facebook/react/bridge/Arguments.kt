// Stand-in for React Native's com.facebook.react.bridge.Arguments: makes Java-backed maps (the real ones load JNI libraries).
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic fun makeNativeMap(objects: Map<String, Any?>?): WritableNativeMap {
    val map = WritableNativeMap()
    objects?.forEach { (key, value) ->
      when (val native = makeNativeObject(value)) {
        null -> map.putNull(key)
        is Boolean -> map.putBoolean(key, native)
        is Int -> map.putInt(key, native)
        is Number -> map.putDouble(key, native.toDouble())
        is String -> map.putString(key, native)
        is ReadableMap -> map.putMap(key, native)
        is List<*> -> map.putList(key, native)
        else -> throw IllegalArgumentException("Could not convert " + native.javaClass)
      }
    }
    return map
  }

  private fun makeNativeObject(value: Any?): Any? = when (value) {
    is Map<*, *> -> makeNativeMap(value.entries.associate { it.key as String to it.value })
    is List<*> -> value.map { makeNativeObject(it) }
    is Array<*> -> value.map { makeNativeObject(it) }
    is Byte, is Short -> (value as Number).toInt()
    else -> value
  }

  /** What a promise may carry to JavaScript, as the bridge accepts it. */
  internal fun fromJava(value: Any?): Any? = when (value) {
    null, is Boolean, is String, is ReadableMap -> value
    is Number -> value.toDouble()
    else -> throw IllegalArgumentException("Cannot convert argument of type " + value.javaClass)
  }
}
