// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap: Java-backed (the real one holds a JNI map).
package com.facebook.react.bridge

open class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getString(name: String): String? = values[name] as String?
  override fun getType(name: String): ReadableType = when (val value = values[name]) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    is List<*> -> ReadableType.Array
    else -> throw IllegalStateException("Unknown type " + value.javaClass)
  }
  override fun keySetIterator(): ReadableMapKeySetIterator = object : ReadableMapKeySetIterator {
    private val keys = values.keys.toList().iterator()
    override fun hasNextKey() = keys.hasNext()
    override fun nextKey() = keys.next()
  }
  override fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(LinkedHashMap()) { (_, value) -> plain(value) }

  override fun putNull(key: String) { values[key] = null }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  /** Arrays are kept as Java lists (the app builds none itself; they come from makeNativeMap and from JS). */
  fun putList(key: String, value: List<Any?>?) { values[key] = value }

  override fun toString() = values.toString()

  companion object {
    /** A value as JavaScript sees it, in plain Java: maps, lists, numbers as doubles. */
    @JvmStatic fun plain(value: Any?): Any? = when (value) {
      is ReadableMap -> value.toHashMap()
      is List<*> -> value.map { plain(it) }
      is Number -> value.toDouble()
      else -> value
    }
  }
}
