package com.ixvitor.pos.local.device

import android.os.Handler
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 5 of 8 of the class ProductionPosModule. This part holds the
// bridge methods for revoking a device, running API requests, cancelling pending
// operations, and building and reading payment and refund envelopes.
// Members used here that are declared in other parts:
//   private val store: ProductionDeviceStore
//   private val terminal: ProductionTerminal
//   private val hardware: ProductionHardware
//   private fun checkContext(expected: String)
//   private fun scopedTask(expected: String, promise: Promise, block: () -> Any?)
//   private fun session(refresh: Boolean = ..., verify: Boolean = ...): JSONObject
//   private fun operatorSession(s: JSONObject, d: JSONObject): JSONObject
//   private fun scopeIdentity(s: JSONObject, d: JSONObject): String
//   internal fun request(method: String, path: String, body: String?, authenticated: Boolean, extra: String? = null): JSONObject
//   private fun map(value: Any?): Any?
//   private fun recoverForeignRefund(contextKey: String, parent: String)
class ProductionPosModule(
    private val context: ReactApplicationContext,
    private val ui: Handler,
    private val envelopeScopeKeys: List<String>,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {

    @ReactMethod
    fun revoke(contextKey: String, promise: Promise) {
        scopedTask(contextKey, promise) {
            session()
            ui.post { hardware.closeAll() }
            terminal.stop()
            val record = store.read()
            require(record.optBoolean("enrolled"))
            val scope = record.getJSONObject("scope")
            val organization = scope.getString("organizationId")
            require(organization.matches(Regex("[A-Za-z0-9_-]{1,255}")))
            val path = "/merchant/v1/organizations/$organization/devices"
            val device = record.getString("deviceId")
            // The store is read again here, and an empty or missing value means no revoke
            // operation has been stored yet.
            var body = store.read().optString("sharedRevokeBody")
            if (body.isEmpty()) {
                val devices = request("GET", path, null, false).getJSONArray("devices")
                // single() throws when the device is absent from the list or listed more than
                // once.
                val current = (0 until devices.length()).map(devices::getJSONObject).single { it.getString("deviceId") == device }
                require(current.getString("status") != "revoked")
                val fresh = JSONObject().apply {
                    put("operationId", UUID.randomUUID().toString())
                    put("expectedVersion", current.getLong("version"))
                    put("status", "revoked")
                }.toString()
                // Keep the first stored body so retries reuse the same operation.
                body = store.update { account ->
                    checkContext(contextKey)
                    // If another call stored a body first, that one wins and this fresh one is
                    // discarded.
                    if (!account.has("sharedRevokeBody")) account.put("sharedRevokeBody", fresh)
                    account.getString("sharedRevokeBody")
                }
            }
            // The stored body is fixed in a val so the conflict handler compares against exactly
            // what was posted, even if the store changed in between.
            val sent = body
            try {
                request("POST", "$path/$device/status", sent, false)
            } catch (error: ProductionHttpFailure) {
                // On a version conflict the stored body is dropped only if it is still the one
                // sent, so the next retry reads a fresh version and builds a new operation, while
                // a body stored meanwhile by another call is kept.
                if (error.code == "VERSION_CONFLICT") {
                    store.update { account ->
                        if (account.optString("sharedRevokeBody") == sent) account.remove("sharedRevokeBody")
                        Unit
                    }
                }
                throw error
            }
            store.update { it.put("revoked", true) }
            NativeOperatorProfiles.clearSession(context)
            null
        }
    }

    @ReactMethod
    fun apiRequest(contextKey: String, method: String, path: String, body: String?, promise: Promise) {
        scopedTask(contextKey, promise) { Arguments.makeNativeMap(map(request(method, path, body, true)) as Map<String, Any?>) }
    }

    @ReactMethod
    fun pendingCancellation(contextKey: String, parent: String, promise: Promise) {
        scopedTask(contextKey, promise) {
            require(parent.matches(Regex("[a-f0-9-]{36}")))
            session()
            store.update { account ->
                val marked = account.optBoolean("cancelIntent:$parent") ||
                    account.keys().asSequence().any { key -> key == "operation:cancel:$parent" || key.startsWith("operation:cancel:$parent:") }
                if (marked) account.put("cancelIntent:$parent", true)
                marked
            }
        }
    }

    @ReactMethod
    fun operation(contextKey: String, kind: String, parent: String?, create: Boolean, promise: Promise) {
        scopedTask(contextKey, promise) {
            session()
            require(kind in setOf("payment", "refund", "cancel"))
            require(parent == null || parent.matches(Regex("[a-f0-9-]{36}")))
            // A foreign refund is recovered before the key is read, so the lookup below can see
            // what recovery stored.
            if (kind == "refund" && !create && parent != null) recoverForeignRefund(contextKey, parent)
            val current = session()
            // Cancel keys carry the session subject, so each subject gets its own id; a null
            // parent gives a key ending in a bare colon.
            val key = "operation:$kind:${parent.orEmpty()}" + if (kind == "cancel") ":${current.getString("subject")}" else ""
            if (create) {
                store.update { account ->
                    if (!account.has(key)) account.put(key, UUID.randomUUID().toString())
                    if (kind == "cancel") account.put("cancelIntent:$parent", true)
                    account.getString(key)
                }
            } else store.read().optString(key).ifEmpty { null }
        }
    }

    private fun jsonStrings(value: String): List<String> = JSONArray(value).let { scopes -> (0 until scopes.length()).map(scopes::getString) }

    private fun envelopeMap(value: JSONObject): WritableNativeMap = Arguments.makeNativeMap(map(value) as Map<String, Any?>)

    /**
     * Order matters: deviceId first, then scope values in envelopeScopeKeys order, e.g. keys
     * [organizationId, locationId] give ["d1","o1","l1"], which must equal the input scopeIdentity
     * exactly.
     */
    private fun envelopeScope(v: JSONObject): String = JSONArray(
        listOf(v.getString("deviceId")) + envelopeScopeKeys.map { key -> v.getJSONObject("scope").getString(key) },
    ).toString()

    private fun envelopeOwner(s: JSONObject, v: JSONObject): String {
        // Called only for its checks; the result is discarded.
        operatorSession(s, v)
        return scopeIdentity(s, v)
    }

    private fun paymentInput(v: JSONObject): ProductionOperationEnvelope.PaymentInput {
        // Unknown keys are rejected; ownerIdentity is tolerated but ignored, since the owner is
        // always taken from the session.
        require(v.keys().asSequence().toSet().all { key -> key in setOf(
            "operationId",
            "scopeIdentity",
            "amountAtomic",
            "currency",
            "paymentMethod",
            "authorityRef",
            "ownerIdentity",
        ) })
        val authority = if (v.has("authorityRef")) {
            val item = v.getJSONObject("authorityRef")
            // authorityRef must have exactly these four keys, no more and no fewer.
            require(item.getString("mode") in setOf("daily", "shared") && item.keys().asSequence().toSet() == setOf("mode", "authorizationId", "version", "paymentMethodConfigurationId"))
            ProductionOperationEnvelope.Authority(item.getString("authorizationId"), item.getLong("version"), item.getString("paymentMethodConfigurationId"), item.getString("mode"))
        } else {
            null
        }
        return ProductionOperationEnvelope.PaymentInput(v.getString("scopeIdentity"), v.getString("amountAtomic"), v.getString("currency"), v.getString("paymentMethod"), authority).also(ProductionOperationEnvelope::validate)
    }

    private fun paymentEnvelope(v: JSONObject): ProductionOperationEnvelope.Payment = ProductionOperationEnvelope.Payment(v.getString("operationId"), paymentInput(v))

    /**
     * Output keys mirror those accepted by paymentInput, so a stored envelope can be parsed back
     * by paymentEnvelope.
     */
    private fun paymentJson(e: ProductionOperationEnvelope.Payment): JSONObject = JSONObject().put("operationId", e.operationId).put("scopeIdentity", e.input.scopeIdentity).put("amountAtomic", e.input.amountAtomic).put("currency", e.input.currency).put("paymentMethod", e.input.paymentMethod).apply {
        e.input.authority?.let { authority -> put("authorityRef", JSONObject().put("mode", authority.mode).put("authorizationId", authority.authorizationId).put("version", authority.version).put("paymentMethodConfigurationId", authority.paymentMethodConfigurationId)) }
    }

    private fun refundInput(v: JSONObject): ProductionOperationEnvelope.RefundInput {
        require(v.keys().asSequence().toSet().all { key -> key in setOf(
            "refundOperationId",
            "paymentOperationId",
            "scopeIdentity",
            "amountAtomic",
            "currency",
            "ownerIdentity",
        ) })
        return ProductionOperationEnvelope.RefundInput(v.getString("paymentOperationId"), v.getString("scopeIdentity"), v.getString("amountAtomic"), v.getString("currency"))
    }

    private fun refundJson(e: ProductionOperationEnvelope.Refund): JSONObject = JSONObject().put("refundOperationId", e.refundOperationId).put("paymentOperationId", e.input.paymentOperationId).put("scopeIdentity", e.input.scopeIdentity).put("amountAtomic", e.input.amountAtomic).put("currency", e.input.currency)

    @ReactMethod
    fun reservePayment(contextKey: String, raw: String, promise: Promise) {
        scopedTask(contextKey, promise) {
            // The limit counts UTF-8 bytes, not characters.
            require(raw.toByteArray(Charsets.UTF_8).size <= 8_192)
            val input = paymentInput(JSONObject(raw))
            // The unlock generation is taken before the session call and rechecked inside the
            // update, so a lock or unlock in between fails the reservation.
            val generation = NativePosUnlock.generation(context)
            val s = session()
            envelopeMap(store.update { v ->
                NativePosUnlock.requireGeneration(context, generation)
                checkContext(contextKey)
                val owner = envelopeOwner(s, v)
                require(input.scopeIdentity == envelopeScope(v))
                // Only one payment is active at a time, stored under the key with an empty parent.
                val active = v.optString("operation:payment:").takeIf(String::isNotEmpty)
                val existing = active?.let { id -> v.optJSONObject("envelope:payment:$id") }?.also { envelope -> require(envelope.getString("ownerIdentity") == owner) }
                require(active == null || !v.has("retired:payment:$active"))
                val next = ProductionOperationEnvelope.reservePayment(active, existing?.let(::paymentEnvelope), input) { UUID.randomUUID().toString() }
                val encoded = paymentJson(next)
                // The stored envelope is a separate copy with ownerIdentity added; the returned
                // map never contains the owner.
                v.put("operation:payment:", next.operationId).put("envelope:payment:${next.operationId}", JSONObject(encoded.toString()).put("ownerIdentity", owner))
                encoded
            })
        }
    }

}
