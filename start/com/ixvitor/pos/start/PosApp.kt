// The start's harness: the launched app; calls its native modules as JavaScript would, idling the main looper
// and playing the phone's browser (and permission dialogs) while a call is pending.
package com.ixvitor.pos.start

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.runtime.ReactHostImpl
import com.ixvitor.pos.local.MainActivity
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Wraps the host and the activity controller: every call and script is started on the host, then
 * idleUntil drives the main looper, the browser and permission answers until its result arrives.
 */
class PosApp internal constructor(private val host: ReactHostImpl) {
  internal lateinit var controller: ActivityController<MainActivity>
  private val emitted = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * ShadowActivity keeps returning its last request, so remembering the one answered stops it
   * being answered again on every loop.
   */
  private var answered: ShadowActivity.PermissionsRequest? = null

  init {
    // Event bodies that are not maps are recorded as empty maps; both writers and events() lock
    // the list.
    @Suppress("UNCHECKED_CAST")
    host.eventObservers.add { name, body -> synchronized(emitted) { emitted.add(name to (body as? Map<String, Any?> ?: emptyMap())) } }
  }

  val activity: MainActivity get() = controller.get()
  val reactContext: ReactApplicationContext get() = host.currentReactContext as ReactApplicationContext

  fun module(name: String): NativeModule = host.module(name)

  fun call(module: String, method: String, vararg args: Any?): Any? {
    val outcome = AtomicReference<Result<Any?>?>()
    val promise = PromiseImpl(
      { value -> outcome.set(Result.success(WritableNativeMap.plain(value))) },
      { code, message, _ -> outcome.set(Result.failure(PosCallFailure(code, message))) })
    // Resolve, reject (as PosCallFailure) and a crash all fill the same slot; the loop stops at
    // the first non-null value and getOrThrow rethrows a failure.
    host.invoke(module, method, args.toList(), promise) { crash -> outcome.set(Result.failure(crash)) }
    idleUntil(Duration.ofMinutes(2), "$module.$method") { outcome.get() != null }
    return outcome.get()!!.getOrThrow()
  }

  /**
   * Gives a new list in emission order, so later events do not change it.
   */
  fun events(name: String): List<Map<String, Any?>> = synchronized(emitted) { emitted.filter { it.first == name }.map { it.second } }

  fun runJs(source: String): Any? = runJs(source, "bundle.js", Duration.ofMinutes(2))

  fun runJs(source: String, sourceName: String, limit: Duration): Any? {
    val outcome = AtomicReference<Result<Any?>?>()
    host.runJs(source, sourceName) { outcome.set(it) }
    idleUntil(limit, sourceName) { outcome.get() != null }
    return outcome.get()!!.getOrThrow()
  }

  /** Where console.log lines go (standard output unless set). */
  fun onLog(log: (String) -> Unit) { host.log = log }

  fun pause() = step { controller.pause() }
  fun resume() = step { controller.resume() }
  fun destroy() = step {
    // Pausing first, only when resumed, takes the activity through onPause before stop and
    // destroy.
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
    controller.stop().destroy()
  }

  /**
   * Idling after each move runs the work the lifecycle callbacks posted before returning.
   */
  private fun step(move: () -> Unit) {
    move()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Runs the main looper, its clock following real time, until [done] or the limit passes. */
  private fun idleUntil(limit: Duration, what: String, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val started = System.nanoTime()
    var advanced = 0L
    while (true) {
      looper.idle()
      playBrowser()
      answerPermissions()
      if (done()) break
      // Past the limit this throws IllegalStateException naming the call or script.
      check(System.nanoTime() - started < limit.toNanos()) { "$what did not settle within $limit" }
      Thread.sleep(2)
      val elapsed = (System.nanoTime() - started) / 1_000_000
      // The looper clock follows real time: if 7 ms have passed and 4 were already advanced, it
      // moves 3 ms, so delayed posts fire as they would on the phone.
      if (elapsed > advanced) looper.idleFor(Duration.ofMillis(elapsed - advanced))
      advanced = elapsed
    }
    looper.idle()
  }

  /** The browser: an opened sign-in page is loaded from the sign-in server and its redirect handed back to MainActivity. */
  private fun playBrowser() {
    val started = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
      val opened = started.peekNextStartedActivity() ?: return
      val page = opened.data
      // Any other started activity stays queued, since it was only peeked, and ends this pass.
      if (opened.action != Intent.ACTION_VIEW || opened.`package` != PosHost.BROWSER || page?.scheme != "https" || page.host != "auth.vendor.example") return
      started.nextStartedActivity
      val connection = URL(page.toString()).openConnection() as HttpsURLConnection
      // The 3xx response itself is read, so its Location goes back to the app rather than being
      // fetched.
      connection.instanceFollowRedirects = false
      val location = try {
        if (connection.responseCode in 300..399) connection.getHeaderField("Location") else null
      } finally {
        connection.disconnect()
      }
      // A page that does not redirect delivers nothing; the loop then looks at the next started
      // activity.
      if (location != null) controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE))
    }
  }

  /** The permission dialog: answers a request with what the phone has granted. */
  private fun answerPermissions() {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (request === answered) return
    answered = request
    // Answers come from checkSelfPermission, so only permissions PosHost granted come back
    // granted.
    val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
  }
}
