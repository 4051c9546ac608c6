// Stand-in for React Native's JavaScript runtime (Hermes): Rhino on its own JS thread, with NativeModules,
// DeviceEventEmitter and console as the bundle sees them. A native call blocks the bundle until its promise settles.
package com.facebook.react.runtime

import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableNativeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper

class JSRuntime(private val host: ReactHostImpl) {
  /** A JavaScript error that reached the top of a script: its message, and the `code` it carried if any. */
  class JavaScriptError(message: String, val code: String?, cause: Throwable?) : RuntimeException(message, cause)

  private val queue = LinkedBlockingQueue<Runnable>()
  private val listeners = CopyOnWriteArrayList<Pair<String, Function>>()
  /** The first error an event listener threw while a script ran: the script fails with it. */
  private var uncaught: Throwable? = null
  private lateinit var cx: Context
  private lateinit var scope: ScriptableObject

  init {
    Thread({
      cx = Context.enter()
      cx.setInterpretedMode(true)
      cx.languageVersion = Context.VERSION_ES6
      scope = cx.initStandardObjects()
      install()
      while (true) queue.take().run()
    }, "mqt_js").apply { isDaemon = true }.start()
  }

  fun evaluate(source: String, sourceName: String, done: (Result<Any?>) -> Unit) = queue.put(Runnable {
    uncaught = null
    done(try {
      fromJs(cx.evaluateString(scope, source, sourceName, 1, null)).let { value -> uncaught?.let { throw it } ?: Result.success(value) }
    } catch (failure: RhinoException) {
      val error = (failure as? JavaScriptException)?.value as? Scriptable
      val code = error?.let { ScriptableObject.getProperty(it, "code") as? CharSequence }?.toString()
      val where = failure.scriptStack.firstOrNull()?.let { it.fileName + ":" + it.lineNumber } ?: (failure.sourceName() + ":" + failure.lineNumber())
      Result.failure(JavaScriptError(failure.details() + " (" + where + ")", code, failure))
    } catch (failure: Throwable) {
      Result.failure(failure)
    })
  })

  fun emit(name: String, body: Any?) = queue.put(Runnable {
    for (listener in listeners.filter { it.first == name }) try {
      listener.second.call(cx, scope, scope, arrayOf(toJs(body)))
    } catch (failure: RhinoException) {
      host.log("Uncaught error in a $name listener: " + failure.details())
      if (uncaught == null) uncaught = failure
    }
  })

  private fun install() {
    val modules = cx.newObject(scope)
    for (name in host.moduleNames()) {
      val module = cx.newObject(scope)
      for (method in host.methods(name).keys) {
        ScriptableObject.putProperty(module, method, LambdaFunction(scope, method, 0) { _, _, _, args -> call(name, method, args) })
      }
      ScriptableObject.putProperty(modules, name, module)
    }
    ScriptableObject.putProperty(scope, "NativeModules", modules)
    val emitter = cx.newObject(scope)
    ScriptableObject.putProperty(emitter, "addListener", LambdaFunction(scope, "addListener", 2) { _, _, _, args ->
      val entry = (args[0] as CharSequence).toString() to args[1] as Function
      listeners.add(entry)
      cx.newObject(scope).also { subscription ->
        ScriptableObject.putProperty(subscription, "remove", LambdaFunction(scope, "remove", 0) { _, _, _, _ -> listeners.remove(entry); Undefined.instance })
      }
    })
    ScriptableObject.putProperty(scope, "DeviceEventEmitter", emitter)
    val console = cx.newObject(scope)
    ScriptableObject.putProperty(console, "log", LambdaFunction(scope, "log", 1) { _, _, _, args ->
      host.log(args.joinToString(" ") { if (it is CharSequence) it.toString() else text(it) })
      Undefined.instance
    })
    ScriptableObject.putProperty(scope, "console", console)
  }

  private fun text(value: Any?): String =
    if (value is Scriptable && value !is Function) NativeJSON.stringify(cx, scope, value, null, null).toString()
    else Context.toString(value)

  /** A native call: the JS thread keeps delivering events while it waits for the promise. */
  private fun call(module: String, method: String, args: Array<Any?>): Any? {
    var outcome: (() -> Any?)? = null
    val settle = { result: () -> Any? -> queue.put(Runnable { outcome = result }) }
    val promise = PromiseImpl(
      { value -> settle { toJs(WritableNativeMap.plain(value)) } },
      { code, message, _ ->
        settle {
          val error = cx.newObject(scope, "Error", arrayOf(message))
          ScriptableObject.putProperty(error, "code", code)
          throw JavaScriptException(error, null, 0)
        }
      })
    host.invoke(module, method, args.map { fromJs(it) }, promise) { crash -> settle { throw crash } }
    while (outcome == null) queue.take().run()
    return outcome!!()
  }

  private fun toJs(value: Any?): Any? = when (value) {
    is Map<*, *> -> cx.newObject(scope).also { target -> value.forEach { (key, item) -> ScriptableObject.putProperty(target, key as String, toJs(item)) } }
    is List<*> -> cx.newArray(scope, value.map { toJs(it) }.toTypedArray())
    is Number -> value.toDouble()
    else -> value
  }

  private fun fromJs(value: Any?): Any? = when (value) {
    null, is Undefined -> null
    is Wrapper -> value.unwrap()
    is CharSequence -> value.toString()
    is Number -> value.toDouble()
    is NativeArray -> (0 until value.length).map { fromJs(value.get(it.toInt(), value)) }
    is Function -> null
    is ScriptableObject -> value.ids.associate { it.toString() to fromJs(ScriptableObject.getProperty(value, it.toString())) }
    else -> value
  }
}
