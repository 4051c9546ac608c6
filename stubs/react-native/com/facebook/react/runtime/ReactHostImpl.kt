// Stand-in for React Native's com.facebook.react.runtime.ReactHostImpl: makes the React context and the native modules
// from the app's packages, drives their lifecycle, invokes @ReactMethods and runs JavaScript (Rhino) in place of Hermes.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ReactHostImpl(private val context: Context, private val packages: List<ReactPackage>) : ReactHost {
  @Volatile private var reactContext: ReactApplicationContext? = null
  private var modules: Map<String, NativeModule> = emptyMap()
  private val nativeThread = Executors.newSingleThreadExecutor { Thread(it, "mqt_native_modules").apply { isDaemon = true } }
  @Volatile private var runtime: JSRuntime? = null

  /** Told of every event a module emits: (event name, body as plain maps and lists). */
  val eventObservers = CopyOnWriteArrayList<(String, Any?) -> Unit>()

  override val currentReactContext: ReactContext? get() = reactContext

  @Synchronized override fun start() {
    if (reactContext != null) return
    checkNotNull(ReactNativeApplicationEntryPoint.loadedReleaseLevel) { "React Native was not loaded" }
    val created = ReactApplicationContext(context)
    created.setJSModuleInvoker { module, method, args ->
      if (module == "RCTDeviceEventEmitter" && method == "emit") {
        val name = args[0] as String
        val body = WritableNativeMap.plain(args.getOrNull(1))
        eventObservers.forEach { it(name, body) }
        runtime?.emit(name, body)
      }
    }
    reactContext = created
    val made = LinkedHashMap<String, NativeModule>()
    for (reactPackage in packages) for (module in reactPackage.createNativeModules(created)) {
      check(made.put(module.name, module) == null) { "Native module " + module.name + " tried to override " + module.name }
    }
    modules = made
    made.values.forEach { it.initialize() }
    runtime = JSRuntime(this)
  }

  fun moduleNames(): Set<String> = modules.keys

  fun module(name: String): NativeModule = modules[name] ?: throw IllegalArgumentException("No native module " + name)

  /** The @ReactMethods of a module by name (the JavaScript side of a module). */
  fun methods(name: String): Map<String, Method> =
    module(name).javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.associateBy { it.name }

  /**
   * Invokes a @ReactMethod on the native modules thread with the arguments converted to its parameter types
   * (maps become ReadableMaps) and the promise appended; an exception the method throws goes to [crashed].
   */
  fun invoke(moduleName: String, methodName: String, args: List<Any?>, promise: Promise, crashed: (Throwable) -> Unit) {
    val target = module(moduleName)
    val method = methods(moduleName)[methodName] ?: throw IllegalArgumentException("$moduleName.$methodName is not a method")
    val types = method.parameterTypes
    val takesPromise = types.lastOrNull() == Promise::class.java
    val expected = if (takesPromise) types.size - 1 else types.size
    require(args.size == expected) { "$moduleName.$methodName got ${args.size} arguments, expected $expected" }
    val converted = args.mapIndexed { index, value -> argument(value, types[index], "$moduleName.$methodName") }
    nativeThread.execute {
      try {
        method.invoke(target, *(if (takesPromise) converted + promise else converted).toTypedArray())
        if (!takesPromise) promise.resolve(null)
      } catch (failure: InvocationTargetException) {
        crashed(failure.targetException)
      } catch (failure: Exception) {
        crashed(failure)
      }
    }
  }

  private fun argument(value: Any?, type: Class<*>, where: String): Any? = when {
    value == null -> if (type.isPrimitive) throw IllegalArgumentException("$where: null for a ${type.name}") else null
    type == String::class.java -> value as? String ?: throw IllegalArgumentException("$where: expected a string, got $value")
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
    type == ReadableMap::class.java -> value as? ReadableMap ?: Arguments.makeNativeMap((value as Map<*, *>).entries.associate { it.key as String to it.value })
    else -> throw IllegalArgumentException("$where: unsupported parameter type ${type.name}")
  }

  /** Runs JavaScript on the JS thread; the result (plain maps and lists) or failure arrives through [done]. */
  fun runJs(source: String, sourceName: String, done: (Result<Any?>) -> Unit) =
    checkNotNull(runtime) { "The React host was not started" }.evaluate(source, sourceName, done)

  /** Where the bundle's console.log lines go. */
  @Volatile var log: (String) -> Unit = { println(it) }

  override fun onHostResume(activity: Activity?) {
    reactContext?.onHostResume(activity)
  }

  override fun onHostPause(activity: Activity?) {
    reactContext?.onHostPause()
  }

  override fun onHostDestroy(activity: Activity?) {
    val current = reactContext ?: return
    if (activity == null || activity === current.currentActivity) current.onHostDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    val current = reactContext ?: return
    current.currentActivity?.let { current.onNewIntent(it, intent) }
  }
}
