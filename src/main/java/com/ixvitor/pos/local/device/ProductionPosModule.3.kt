package com.ixvitor.pos.local.device

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException
import java.nio.channels.OverlappingFileLockException
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProductionPosModule(
  private val context: ReactApplicationContext,
  private val envelopeScopeKeys: List<String>
) : ReactContextBaseJavaModule(context), LifecycleEventListener {

  /**
   * Converts org.json values into plain maps and lists, recursing into nested objects and arrays.
   * JSONObject.NULL becomes null at any depth.
   */
  private fun map(value: Any): Any? = if (value == JSONObject.NULL) null else when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { map(value.get(it)) }
    is JSONArray -> List(value.length()) { map(value.get(it)) }
    else -> value
  }

  @ReactMethod fun getRuntime(promise: Promise) = task(promise) {
    Arguments.makeNativeMap(map(runtime()) as Map<String, Any?>)
  }

  @ReactMethod fun getUiLanguage(promise: Promise) = task(promise) {
    // Only "zh" or "en" is returned. A missing or unrecognized stored value resolves as null.
    when (val language = context.getSharedPreferences("ixvitor.pos.ui", Context.MODE_PRIVATE).getString("language", null)) {
      "zh", "en" -> language
      else -> null
    }
  }

  @ReactMethod fun setUiLanguage(language: String, promise: Promise) {
    try {
      require(language == "zh" || language == "en")
      context.getSharedPreferences("ixvitor.pos.ui", Context.MODE_PRIVATE).edit().putString("language", language).apply()
      promise.resolve(null)
    } catch (e: Exception) {
      // A rejected language from the require check and a storage failure both reject with this
      // same code.
      promise.reject("UI_PREFERENCE_UNAVAILABLE", "Language preference could not be saved")
    }
  }

  @ReactMethod fun bindings(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    Arguments.makeNativeMap(map(request("GET", "/merchant/v1/pos/device-bindings", null, false)) as Map<String, Any?>)
  }

  @ReactMethod fun workspaces(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    val envelope = request("GET", "/identity/v1/workspaces", null, false)
    val principal = envelope.getJSONObject("principal")
    val subject = session(true).getString("subject")
    require(principal.getString("subject") == subject)
    // The email is dropped when it is empty or holds the literal text "null".
    NativeOperatorProfiles.label(context, subject, principal.getString("displayName"), principal.optString("email").takeIf { it != "null" && it.isNotEmpty() })
    envelopeMap(envelope)
  }

  @ReactMethod fun acceptInvitation(contextKey: String, invitationId: String, promise: Promise) = scopedTask(contextKey, promise) {
    // The id is limited to 1–255 URL-safe characters. It is also embedded in the stored operation
    // key.
    require(Regex("[a-zA-Z0-9_-]{1,255}").matches(invitationId))
    val operation = session(true)
    // The operation id is created once per subject and invitation, then reused. A retried accept
    // sends the same id.
    val operationId = store.update { value ->
      val key = "invite:${operation.getString("subject")}:$invitationId"
      if (!value.has(key)) value.put(key, UUID.randomUUID().toString())
      value.getString(key)
    }
    envelopeMap(request("POST", "/identity/v1/invitations/accept", JSONObject().put("operationId", operationId).put("invitationId", invitationId).toString(), false))
  }

  @ReactMethod fun activateOperator(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    val reusable = NativeOperatorProfiles.readSession(context)
    // A stored operator session is returned without contacting the server.
    if (reusable != null) { operatorSession(session(true), store.read()); envelopeMap(reusable) } else {
      val operationId = NativeOperatorProfiles.activationOperation(context)
      val activationSequence = store.update { value ->
        checkContext(contextKey); val existing = value.optJSONObject("operatorActivation")
        // A retry under the same context key must carry the same operation id and reuses its
        // sequence. A new context key takes the next sequence.
        if (existing?.optString("contextKey") == contextKey) {
          require(existing.getString("operationId") == operationId)
          existing.getLong("sequence")
        } else OperatorProfilePolicy.nextActivationSequence(value.optLong("operatorActivationSequence", 0)).also { sequence ->
          value.put("operatorActivationSequence", sequence).put("operatorActivation", JSONObject().put("contextKey", contextKey).put("operationId", operationId).put("sequence", sequence))
        }
      }
      val observationStartedAt = PosClock.elapsedRealtime()
      PosDiagnosticBuffer.record(context, "OPERATOR_REQUEST", "started", operationId = operationId)
      // Last step reached, reported as the failing stage when an exception escapes.
      var stage = "OPERATOR_REQUEST"
      try {
        val body = JSONObject().put("operationId", operationId).put("activationSequence", activationSequence).toString()
        val activation = request("POST", "/device/v1/operator-sessions", body, signed = true)
        stage = "OPERATOR_IDENTITY"
        val selected = session(true)
        val preparation = store.read()
        require(activation.getString("subject") == selected.getString("subject") && activation.getString("deviceId") == preparation.getString("deviceId") && activation.getString("status") == "active")
        stage = "OPERATOR_SCOPE"
        val operatorSessionId = activation.getString("operatorSessionId")
        // The session id must be 36 characters of lowercase hex and hyphens. Every envelope scope
        // key must equal the prepared scope.
        require(Regex("[a-f0-9-]{36}").matches(operatorSessionId) && envelopeScopeKeys.all { key -> activation.getJSONObject("scope").getString(key) == preparation.getJSONObject("scope").getString(key) })
        stage = "OPERATOR_HORIZON"
        val operatorStartedAt = Instant.parse(activation.getString("sessionStartedAt")).epochSecond
        val operatorExpiresAt = Instant.parse(activation.getString("sessionExpiresAt")).epochSecond
        // Instants are compared in epoch seconds. For example, a nowMillis of 1700000000500 gives
        // 1700000000.
        OperatorEnvelopePolicy.requireActivationHorizon(operatorStartedAt, operatorExpiresAt, selected.getLong("sessionExpiresAt"), PosClock.nowMillis() / 1000)
        stage = "OPERATOR_SAVE"
        NativeOperatorProfiles.saveSession(context, contextKey, activation)
        PosDiagnosticBuffer.record(
          context,
          "OPERATOR_SAVE",
          "succeeded",
          operationId = operationId,
          durationMs = PosClock.elapsedRealtime() - observationStartedAt,
        )
        flushDiagnostics()
        envelopeMap(activation)
      } catch (failure: Exception) {
        // The failure code is taken from an unlock failure first, then an HTTP failure, and
        // otherwise falls back to OPERATION_FAILED.
        PosDiagnosticBuffer.record(context, stage, "failed", code = (failure as? PosUnlockFailure)?.code ?: (failure as? ProductionHttpFailure)?.code ?: "OPERATION_FAILED", operationId = operationId, durationMs = PosClock.elapsedRealtime() - observationStartedAt)
        flushDiagnostics()
        // The failure is rethrown after the diagnostic is flushed, so the promise still rejects.
        throw failure
      }
    }
  }

  @ReactMethod fun endOperator(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    val operatorSessionId = operatorSession(session(), store.read()).getString("operatorSessionId")
    // The logout operation id is kept per operator session, so repeated revoke attempts reuse one
    // id.
    val operationId = store.update { value -> val key = "operatorLogout:$operatorSessionId"; if (!value.has(key)) value.put(key, UUID.randomUUID().toString()); value.getString(key) }
    request("POST", "/device/v1/operator-sessions/current/revoke", JSONObject().put("operationId", operationId).toString(), signed = true)
    // The local session is cleared only after the revoke request returns.
    NativeOperatorProfiles.clearSession(context)
    null
  }

  // Retires the local pending payment once the server reports none pending and confirms the draft is absent there.
  @Throws(ProductionHttpFailure::class, JSONException::class)
  private fun recoverForeignDraft(contextKey: String, result: JSONObject, op: JSONObject): Boolean {
    // This proceeds only when the key is present with an explicit null. A missing key returns
    // false.
    if (!result.has("pendingPayment") || !result.isNull("pendingPayment")) return false
    val generation = NativePosUnlock.generation(context)
    val selected = session()
    val state = store.read(); val operationId = state.optString("operation:payment:")
    if (operationId.isEmpty()) return false
    require(Regex("[a-f0-9-]{36}").matches(operationId)); val envelope = state.optJSONObject("envelope:payment:$operationId") ?: return false
    val ownerIdentity = envelopeOwner(selected, state); val envelopeText = envelope.toString(); val authorityMode = envelope.optJSONObject("authorityRef")?.optString("mode")
    require(envelope.getString("operationId") == operationId && envelope.getString("scopeIdentity") == envelopeScope(state))
    if (!ProductionUnsubmittedRecovery.eligible(jsonStrings(envelope.getString("ownerIdentity")), jsonStrings(ownerIdentity), authorityMode, state.has("operation:refund:$operationId"))) return false
    val scope = hardwareScope() ?: throw IllegalStateException("AUTHORIZATION_REQUIRED")
    // Inside the update, every value read earlier is checked again: generation, context, hardware
    // scope, operator session, pointer, envelope text, refund marker and owner. A concurrent
    // change makes the retirement fail.
    return ProductionUnsubmittedRecovery.confirmAbsence("payment", { request("GET", "/device/v1/payments/$operationId", null, true, scope) }) { store.update { next ->
      NativePosUnlock.requireGeneration(context, generation); checkContext(contextKey); require(hardwareIdentity(selected, next) == scope && operatorSession(selected, next).getString("operatorSessionId") == op.getString("operatorSessionId"))
      require(next.optString("operation:payment:") == operationId && next.optJSONObject("envelope:payment:$operationId")?.toString() == envelopeText && !next.has("operation:refund:$operationId") && envelopeOwner(selected, next) == ownerIdentity)
      // A retired record is written and the pending pointer removed. The envelope entry itself is
      // left in place.
      next.put("retired:payment:$operationId", JSONObject().put("reason", "unsubmitted_before_handover").put("operationId", operationId).put("ownerIdentity", envelope.getString("ownerIdentity")).put("confirmedByOperatorSessionId", op.getString("operatorSessionId")).put("confirmedAt", Instant.now().toString())).remove("operation:payment:")
    } }
  }

  private fun recoveryDiagnostic(stage: String, result: String, failure: Exception? = null) {
    // Unknown stages are logged as UNKNOWN, keeping the logged stage names to a fixed set.
    val boundedStage = stage.takeIf { it in setOf("REGISTER_READ", "FOREIGN_DRAFT", "OLD_POINTER_READ", "HANDOVER", "LOCAL_SAVE") } ?: "UNKNOWN"
    val type = when (failure) { null -> "NONE"; is PosUnlockFailure -> "ACCESS"; is ProductionHttpFailure -> "HTTP"; is OverlappingFileLockException -> "FILE_LOCK"; is IOException -> "NETWORK"; is JSONException -> "JSON"; is IllegalArgumentException -> "VALIDATION"; else -> "OTHER" }
    // A logging failure is swallowed so diagnostics never affect recovery.
    try { Log.i("IxvitorPosRecovery", "stage=$boundedStage result=${if (result == "succeeded") "succeeded" else "failed"} type=$type") } catch (e: Exception) {}
  }
}
