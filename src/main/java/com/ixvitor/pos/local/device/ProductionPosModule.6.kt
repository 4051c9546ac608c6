package com.ixvitor.pos.local.device

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.time.Instant
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class ProductionPosModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {

  @ReactMethod
  fun paymentEnvelope(contextKey: String, id: String, promise: Promise) = scopedTask(contextKey, promise) {
    // 36 characters of lowercase hex and hyphens, the length of a UUID string. This keeps the id
    // from changing the shape of the store keys it is spliced into.
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val expectedSession = session()
    val state = store.read()
    val owner = envelopeOwner(expectedSession, state)
    // A missing, foreign or retired envelope resolves null instead of failing.
    val record = state.optJSONObject("envelope:payment:$id")
      ?.takeIf { it.getString("ownerIdentity") == owner && !state.has("retired:payment:$id") }
      ?: return@scopedTask null
    require(record.getString("scopeIdentity") == envelopeScope(state))
    envelopeMap(paymentJson(paymentEnvelope(record)))
  }

  @ReactMethod
  fun reserveRefund(contextKey: String, raw: String, promise: Promise) = scopedTask(contextKey, promise) {
    // The size limit counts encoded bytes, not characters, and is checked before parsing.
    require(raw.toByteArray().size <= 8192)
    val json = JSONObject(raw)
    val input = refundInput(json)
    require(input.paymentOperationId.matches(Regex("[a-f0-9-]{36}")))
    // The generation is captured before the update, so the commit is rejected if the unlock
    // generation changed in between.
    val authorizedGeneration = NativePosUnlock.generation(context)
    val expectedSession = session()
    val reserved = store.update { state ->
      NativePosUnlock.requireGeneration(context, authorizedGeneration)
      checkContext(contextKey)
      val owner = envelopeOwner(expectedSession, state)
      require(input.scopeIdentity == envelopeScope(state))
      val operationKey = "operation:refund:${input.paymentOperationId}"
      // optString yields "" for a missing key; ifEmpty turns that into null, meaning no refund is
      // reserved for this payment.
      val existingId = state.optString(operationKey).ifEmpty { null }
      val existing = existingId?.let { state.optJSONObject("envelope:refund:$it") }
      // An existing reservation is reused only if it belongs to the same owner and has not been
      // retired.
      require(existing == null || existing.getString("ownerIdentity") == owner)
      require(existingId == null || !state.has("retired:refund:$existingId"))
      ProductionOperationEnvelope.reserveRefund(
        existingId,
        existing?.let { ProductionOperationEnvelope.Refund(it.getString("refundOperationId"), refundInput(it)) },
        input,
        { UUID.randomUUID().toString() },
      ).let { operation ->
        refundJson(operation).also {
          // The stored envelope is a parsed copy, so adding ownerIdentity to it leaves the map
          // returned to the caller without that field.
          state.put(operationKey, operation.refundOperationId)
            .put("envelope:refund:${operation.refundOperationId}", JSONObject(it.toString()).put("ownerIdentity", owner))
        }
      }
    }
    envelopeMap(reserved)
  }

  @ReactMethod
  fun refundEnvelope(contextKey: String, id: String, promise: Promise) = scopedTask(contextKey, promise) {
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val expectedSession = session()
    val state = store.read()
    val owner = envelopeOwner(expectedSession, state)
    val record = state.optJSONObject("envelope:refund:$id")
      ?.takeIf { it.getString("ownerIdentity") == owner && !state.has("retired:refund:$id") }
      ?: return@scopedTask null
    require(record.getString("scopeIdentity") == envelopeScope(state))
    envelopeMap(refundJson(ProductionOperationEnvelope.Refund(id, refundInput(record))))
  }

  @Throws(ProductionHttpFailure::class, JSONException::class)
  private fun recoverForeignRefund(contextKey: String, parent: String) {
    val authorizedGeneration = NativePosUnlock.generation(context)
    val expectedSession = session()
    val state = store.read()
    val owner = envelopeOwner(expectedSession, state)
    // With no reservation for this payment there is nothing to recover.
    val id = state.optString("operation:refund:$parent").ifEmpty { return }
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val record = state.optJSONObject("envelope:refund:$id") ?: return
    val recordedSnapshot = record.toString()
    if (!ProductionUnsubmittedRecovery.eligible(jsonStrings(record.getString("ownerIdentity")), jsonStrings(owner), "shared", false)) return
    val scopeIdentity = hardwareScope() ?: error("AUTHORIZATION_REQUIRED")
    val confirmedSession = operatorSession(expectedSession, state)
    val payment = retirementPayment(parent, scopeIdentity)
    if (payment.getString("paymentStatus") != "succeeded" || payment.optJSONObject("collectionAuthority")?.optString("mode") != "shared") return
    ProductionOperationEnvelope.requireRefundArchive(
      ProductionOperationEnvelope.Refund(record.getString("refundOperationId"), refundInput(record)),
      id,
      parent,
      envelopeScope(state),
      payment.getString("amountAtomic"),
    )
    ProductionUnsubmittedRecovery.confirmAbsence("refund", {
      retirementRefund(id, payment, scopeIdentity)
    }) {
      // Retire the reservation only if nothing about it changed since the absence was confirmed.
      store.update { latest ->
        NativePosUnlock.requireGeneration(context, authorizedGeneration)
        checkContext(contextKey)
        // These checks repeat the earlier reads because the network calls above can take time, and
        // the session, operator, pointer or owner may have changed meanwhile.
        require(hardwareIdentity(expectedSession, latest) == scopeIdentity)
        require(operatorSession(expectedSession, latest).getString("operatorSessionId") == confirmedSession.getString("operatorSessionId"))
        require(latest.optString("operation:refund:$parent") == id)
        // The snapshot is the envelope's exact serialized text, so any edit to the reservation
        // after it was read makes this check fail and the retirement is abandoned.
        require(latest.optJSONObject("envelope:refund:$id")?.toString() == recordedSnapshot)
        require(envelopeOwner(expectedSession, latest) == owner)
        latest.put("retired:refund:$id", JSONObject()
          .put("reason", "unsubmitted_before_handover")
          .put("refundOperationId", id)
          .put("paymentOperationId", parent)
          .put("ownerIdentity", record.getString("ownerIdentity"))
          .put("confirmedByOperatorSessionId", confirmedSession.getString("operatorSessionId"))
          .put("confirmedAt", Instant.now().toString()))
          .remove("operation:refund:$parent")
      }
      Unit
    }
  }

  @Throws(JSONException::class)
  private fun retirementPayment(id: String, expectedScope: String): JSONObject {
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val payment = request("GET", "/device/v1/payments/$id", null, true, expectedScope)
    val state = store.read()
    require(hardwareScope() == expectedScope &&
      payment.getString("operationId") == id &&
      payment.getString("environment") == "production" &&
      payment.getString("currency") == "USD" &&
      envelopeScopeKeys.all { payment.getJSONObject("scope").getString(it) == state.getJSONObject("scope").getString(it) })
    val total = ProductionOperationEnvelope.amount(payment.getString("amountAtomic"))
    val refunded = payment.getString("refundedAtomic")
    // The value is either "0" or one to eight digits with no leading zero, so toLong cannot
    // overflow; the largest is 99999999.
    if (refunded != "0") require(refunded.matches(Regex("[1-9][0-9]{0,7}")))
    require(refunded.toLong() <= total)
    return payment
  }

  private fun retirementRefund(id: String, parent: JSONObject, expectedScope: String): JSONObject {
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val refund = request("GET", "/device/v1/refunds/$id", null, true, expectedScope)
    require(refund.getString("refundOperationId") == id &&
      refund.getString("paymentOperationId") == parent.getString("operationId") &&
      refund.getString("currency") == "USD" &&
      ProductionOperationEnvelope.amount(refund.getString("amountAtomic")) <= ProductionOperationEnvelope.amount(parent.getString("amountAtomic")))
    // A local envelope, if present, must agree with the server on amount and parent payment.
    val existing = store.read().optJSONObject("envelope:refund:$id")
    if (existing != null) {
      require(existing.getString("amountAtomic") == refund.getString("amountAtomic") &&
        existing.getString("paymentOperationId") == parent.getString("operationId"))
    }
    return refund
  }

  @ReactMethod
  fun retireRefund(contextKey: String, id: String, parent: String, promise: Promise) = scopedTask(contextKey, promise) {
    val authorizedGeneration = NativePosUnlock.generation(context)
    val scope = hardwareScope() ?: error("AUTHORIZATION_REQUIRED")
    val payment = retirementPayment(parent, scope)
    val refund = retirementRefund(id, payment, scope)
    // The payment must be succeeded and not yet fully refunded.
    require(payment.getString("paymentStatus") == "succeeded" && payment.getString("refundedAtomic").toLong() < payment.getString("amountAtomic").toLong())
    // The refund must be in a final status before its reservation is dropped.
    require(refund.getString("status") in setOf("succeeded", "failed"))
    val expectedSession = session()
    store.update { latest ->
      NativePosUnlock.requireGeneration(context, authorizedGeneration)
      envelopeOwner(expectedSession, latest)
      require(hardwareIdentity(expectedSession, latest) == scope)
      // The removal happens only if the payment's pointer still names this refund. Unlike
      // recovery, the envelope is deleted outright and no retired marker is written.
      require(latest.optString("operation:refund:$parent") == id)
      latest.remove("operation:refund:$parent")
      latest.remove("envelope:refund:$id")
    }
    null
  }

  private lateinit var envelopeScopeKeys: List<String>
}
