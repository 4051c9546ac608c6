/*
 * Keeps a small on-device log of POS diagnostic events as a JSON array in one file under the
 * no-backup directory. record appends a cleaned-up event, batch hands out the oldest events for
 * upload, and acknowledge deletes the events whose ids are passed in. All three hold one monitor,
 * so each read-modify-write of the file finishes before another begins. A store that cannot be
 * read counts as empty, and failed writes are dropped.
 */
package com.ixvitor.pos.local.device

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PosDiagnosticBuffer {
  private val monitor = Any()
  private const val MAX_BYTES = 65_536
  private const val MAX_EVENTS = 64
  private const val MAX_UPLOAD = 16

  private val stages = setOf(
    "LOGIN", "TOKEN_VERIFY", "TOKEN_REFRESH", "OPERATOR_REQUEST", "OPERATOR_IDENTITY",
    "OPERATOR_SCOPE", "OPERATOR_HORIZON", "OPERATOR_SAVE", "CONFIG", "READER_TOKEN",
    "READER_CONNECT", "READER_STATE", "UI_STATE"
  )
  private val codes = setOf(
    "NONE", "OPERATION_FAILED", "AUTHORIZATION_REQUIRED", "AUTH_TEMPORARILY_UNAVAILABLE",
    "POS_LOCKED", "POS_SIGNIN_REQUIRED", "POS_OPERATOR_SESSION_REQUIRED",
    "OPERATOR_SESSION_REVOKED", "OPERATOR_SESSION_EXPIRED", "OPERATOR_SESSION_INACTIVE",
    "MEMBERSHIP_REVOKED", "MEMBERSHIP_REQUIRED", "MEMBERSHIP_DISABLED", "IDENTITY_DISABLED",
    "STORE_ACCESS_DENIED", "DEVICE_REVOKED", "DEVICE_AUTHORIZATION_REQUIRED",
    "DEVICE_AUTHORIZATION_REVOKED", "NETWORK_UNAVAILABLE", "HTTP_OUTCOME_UNKNOWN",
    "TOKEN_INVALID", "AUTH_CANCELLED", "READER_CONNECTION_DISABLED",
    "READER_STATUS_UNAVAILABLE", "READER_CLEANUP_IN_PROGRESS",
    "DEVICE_SECURITY_REQUIREMENTS", "READER_PERMISSION_REQUIRED",
    "READER_RECONNECT_FAILED", "READER_CONNECTION_UNAVAILABLE",
    "READER_UNSUPPORTED", "READER_NOT_CONNECTED", "READER_BUSY",
    "READER_OPERATION_CANCELED", "READER_DISCOVERY_FAILED", "DEVICE_ACCESS_DENIED"
  )

  private fun file(context: Context) = AtomicFile(File(context.noBackupFilesDir, "pos-diagnostics-v1.json"))

  // Any unreadable, oversized or malformed store is treated as empty.
  private fun read(context: Context): List<JSONObject> {
    return try {
      val store = file(context)
      if (!store.baseFile.exists()) return emptyList()
      // Reading one byte past the limit separates a file of exactly 65,536 bytes, which is
      // accepted, from a larger one, which the next line rejects.
      val bytes = store.openRead().use { it.readNBytes(MAX_BYTES + 1) }
      require(bytes.size <= MAX_BYTES)
      val array = JSONArray(String(bytes, Charsets.UTF_8))
      // A store with more than MAX_EVENTS entries, or with any entry that is not an object, is
      // discarded whole rather than trimmed.
      require(array.length() <= MAX_EVENTS)
      (0 until array.length()).map { array.getJSONObject(it) }
    } catch (e: Exception) {
      emptyList()
    }
  }

  private fun save(context: Context, values: List<JSONObject>) {
    val store = file(context)
    var out: FileOutputStream? = null
    try {
      out = store.startWrite()
      out.write(JSONArray(values).toString().toByteArray(Charsets.UTF_8))
      store.finishWrite(out)
    } catch (e: Exception) {
      // AtomicFile discards the partial new file, so the previous contents stay on disk.
      out?.let { store.failWrite(it) }
    }
  }

  fun record(
    context: Context,
    stage: String,
    result: String,
    code: String = "NONE",
    operationId: String? = null,
    durationMs: Long = 0
  ) {
    try {
      synchronized(monitor) {
        // A stage or result outside these sets throws here, and the outer catch drops the event
        // without a trace.
        require(stage in stages && result in setOf("started", "succeeded", "failed", "canceled"))
        val version = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // Unknown codes are stored as OPERATION_FAILED, and durations are clamped to 0..300,000
        // ms, so 400,000 becomes 300,000 and -5 becomes 0.
        val event = JSONObject()
          .put("id", UUID.randomUUID().toString())
          .put("occurredAt", Instant.now().toString())
          .put("versionCode", version)
          .put("stage", stage)
          .put("result", result)
          .put("code", if (code in codes) code else "OPERATION_FAILED")
          .put("operationId", operationId?.takeIf { it.matches(Regex("[a-f0-9-]{36}")) } ?: JSONObject.NULL)
          .put("durationMs", durationMs.coerceIn(0L, 300_000L))
        // With 64 events already stored, the new one makes 65 and takeLast drops the oldest. If
        // the old store was unreadable, only this event is written.
        save(context, (read(context) + event).takeLast(MAX_EVENTS))
      }
    } catch (e: Exception) {
      // Recording diagnostics never fails the caller.
    }
  }

  @Throws(JSONException::class)
  fun batch(context: Context): String? {
    synchronized(monitor) {
      // Takes from the front of the array, so the oldest 16 events go first; the file is left
      // unchanged until acknowledge.
      val events = read(context).take(MAX_UPLOAD)
      if (events.isEmpty()) return null
      return JSONObject().put("events", JSONArray(events)).toString()
    }
  }

  fun acknowledge(context: Context, ids: Set<String>) {
    synchronized(monitor) {
      // Events recorded after the batch have ids that are not in the set, so they stay.
      save(context, read(context).filterNot { it.optString("id") in ids })
    }
  }
}
