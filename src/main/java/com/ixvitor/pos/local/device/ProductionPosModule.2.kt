package com.ixvitor.pos.local.device

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class ProductionPosModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {

  private val ui = Handler(Looper.getMainLooper())
  private val observationIo: ExecutorService = Executors.newSingleThreadExecutor()
  private val diagnosticsWorker = AtomicBoolean(false)
  private val refreshRequests = ProductionAuthorizationRequests()
  private val callerContext = ThreadLocal<String?>()
  @Volatile private var lastDiagnosticUpload = 0L

  @ReactMethod
  fun completeReaderAuthorization(id: String, expected: String, code: String?, promise: Promise) {
    ui.post {
    // Any given code becomes a known authorization code, or the generic fallback if it is
    // unrecognized.
    val mapped = code?.let { ProductionHttpPolicy.authorizationCode(it) ?: "AUTH_TEMPORARILY_UNAVAILABLE" }
    // An exception in the check counts as a failed match. With no code, session() must also
    // succeed.
    refreshRequests.complete(id, expected, PosClock.elapsedRealtime(), { pending ->
      try {
        checkContext(pending.context)
        NativePosUnlock.requireGeneration(this.context, pending.generation)
        if (mapped == null) session()
        hardwareScope() == pending.scope
      } catch (_: Exception) { false }
    }, mapped)
    // Resolves whether or not completion matched.
    promise.resolve(null)
    }
  }

  private fun flushDiagnostics() {
    val now = PosClock.elapsedRealtime()
    // Throttled to one upload per 30 s, and the flag keeps at most one worker running. The
    // timestamp is set only after the flag is won.
    if (now - lastDiagnosticUpload < 30_000 || !diagnosticsWorker.compareAndSet(false, true)) { return }
    lastDiagnosticUpload = now
    observationIo.execute {
      try {
        val body = PosDiagnosticBuffer.batch(context) ?: return@execute
        val response = request("POST", "/device/v1/diagnostics", body, true)
        val server = response.getJSONArray("ids")
        val accepted = (0 until server.length()).map { server.getString(it) }.toSet()
        val sent = JSONObject(body).getJSONArray("events")
        val expected = (0 until sent.length()).map { sent.getJSONObject(it).getString("id") }.toSet()
        // Events are acknowledged only when the server returns exactly the sent ids. Any mismatch
        // or error keeps them buffered for a later batch.
        require(accepted == expected)
        PosDiagnosticBuffer.acknowledge(context, accepted)
      } catch (_: Exception) {
      } finally { diagnosticsWorker.set(false) }
    }
  }

  private fun identity(): JSONObject {
    // Runs before the store update, so a key failure leaves the stored identity unchanged.
    getKey().publicKey()
    return getStore().update { value ->
      if (!value.has("deviceId")) value.put("deviceId", UUID.randomUUID().toString())
      if (!value.has("capability")) {
        val raw = ByteArray(32)
        SecureRandom().nextBytes(raw)
        value.put("capability", Base64.getUrlEncoder().withoutPadding().encodeToString(raw))
      }
      // Returns a copy built from the serialized value, detached from the object given to update.
      JSONObject(value.toString())
    }
  }

  internal fun request(method: String, path: String, body: String?, signed: Boolean, expectedScope: String? = null): JSONObject {
    // Captured once and rechecked before sending and after the response, so a changed context
    // discards the result.
    val requestContext = (callerContext.get() ?: NativeOperatorProfiles.contextKey(context)).also { checkContext(it) }
    val pinnedScopes = setOf("/device/v1/operator-sessions", "/device/v1/diagnostics")
    val refreshes = method == "POST" && path == "/identity/v1/invitations/accept" || method == "POST" && path in pinnedScopes || method == "GET" && path in setOf("/merchant/v1/pos/device-bindings", "/identity/v1/workspaces") || method == "POST" && (path == "/merchant/v1/pos/device-enrollment-challenges" || path == "/merchant/v1/pos/devices" || Regex("/merchant/v1/pos/devices/[a-f0-9-]{36}/revoke").matches(path))
    val runtime = runtime()
    val tokens = session(refreshes)
    require(method in setOf("GET", "POST", "PUT") && path.length <= 4096 && !path.contains('#'))
    require(if (signed) path.startsWith("/device/v1/") else path.matches(Regex("/merchant/v1/organizations/[A-Za-z0-9_-]{1,255}/devices(?:/[a-f0-9-]{36}/status)?")) || path in setOf("/identity/v1/invitations/accept", "/identity/v1/workspaces", "/merchant/v1/pos/device-bindings", "/merchant/v1/pos/device-enrollment-challenges", "/merchant/v1/pos/devices") || Regex("/merchant/v1/pos/devices/[a-f0-9-]{36}/revoke").matches(path))
    require(path.all { it > ' ' })
    val apiOrigin = runtime.getString("apiOrigin")
    val uri = URI("$apiOrigin$path")
    // Requiring the normalized form rejects dot segments such as "/a/../b".
    require(uri.host == "api.pos.example" && uri.userInfo == null && uri.fragment == null && uri.normalize() == uri)
    val bytes = (body ?: "").toByteArray(Charsets.UTF_8)
    require(bytes.size <= 65536 && (method != "GET" || body == null))
    val connection = PosTransport.open(context, "$apiOrigin$path")
    try {
      connection.instanceFollowRedirects = false; connection.connectTimeout = 10_000; connection.readTimeout = 15_000
      connection.useCaches = false; connection.requestMethod = method
      connection.setRequestProperty("Authorization", "Bearer ${tokens.getString("accessToken")}")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      if (signed) {
        val identity = getStore().read()
        require(identity.optBoolean("enrolled") && !identity.optBoolean("revoked"))
        // Scope is checked here and again just before the body is written.
        if (expectedScope != null) require(hardwareIdentity(tokens, identity) == expectedScope && hardwareScope() == expectedScope)
        // Seconds, not milliseconds.
        val timestamp = PosClock.nowMillis() / 1000L
        val nonce = UUID.randomUUID().toString()
        val deviceId = identity.getString("deviceId")
        connection.setRequestProperty("X-Ixvitor-Device-Id", deviceId)
        connection.setRequestProperty("X-Ixvitor-Device-Capability", identity.getString("capability"))
        connection.setRequestProperty("X-Ixvitor-Timestamp", timestamp.toString())
        connection.setRequestProperty("X-Ixvitor-Nonce", nonce)
        // Pinned POSTs are signed with the device-only preimage. All other signed calls include
        // the operator session.
        val proof = if (method == "POST" && path in pinnedScopes) ProductionProof.preimage(method, path, bytes, deviceId, timestamp, nonce) else {
          val operator = operatorSession(tokens, identity)
          val operatorId = operator.getString("operatorSessionId")
          connection.setRequestProperty("X-Ixvitor-Operator-Session", operatorId)
          ProductionProof.preimageV2(method, path, bytes, deviceId, operatorId, timestamp, nonce)
        }
        connection.setRequestProperty("X-Ixvitor-Signature", getKey().sign(proof))
      }
      checkContext(requestContext); NativePosUnlock.requireBusiness(context, refreshes)
      if (method == "POST" || method == "PUT") {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setFixedLengthStreamingMode(bytes.size)
        if (expectedScope != null) require(hardwareScope() == expectedScope)
        connection.outputStream.use { it.write(bytes) }
      }
      val status = connection.responseCode
      if (status !in 200..299) {
        // The error body is read only for these statuses, capped at 4096 bytes and 5 s. A parse
        // failure leaves no classification.
        val classification = if (status in listOf(400, 401, 403, 404, 409)) {
          try { connection.errorStream?.let { readBody(it, 1024, 4096, System.nanoTime() + 5_000_000_000L) }?.let { JSONObject(NativeAuthPolicy.utf8(it)).opt("error") as? String } } catch (_: Exception) { null }
        } else null
        throw ProductionHttpFailure(ProductionHttpPolicy.code(status, classification, path), ProductionHttpPolicy.absentResource(status, classification, path))
      }
      val raw = readBody(connection.inputStream, 4096, 1024 * 1024, System.nanoTime() + 15_000_000_000L)
      // An empty success body yields an empty object.
      val parsed = if (raw.isEmpty()) JSONObject() else JSONObject(NativeAuthPolicy.utf8(raw))
      if (signed && path == "/device/v1/config") {
        // The served config must describe this device's stored production binding.
        val identity = getStore().read()
        val scope = parsed.getJSONObject("scope")
        require(parsed.getString("environment") == "production" && parsed.getString("deviceId") == identity.getString("deviceId") && scope.getString("bindingId") == identity.getString("bindingId") && listOf("bindingId", "merchantId", "organizationId", "legalEntityId", "bookId", "storeId", "environment", "stripeAccountId", "terminalLocationId").all { scope.getString(it) == identity.getJSONObject("scope").getString(it) } && scope.getString("environment") == "production")
      }
      checkContext(requestContext); NativePosUnlock.requireBusiness(context, refreshes)
      return parsed
    } finally { connection.disconnect() }
  }

  /**
   * Reads until end of stream, so an empty body gives an empty array. The deadline is checked only
   * between reads, so a single blocked read is bounded by the connection's read timeout. Hitting
   * the deadline throws.
   */
  private fun readBody(stream: InputStream, chunk: Int, limit: Int, deadline: Long): ByteArray = stream.use {
    val output = ByteArrayOutputStream(); val buffer = ByteArray(chunk)
    while (System.nanoTime() < deadline) {
      val read = it.read(buffer); if (read < 0) return output.toByteArray()
      // The limit is checked before writing, so the result never exceeds it. With chunk 4096 and
      // limit 1 MiB, a 1 MiB body is accepted and one more byte fails.
      require(output.size() + read <= limit); output.write(buffer, 0, read)
    }
    error("Check failed.")
  }

}
