package com.ixvitor.pos.local.device

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class ProductionPosModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), LifecycleEventListener {
    private val enrollmentMonitor = Any()
    // Scope fields that a pending payment must share with this device's stored scope.
    private val envelopeScopeKeys: List<String>

    private fun recoverCompletedPointer(contextKey: String, pendingId: String, op: JSONObject) {
        val generation = NativePosUnlock.generation(context)
        val sessionJson = session()
        val record = store.read()
        val s = hardwareScope() ?: throw PosUnlockFailure("DEVICE_ACCESS_DENIED")
        val sequence1 = record.optString("operation:payment:")
        // An empty stored pointer means no earlier payment to release.
        val candidateId: String? = if (sequence1.isNotEmpty()) sequence1 else null
        ProductionRegisterRecovery.releaseCompletedPointer(candidateId, pendingId, { id ->
            val retirement = retirementPayment(id, s)
            val diagnostic = retirement.optJSONObject("providerDiagnostic")
            val paymentStatus = retirement.getString("paymentStatus")
            val s4 = diagnostic?.optString("outcome")
            val integer = diagnostic?.optInt("httpStatus")
            val s5 = diagnostic?.optString("errorType")
            val s6 = diagnostic?.optString("source")
            val s3 = diagnostic?.optString("code")
            // True when the retirement carries any non-null provider-side identifier.
            val z = listOf("paymentIntentId", "checkoutSessionId", "nextAction", "clientSecret", "receiptId")
                .any { retirement.has(it) && !retirement.isNull(it) }
            val string1 = retirement.getString("refundedAtomic")
            val string2 = retirement.getString("accountingStatus")
            val verifiedPreCreationRejection = ProductionOperationEnvelope.verifiedPreCreationRejection(paymentStatus, s4, integer, s5, s6, s3, z, string1, string2)
            ProductionRegisterRecovery.Payment(retirement.getString("paymentStatus"), verifiedPreCreationRejection)
        }, { id ->
            store.update {
                // Runs inside the update so the unlock generation, context and operator are
                // checked against the record being written, not an earlier read.
                NativePosUnlock.requireGeneration(context, generation); this.checkContext(contextKey)
                if (hardwareIdentity(sessionJson, it) != s ||
                    operatorSession(sessionJson, it).getString("operatorSessionId") != op.getString("operatorSessionId")
                ) throw IllegalArgumentException("Failed requirement.")
                // Retire only while the stored pointer still names this payment; a pointer changed
                // since the read aborts the update.
                if (it.optString("operation:payment:") != id) throw IllegalArgumentException("Failed requirement.")
                it.put("retired:cashier:$id", JSONObject().put("reason", "completed_before_handover").put("paymentOperationId", id)
                    .put("pendingPaymentOperationId", pendingId).put("confirmedByOperatorSessionId", op.getString("operatorSessionId"))
                    .put("confirmedAt", Instant.now().toString()))
                // The pointer is cleared in the same update that writes the retirement record.
                it.remove("operation:payment:")
            }
        })
    }

    @ReactMethod
    fun recoverRegister(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
        var stage = "REGISTER_READ"
        val generation = NativePosUnlock.generation(context)
        try {
            var register = request("GET", "/device/v1/register", null, true)
            val record = store.read()
            val op = operatorSession(session(), record)
            if (register.getString("deviceId") != record.getString("deviceId") ||
                register.getString("operatorSessionId") != op.getString("operatorSessionId")
            ) throw IllegalArgumentException("Failed requirement.")
            stage = "FOREIGN_DRAFT"
            // When a foreign draft was recovered the register is read again and the device and
            // operator checks are repeated on the fresh copy.
            if (recoverForeignDraft(contextKey, register, op)) {
                register = request("GET", "/device/v1/register", null, true)
                if (register.getString("deviceId") != record.getString("deviceId") ||
                    register.getString("operatorSessionId") != op.getString("operatorSessionId")
                ) throw IllegalArgumentException("Failed requirement.")
            }
        val pending = register.optJSONObject("pendingPayment")
        if (pending == null) stage = "FOREIGN_DRAFT"
        else {
            val paymentJson = pending.getJSONObject("payment")
            val operationId = pending.getString("operationId")
            // Accepts only 36 characters of lowercase hex and dashes, and the nested payment must
            // carry the same id.
            if (!Regex("[a-f0-9-]{36}").matches(operationId) || paymentJson.getString("operationId") != operationId) throw IllegalArgumentException("Failed requirement.")
            // Every listed scope field must equal the stored scope, or the pending payment is
            // rejected.
            envelopeScopeKeys.forEach { if (paymentJson.getJSONObject("scope").getString(it) != record.getJSONObject("scope").getString(it)) throw IllegalArgumentException("Failed requirement.") }
            stage = "OLD_POINTER_READ"
            recoverCompletedPointer(contextKey, operationId, op)
            val handoverId = store.update {
                // The key ties the handover to this operator session, payment and register
                // version, so a retry for the same version reuses the stored UUID and repeats the
                // same handover request.
                val key = "handover:${op.getString("operatorSessionId")}:$operationId:${register.getLong("version")}"
                if (!it.has(key)) it.put(key, UUID.randomUUID().toString())
                it.getString(key)
            }
            stage = "HANDOVER"
            request("POST", "/device/v1/register/handover", JSONObject().put("operationId", handoverId)
                .put("paymentOperationId", operationId).put("expectedVersion", register.getLong("version")).toString(), true)
            stage = "LOCAL_SAVE"
            ProductionRegisterRecovery.saveHandover(
                { this.session() }, { store.update(it) }, { actor, record ->
                    NativePosUnlock.requireGeneration(context, generation); this.checkContext(contextKey)
                    if (operatorSession(actor, record).getString("operatorSessionId") != op.getString("operatorSessionId")) throw IllegalArgumentException("Failed requirement.")
                    val activeOperation = record.optString("operation:payment:")
                    // The payment pointer must be empty or already name this operation; another
                    // active payment aborts the save.
                    if (activeOperation.isNotEmpty() && activeOperation != operationId) throw IllegalArgumentException("Failed requirement.")
                }, { it.put("operation:payment:", operationId) })
            stage = "LOCAL_SAVE"
        }
        recoveryDiagnostic(stage, "succeeded")
        envelopeMap(register)
        } catch (failure: Exception) {
            recoveryDiagnostic(stage, "failed", failure)
            throw failure
        }
    }

    @ReactMethod
    fun openWorkspace(contextKey: String, entryUrl: String, promise: Promise) = scopedTask(contextKey, promise) {
        // The entry URL must be in the fixed set and also listed by the server as a legacy_sales
        // workspace.
        session(true); if (entryUrl !in setOf("https://demo.vendor.example/api/session/oidc/start")) throw IllegalArgumentException("Failed requirement.")
        val workspaces = request("GET", "/identity/v1/workspaces", null, false).getJSONArray("workspaces")
        for (i in 0 until workspaces.length()) {
            val item = workspaces.getJSONObject(i)
            if (item.getString("kind") == "legacy_sales" && item.optString("entryUrl") == entryUrl) {
                // NEW_TASK is needed because the module starts the activity from the application
                // context.
                context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(entryUrl))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); return@scopedTask null
            }
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    @ReactMethod
    fun enrollmentStatus(promise: Promise) = task(promise) {
        val record = store.read()
        // optBoolean defaults to false, so a missing flag reads as not enrolled, and a revoked
        // device is never reported as enrolled.
        Arguments.makeNativeMap(mapOf("enrolled" to (record.optBoolean("enrolled") && !record.optBoolean("revoked")), "deviceId" to record.optString("deviceId"), "bindingId" to record.optString("bindingId")))
    }

    @ReactMethod
    fun enroll(contextKey: String, bindingId: String, promise: Promise) = scopedTask(contextKey, promise) {
        // Serializes enroll calls so two callers cannot both create or overwrite the enrollment
        // fields.
        synchronized(enrollmentMonitor) {
            require(Regex("[A-Za-z0-9_-]{1,255}").matches(bindingId))
            runtime(); val sessionJson = session(true)
            val identityJson = identity()
            // An existing binding must match the requested one and not be revoked.
            if (identityJson.has("bindingId") && (identityJson.getString("bindingId") != bindingId || identityJson.optBoolean("revoked"))) throw IllegalArgumentException("Failed requirement.")
            // Already enrolled: return the stored identity without any network call.
            if (identityJson.optBoolean("enrolled")) return@synchronized Arguments.makeNativeMap(mapOf("enrolled" to true, "deviceId" to identityJson.getString("deviceId"), "bindingId" to bindingId))
            // Another subject's unfinished enrollment blocks this one.
            if (identityJson.has("enrollOperationId") && identityJson.optString("subject") != sessionJson.getString("subject")) throw PosUnlockFailure("DEVICE_ENROLLMENT_IN_PROGRESS")
            val operationId: String
            operationId = store.update {
                it.put("bindingId", bindingId).put("subject", sessionJson.getString("subject"))
                // The enrollment operation id is created once and kept, so retried enroll calls
                // send the same id instead of starting a new enrollment.
                if (!it.has("enrollOperationId")) it.put("enrollOperationId", UUID.randomUUID().toString())
                it.getString("enrollOperationId")
            }
            val device = ProductionEnrollmentFlow.run(
                { store.read().optString("enrollBody").ifEmpty { null } },
                { body -> store.update { it.put("enrollBody", body) } },
                {
                    val publicKey = key.publicKey()
                    val challenge = request("POST", "/merchant/v1/pos/device-enrollment-challenges", JSONObject().put("bindingId", bindingId)
                        .put("deviceId", identityJson.getString("deviceId")).put("deviceKey", publicKey).toString(), false)
                    JSONObject().put("operationId", operationId).put("bindingId", bindingId).put("deviceId", identityJson.getString("deviceId"))
                        .put("deviceKey", publicKey).put("capability", identityJson.getString("capability"))
                        .put("challengeId", challenge.getString("challengeId"))
                        .put("signature", key.sign(challenge.getString("challenge").toByteArray(Charsets.UTF_8))).toString()
                },
                { request("POST", "/merchant/v1/pos/devices", it, false) }
            ).getJSONObject("device")
            // The server's device must match the local device id and requested binding before it
            // is stored.
            if (device.getString("deviceId") != identityJson.getString("deviceId") ||
                device.getJSONObject("scope").getString("bindingId") != bindingId
            ) throw IllegalArgumentException("Failed requirement.")
            // The saved body is dropped once enrollment is recorded.
            store.update { it.put("enrolled", true).put("scope", device.getJSONObject("scope")).remove("enrollBody") }
            Arguments.makeNativeMap(mapOf("enrolled" to true, "deviceId" to identityJson.getString("deviceId"), "bindingId" to bindingId))
        }
    }

}
