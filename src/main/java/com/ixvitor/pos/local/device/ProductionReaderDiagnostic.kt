/*
 * Turns a reader status snapshot into a diagnostic status and code, and wraps a React Native
 * Promise so that its first settlement is reported with a filtered code and the elapsed time.
 * promise reports "started" at once. Every resolve or reject then passes through promiseSettle,
 * which forwards the call to the delegate and records the outcome once, guarded by an
 * AtomicBoolean. Codes pass through ProductionReaderStatus.safeCode with fixed fallbacks, and
 * exceptions thrown by the recorder or the clock are swallowed.
 */
package com.ixvitor.pos.local.device

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.atomic.AtomicBoolean

object ProductionReaderDiagnostic {
  /**
   * Order matters: an unsupported reader wins over everything, then a connection in progress
   * reports started with its last error or NONE, then any last error fails, and only CONNECTED
   * with connected == true succeeds. For example, RECONNECTING with lastErrorCode set gives
   * started plus that code, not failed.
   */
  fun state(snapshot: Map<*, *>): Pair<String, String> {
    val last = ProductionReaderStatus.safeCode(snapshot["lastErrorCode"] as? String)
    val support = ProductionReaderStatus.safeCode(snapshot["supportErrorCode"] as? String)
    if (snapshot["support"] == "UNSUPPORTED")
      return "failed" to (support ?: "READER_UNSUPPORTED")
    if (snapshot["connectionStatus"] in setOf("CONNECTING", "RECONNECTING")) return "started" to (last ?: "NONE")
    if (last != null) return "failed" to last
    return if (snapshot["connectionStatus"] == "CONNECTED" && snapshot["connected"] == true)
      "succeeded" to "NONE" else
      "failed" to "READER_NOT_CONNECTED"
  }

  /**
   * Falls back to 0 when the clock throws. The wrapper keeps working, but elapsed time then ends
   * up pinned to the clamp limit.
   */
  private fun promiseTimestamp(now: () -> Long): Long =
    try {
      now()
    } catch (_: Exception) {
      0L
    }

  fun promise(delegate: Promise, now: () -> Long, record: (String, String, Long) -> Unit): Promise {
    val started = promiseTimestamp(now)
    val settled = AtomicBoolean(false)
    // The started report always carries 0 elapsed and is sent before the caller receives the
    // wrapper.
    promiseReport(record, "started", "NONE", 0L)
    // Any Promise member not overridden below goes straight to the delegate through interface
    // delegation, without being reported.
    return object : Promise by delegate {
      override fun resolve(value: Any?) =
        promiseSettle(settled, started, now, record, null) { delegate.resolve(value) }

      override fun reject(code: String?, message: String?) {
        val safe = promiseSafe(code)
        promiseSettle(settled, started, now, record, safe) { delegate.reject(code, message) }
      }

      override fun reject(code: String?, throwable: Throwable?) {
        val safe = promiseSafe(code)
        promiseSettle(settled, started, now, record, safe) { delegate.reject(code, throwable) }
      }

      override fun reject(code: String?, message: String?, throwable: Throwable?) {
        val safe = promiseSafe(code)
        promiseSettle(settled, started, now, record, safe) { delegate.reject(code, message, throwable) }
      }

      // Rejections with no code report the fixed OPERATION_FAILED and take nothing from the
      // throwable or message.
      override fun reject(throwable: Throwable) {
        promiseSettle(settled, started, now, record, "OPERATION_FAILED") { delegate.reject(throwable) }
      }

      override fun reject(throwable: Throwable, userInfo: WritableMap) {
        promiseSettle(settled, started, now, record, "OPERATION_FAILED") { delegate.reject(throwable, userInfo) }
      }

      override fun reject(code: String?, userInfo: WritableMap) {
        val safe = promiseSafe(code)
        promiseSettle(settled, started, now, record, safe) { delegate.reject(code, userInfo) }
      }

      override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) {
        val safe = promiseSafe(code)
        promiseSettle(settled, started, now, record, safe) { delegate.reject(code, throwable, userInfo) }
      }

      override fun reject(code: String?, message: String?, userInfo: WritableMap) {
        val safe = promiseSafe(code)
        promiseSettle(settled, started, now, record, safe) { delegate.reject(code, message, userInfo) }
      }

      override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        val safe = promiseSafe(code)
        promiseSettle(settled, started, now, record, safe) {
          delegate.reject(code, message, throwable, userInfo)
        }
      }

      override fun reject(message: String) {
        promiseSettle(settled, started, now, record, "OPERATION_FAILED") { delegate.reject(message) }
      }
    }
  }

  private fun promiseSafe(code: String?) = ProductionReaderStatus.safeCode(code) ?: "OPERATION_FAILED"

  private fun promiseReport(
    record: (String, String, Long) -> Unit,
    status: String,
    code: String,
    elapsed: Long
  ) =
    try {
      // Elapsed is clamped to 0..300000. A clock that went backwards reports 0, and a start time
      // of 0 with now = 1_700_000 reports 300000.
      record(status, code, elapsed.coerceIn(0L, 300_000L))
    } catch (_: Exception) {
    }

  private fun promiseSettle(
    settled: AtomicBoolean,
    started: Long,
    now: () -> Long,
    record: (String, String, Long) -> Unit,
    safe: String?,
    settle: () -> Unit
  ) {
    // The finally block records the outcome even if the delegate throws, and the exception still
    // propagates; a null safe code means a resolve.
    try {
      settle()
    } finally {
      // Only the first settlement is reported, with the elapsed time since the promise was wrapped.
      if (settled.compareAndSet(false, true)) {
        promiseReport(record, if (safe == null) "succeeded" else "failed", safe ?: "NONE", promiseTimestamp(now) - started)
      }
    }
  }
}
