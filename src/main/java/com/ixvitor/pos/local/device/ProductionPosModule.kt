/*
 * Connects a React Native point-of-sale screen to native production services. It handles signed
 * and unsigned HTTP to one fixed API origin, device enrollment and revocation, operator sessions,
 * locally reserved payment and refund envelopes, register recovery, a card reader, barcode
 * hardware and a receipt printer. Most JS-facing methods run on the two-thread io pool through
 * task or scopedTask, which turn failures into fixed rejection codes and pin the caller's context
 * key in a ThreadLocal that request reads. Nearly every step recomputes hardwareScope and compares
 * it with a value captured earlier, so a lock, operator change or context switch between steps
 * aborts the work. Durable state is one JSON record in store, changed through store.update
 * closures that check and write keys in one pass. Reader observations and diagnostics are
 * serialized on a separate single-thread executor, and hardware and terminal calls are posted to
 * the main looper.
 */
package com.ixvitor.pos.local.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.channels.OverlappingFileLockException
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ProductionPosModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * Elapsed-clock time of the last diagnostic upload attempt. flushDiagnostics skips any attempt
   * within 30 000 ms of it. It is volatile because flushDiagnostics is reached from io,
   * observationIo and main-thread callbacks.
   */
  @Volatile private var lastDiagnosticUpload: Long = 0L
  /**
   * Two worker threads for JS-facing calls and HTTP. The same pool is handed to terminal and
   * printer, and it is shut down in invalidate.
   */
  private val io = Executors.newFixedThreadPool(2)
  /**
   * Runs reader observation posts, diagnostic recording and diagnostic uploads one after another,
   * never concurrently with each other.
   */
  private val observationIo = Executors.newSingleThreadExecutor()
  /**
   * Holds only the newest unsent reader observation. A newer one overwrites an older one that the
   * drain loop has not taken yet.
   */
  private val pendingObservation = AtomicReference<PendingObservation?>(null)
  /**
   * True while a drain is scheduled or running, so at most one drain task is queued at a time.
   */
  private val observationWorker = AtomicBoolean(false)
  /**
   * Set while a diagnostics upload is in flight, so a second concurrent upload is refused.
   */
  private val diagnosticsWorker = AtomicBoolean(false)
  /**
   * Reader diagnostics submitted but not yet recorded. recordReaderDiagnostic caps this at 64.
   */
  private val queuedReaderDiagnostics = AtomicInteger(0)
  /**
   * Lock held by enroll, so two enrollments on this module cannot interleave their store updates
   * and server calls.
   */
  private val enrollmentMonitor = Any()
  /**
   * Main-thread handler. Hardware, terminal and reader-authorization work is posted here.
   */
  private val ui = Handler(Looper.getMainLooper())
  private val store by lazy { ProductionDeviceStore(context) }
  private val key by lazy { ProductionDeviceKey(store) }
  private val refreshRequests = ProductionAuthorizationRequests()
  private val readerContexts = ConcurrentHashMap<String, String>()
  /**
   * The request callback always passes signed = true and forwards the expected scope, so terminal
   * HTTP goes through the same checks as request.
   */
  private val terminal by lazy {
    ProductionTerminal(
      context,
      io,
      { method, path, body, expectedScope -> request(method, path, body, true, expectedScope) },
      ::publishReaderEvent,
      PosProductionFactory.sdk(context),
      PosProductionFactory.device(context),
    )
  }
  private val printer by lazy {
    ProductionPrinter(context, io)
  }
  private val hardware by lazy {
    // hardware asks for the scope through hardwareScope each time it needs one, and receives null
    // when access cannot be verified.
    ProductionHardware(context) { hardwareScope() }
  }
  init {
    // Lets the unlock component read the stored device record on demand.
    NativePosUnlock.registerDeviceReader(context) { store.read() }
    // Subscribes to the host pause, resume and destroy callbacks at the end of the class.
    context.addLifecycleEventListener(this)
  }

  override fun getName(): String = "IxvitorProductionPos"

  /**
   * A new NativeAuthStore is built on each access; nothing is cached here.
   */
  private val auth: NativeAuthStore get() = NativeAuthStore(context)

  /**
   * Runs block on io and resolves promise with its result. Unlock failures reject with their own
   * code, HTTP failures with their classified code, and any other Exception with
   * PRODUCTION_OPERATION_FAILED. The messages are fixed strings, so no exception text reaches JS.
   */
  private fun task(promise: Promise, block: () -> Any?) {
    io.execute {
      try {
        promise.resolve(block())
      } catch (failure: PosUnlockFailure) {
        promise.reject(failure.code, "Unlock this register to continue")
      } catch (failure: ProductionHttpFailure) {
        promise.reject(failure.code, "Request could not be completed; query the original operation")
      } catch (_: Exception) {
        promise.reject("PRODUCTION_OPERATION_FAILED", "Operation could not be completed; sign in and query the original operation")
      }
    }
  }

  /**
   * Context key of the scoped call running on this thread. request prefers it over the live
   * profile key, so a context switch in the middle of a call fails checkContext instead of quietly
   * taking on the new context.
   */
  private val callerContext = ThreadLocal<String?>()
  // Scope fields that a pending payment must share with this device's stored scope.
  private val envelopeScopeKeys = OperatorEnvelopePolicy.scopeKeys

  private fun checkContext(expected: String) {
    NativeOperatorProfiles.requireContext(context, expected)
  }

  /**
   * Checks the context both before and after block, so a result is delivered only if the context
   * was the same at both ends. The ThreadLocal is removed in finally because io threads are reused
   * across calls.
   */
  private fun scopedTask(expected: String, promise: Promise, block: () -> Any?) {
    task(promise) {
      checkContext(expected)
      callerContext.set(expected)
      try {
        block().also { checkContext(expected) }
      } finally {
        callerContext.remove()
      }
    }
  }

  /**
   * Loads the public runtime config from assets. The file must be at most 16 384 bytes and hold
   * exactly the four listed keys, with the production environment and the one allowed API origin.
   * Any other content throws IllegalArgumentException, which request lets propagate.
   */
  private fun runtime(): JSONObject {
    require(PosRuntimeMode.isProduction(context))
    val bytes = context.assets.open("ixvitor-pos-public.json").use { stream -> stream.readBytes() }
    require(bytes.size <= 16_384)
    val payload = JSONObject(String(bytes, Charsets.UTF_8))
    require(payload.keys().asSequence().toSet() == setOf("environment", "apiOrigin", "stripeAccountId", "terminalLocationId") &&
      payload.getString("environment") == "production" &&
      payload.getString("apiOrigin") == "https://api.vendor.example")
    return payload
  }

  /**
   * Returns the stored auth envelope after the unlock check and after confirming its runtime key
   * matches the bundled one, key by key. With requireFreshToken, the envelope must be active and
   * expire more than 30 s from now: at nowSeconds 1000, an expiresAt of 1030 fails and 1031
   * passes. A refreshing envelope passes only when requireFreshToken is false.
   */
  private fun session(allowBootstrap: Boolean = false, requireFreshToken: Boolean = true): JSONObject {
    NativePosUnlock.requireBusiness(context, allowBootstrap)
    // A missing envelope throws IllegalStateException("AUTH_REQUIRED"), which task reports as the
    // generic failure code.
    val envelope = JSONObject(auth.read() ?: throw IllegalStateException("AUTH_REQUIRED"))
    require(envelope.getString("kind") in setOf("active", "refreshing"))
    require(!requireFreshToken || envelope.getString("kind") == "active" && envelope.getLong("expiresAt") > PosClock.nowSeconds() + 30)
    val runtimeKey = JSONObject(envelope.getString("runtimeKey"))
    require(
      runtimeKey.getString("environment") == "production" &&
        runtimeKey.getString("redirectUri") == PosRuntimeMode.callback(),
    )
    // The bundled key asset is read again on every call.
    val expectedKey = JSONObject(
      context.assets.open("ixvitor-auth-public.json").bufferedReader().use { it.readText() },
    )
    // Both key sets must be equal and every value must compare equal, so a missing, extra or
    // changed field rejects the session.
    require(
      runtimeKey.keys().asSequence().toSet() == expectedKey.keys().asSequence().toSet() &&
        runtimeKey.keys().asSequence().all { runtimeKey.get(it) == expectedKey.get(it) },
    )
    return envelope
  }

  /**
   * The scope string for the current authorization, or null when any check fails. The checks run
   * in order: session with a stale token allowed, an enrolled and unrevoked device, a current
   * operator session, then hardwareIdentity. Callers compare the result with a captured value
   * before and after asynchronous steps; a changed value or null means access was lost.
   */
  private fun hardwareScope(): String? = try {
    val envelope = session(false, false)
    val device = store.read()
    require(device.optBoolean("enrolled") && !device.optBoolean("revoked"))
    operatorSession(envelope, device)
    hardwareIdentity(envelope, device)
  } catch (_: Exception) {
    null
  }

  /**
   * scopeIdentity, then "|", then the live context key, for example ["u1","d1",…]|ctxA. The same
   * device scope under another context therefore gives a different string.
   */
  private fun hardwareIdentity(envelope: JSONObject, device: JSONObject): String =
    scopeIdentity(envelope, device) + "|" + NativeOperatorProfiles.contextKey(context)

  /**
   * Reads the saved operator session and has OperatorEnvelopePolicy check it against the envelope,
   * device record and current time. A missing session raises POS_OPERATOR_SESSION_REQUIRED.
   */
  private fun operatorSession(envelope: JSONObject, device: JSONObject): JSONObject {
    val operator = NativeOperatorProfiles.readSession(context)
      ?: throw PosUnlockFailure("POS_OPERATOR_SESSION_REQUIRED")
    OperatorEnvelopePolicy.requireCurrent(
      envelope,
      device,
      operator,
      PosClock.nowSeconds(),
    )
    return operator
  }

  // The first two entries are the subject and device id; the rest are looked up in the device scope.
  private fun scopeIdentity(envelope: JSONObject, device: JSONObject): String {
    val scope = device.getJSONObject("scope")
    // Builds an 11-entry JSON array: subject, deviceId, then the nine named scope values in order.
    // For subject u1, device d1 and scope values b, m, o, l, k, s, production, a, t, the result is
    // ["u1","d1","b","m","o","l","k","s","production","a","t"]. A missing scope key throws
    // JSONException.
    return JSONArray(listOf(
      envelope.getString("subject"),
      device.getString("deviceId"),
      "bindingId",
      "merchantId",
      "organizationId",
      "legalEntityId",
      "bookId",
      "storeId",
      "environment",
      "stripeAccountId",
      "terminalLocationId",
    ).let { fields ->
      fields.mapIndexed { index, _ ->
        if (index < 2) fields[index] else scope.getString(fields[index])
      }
    }).toString()
  }

  /**
   * check throws unless this runs on the main looper. The observation is queued only if the scope
   * still equals expectedScope, and each observation gets a fresh random id.
   */
  private fun publishReaderObservation(expectedScope: String, snapshot: Map<String, Any?>) {
    ProductionReaderStatus.notifySafely {
      check(Looper.myLooper() == Looper.getMainLooper())
      if (hardwareScope() != expectedScope) return@notifySafely
      val observation = JSONObject(ProductionReaderStatus.observation(snapshot, UUID.randomUUID().toString())).toString()
      // Overwrites any observation not yet sent, so only the latest snapshot is posted.
      pendingObservation.set(PendingObservation(expectedScope, observation))
      drainReaderObservations()
    }
  }

  // A single worker sends only the latest pending observation; newer ones replace older ones.
  private fun drainReaderObservations() {
    // Only the caller that flips the flag schedules a drain; other callers rely on the running
    // loop to pick up their observation. The loop takes and clears the slot until it is empty, and
    // notifyIfCurrent sends each post only while the scope is still current. After the loop the
    // flag is cleared and the slot checked again, which catches an observation set between the
    // last take and the reset. If execute is rejected, for example after shutdown, the flag and
    // the slot are both cleared.
    if (!observationWorker.compareAndSet(false, true)) return
    try {
      observationIo.execute {
        try {
          while (true) {
            val next = pendingObservation.getAndSet(null) ?: break
            ProductionReaderStatus.notifyIfCurrent(next.scope, { hardwareScope() }) {
              request("POST", "/device/v1/terminal/observations", next.body, true, next.scope)
            }
          }
        } finally {
          observationWorker.set(false)
          if (pendingObservation.get() != null) drainReaderObservations()
        }
      }
    } catch (_: Exception) {
      observationWorker.set(false)
      pendingObservation.set(null)
    }
  }

  /**
   * Drops the event when no React instance is active.
   */
  private fun emit(event: String, body: Map<String, Any?>) {
    if (!context.hasActiveReactInstance()) return
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, Arguments.makeNativeMap(body))
  }

  /**
   * Forwards an event only when it carries a scopeKey that connectReader registered and both the
   * scope and the live context still match. The registered context key is added to the payload,
   * and a reader snapshot, if present, becomes a READER_STATE diagnostic.
   */
  private fun publishReaderEvent(event: Map<String, Any?>) {
    val scopeKey = event["scopeKey"] as? String ?: return
    val contextKey = readerContexts[scopeKey] ?: return
    if (hardwareScope() != scopeKey || NativeOperatorProfiles.contextKey(context) != contextKey) return
    emit("IxvitorPosReaderState", event + mapOf("contextKey" to contextKey))
    (event["snapshot"] as? Map<*, *>)
      ?.let { ProductionReaderDiagnostic.state(it) }
      ?.let { recordReaderDiagnostic("READER_STATE", it.first, it.second) }
  }

  /**
   * Records a diagnostic on observationIo, then attempts an upload. At most 64 may be queued, so
   * the 65th concurrent submission is dropped. The counter goes down once per accepted item,
   * either after the task finishes or when submission is rejected.
   */
  private fun recordReaderDiagnostic(
    stage: String,
    result: String,
    code: String = "NONE",
    operationId: String? = null,
    durationMs: Long = 0,
  ) {
    // The increment reserves a slot before the check; an overflowing caller gives its slot back.
    if (queuedReaderDiagnostics.incrementAndGet() > 64) {
      queuedReaderDiagnostics.decrementAndGet()
      return
    }
    try {
      observationIo.execute {
        try {
          PosDiagnosticBuffer.record(context, stage, result, code, operationId, durationMs)
          flushDiagnostics()
        } finally {
          queuedReaderDiagnostics.decrementAndGet()
        }
      }
    } catch (_: Exception) {
      queuedReaderDiagnostics.decrementAndGet()
    }
  }

  /**
   * Wraps promise through ProductionReaderDiagnostic so the result, code and duration it reports
   * are recorded under stage. One random operation id groups those entries.
   */
  private fun observeReaderConnect(
    promise: Promise,
    stage: String = "READER_CONNECT",
  ): Promise {
    val operationId = UUID.randomUUID().toString()
    return ProductionReaderDiagnostic.promise(promise, PosClock::elapsedRealtime) { result, code, duration ->
      recordReaderDiagnostic(stage, result, code, operationId, duration.toLong())
    }
  }

  /**
   * Asks JS to refresh authorization for the reader. done receives null on success or a failure
   * code. The request is refused at once unless the scope and context still match. Otherwise a
   * request carrying the current unlock generation and a 25 000 ms deadline is registered. The
   * event is sent and a timeout scheduled only when begin reports emitRequested; when it is false,
   * nothing is emitted or scheduled here.
   */
  private fun awaitReaderAuthorization(expected: String, scope: String, done: (String?) -> Unit) {
    ui.post {
      PosDiagnosticBuffer.record(context, "READER_TOKEN", "started")
      if (hardwareScope() != scope || NativeOperatorProfiles.contextKey(context) != expected) {
        done("AUTHORIZATION_REQUIRED")
        return@post
      }
      val requestId = UUID.randomUUID().toString()
      val generation = NativePosUnlock.generation(context)
      val deadline = PosClock.elapsedRealtime() + 25_000L
      val request = ProductionAuthorizationRequests.Request(
        requestId,
        expected,
        scope,
        generation,
        deadline,
      )
      // If begin throws, done receives AUTH_TEMPORARILY_UNAVAILABLE.
      try {
        val (active, emitRequested) =
          refreshRequests.begin(request) { failure ->
            PosDiagnosticBuffer.record(
              context,
              "READER_TOKEN",
              if (failure == null) "succeeded" else "failed",
              code = failure ?: "NONE",
            )
            flushDiagnostics()
            done(failure)
          }
        if (emitRequested) {
          emit("IxvitorPosAuthorizationRequired", mapOf("requestId" to active.id, "contextKey" to expected))
          // The timeout hands the request and the current clock to refreshRequests, which decides
          // whether it has expired.
          ui.postDelayed({ refreshRequests.timeout(active, PosClock.elapsedRealtime()) }, 25_000L)
        }
      } catch (_: Exception) {
        done("AUTH_TEMPORARILY_UNAVAILABLE")
      }
    }
  }

  /**
   * JS reply to IxvitorPosAuthorizationRequired. A null code means success; a non-null code is
   * mapped through ProductionHttpPolicy, falling back to AUTH_TEMPORARILY_UNAVAILABLE. The
   * predicate given to complete accepts the pending request only if its context, unlock generation
   * and scope still hold, and on success a fresh session must also exist. promise resolves with
   * null whatever complete decides.
   */
  @ReactMethod
  fun completeReaderAuthorization(id: String, expected: String, code: String?, promise: Promise) {
    ui.post {
    val mapped = code?.let { ProductionHttpPolicy.authorizationCode(it) ?: "AUTH_TEMPORARILY_UNAVAILABLE" }
    refreshRequests.complete(id, expected, PosClock.elapsedRealtime(), { pending ->
      try {
        checkContext(pending.context)
        NativePosUnlock.requireGeneration(this.context, pending.generation)
        if (mapped == null) session()
        hardwareScope() == pending.scope
      } catch (_: Exception) { false }
    }, mapped)
    promise.resolve(null)
    }
  }

  /**
   * Uploads the buffered diagnostics batch at most once per 30 s and one upload at a time. The
   * timestamp is set before the upload, so a failed upload also waits 30 s. The batch is
   * acknowledged only when the returned ids equal exactly the ids sent; a partial or extra set
   * leaves the buffer for a later batch. All failures are swallowed.
   */
  private fun flushDiagnostics() {
    val now = PosClock.elapsedRealtime()
    // With the last upload at 100 000 ms and now at 120 000, the gap of 20 000 is under 30 000, so
    // it returns. At 130 000 it proceeds, provided no upload is running.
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
        require(accepted == expected)
        PosDiagnosticBuffer.acknowledge(context, accepted)
      } catch (_: Exception) {
      } finally { diagnosticsWorker.set(false) }
    }
  }

  /**
   * Returns a copy of the device record after making sure it has a deviceId and a capability. The
   * capability is 32 random bytes in unpadded base64url, which is 43 characters. Both values are
   * written only when absent, so repeated calls keep them. key.publicKey() is called before the
   * store update.
   */
  private fun identity(): JSONObject {
    key.publicKey()
    return store.update { value ->
      if (!value.has("deviceId")) value.put("deviceId", UUID.randomUUID().toString())
      if (!value.has("capability")) {
        val raw = ByteArray(32)
        SecureRandom().nextBytes(raw)
        value.put("capability", Base64.getUrlEncoder().withoutPadding().encodeToString(raw))
      }
      // Returns a copy, so callers do not hold the object that store.update mutates.
      JSONObject(value.toString())
    }
  }

  /**
   * Sends one HTTP request to the configured origin and returns the parsed JSON object, or an
   * empty object when the body is empty. Signed requests add device headers and a signature. When
   * expectedScope is given, it must equal the current hardware scope at signing and again just
   * before the body is written. A non-2xx status raises ProductionHttpFailure with a code from
   * ProductionHttpPolicy. Context and unlock state are checked again before sending and after the
   * response.
   */
  internal fun request(method: String, path: String, body: String?, signed: Boolean, expectedScope: String? = null): JSONObject {
    // Inside scopedTask this is the pinned key; elsewhere it is the live profile key.
    val requestContext = (callerContext.get() ?: NativeOperatorProfiles.contextKey(context)).also { checkContext(it) }
    val pinnedPaths = setOf("/device/v1/operator-sessions", "/device/v1/diagnostics")
    // Invitation acceptance, the workspace and binding reads, the enrollment and revoke endpoints,
    // and the two pinned device paths are allowed with bootstrap authorization. Every other method
    // and path passes allowBootstrap = false. For example, POST to /merchant/v1/pos/devices/<36
    // hex-or-dash chars>/revoke qualifies, but GET on the same path does not.
    val allowBootstrap = method == "POST" && path == "/identity/v1/invitations/accept" || method == "POST" && path in pinnedPaths || method == "GET" && path in setOf("/merchant/v1/pos/device-bindings", "/identity/v1/workspaces") || method == "POST" && (path == "/merchant/v1/pos/device-enrollment-challenges" || path == "/merchant/v1/pos/devices" || Regex("/merchant/v1/pos/devices/[a-f0-9-]{36}/revoke").matches(path))
    val runtime = runtime()
    val tokens = session(allowBootstrap)
    // Only GET, POST and PUT are accepted, with paths up to 4096 characters and no fragment.
    require(method in setOf("GET", "POST", "PUT") && path.length <= 4096 && !path.contains('#'))
    // Signed calls must target /device/v1/. Unsigned calls are limited to the listed merchant and
    // identity paths, which include an organization's device list and one device's status path.
    require(if (signed) path.startsWith("/device/v1/") else path.matches(Regex("/merchant/v1/organizations/[A-Za-z0-9_-]{1,255}/devices(?:/[a-f0-9-]{36}/status)?")) || path in setOf("/identity/v1/invitations/accept", "/identity/v1/workspaces", "/merchant/v1/pos/device-bindings", "/merchant/v1/pos/device-enrollment-challenges", "/merchant/v1/pos/devices") || Regex("/merchant/v1/pos/devices/[a-f0-9-]{36}/revoke").matches(path))
    // Every character must sort above space, which excludes spaces and control characters.
    require(path.all { it > ' ' })
    val apiOrigin = runtime.getString("apiOrigin")
    val uri = URI("$apiOrigin$path")
    // The parsed URI must keep the expected host, have no user info or fragment, and already be
    // normalized, so segments such as /../ are rejected.
    require(uri.host == "api.vendor.example" && uri.userInfo == null && uri.fragment == null && uri.normalize() == uri)
    val bytes = (body ?: "").toByteArray(Charsets.UTF_8)
    // A null body becomes zero bytes. Bodies are capped at 65 536 UTF-8 bytes, and GET must not
    // carry one.
    require(bytes.size <= 65536 && (method != "GET" || body == null))
    val connection = PosTransport.open(context, "$apiOrigin$path")
    try {
      // Redirects are not followed, so a 3xx status falls into the non-2xx branch.
      connection.instanceFollowRedirects = false; connection.connectTimeout = 10_000; connection.readTimeout = 15_000
      connection.useCaches = false; connection.requestMethod = method
      connection.setRequestProperty("Authorization", "Bearer ${tokens.getString("accessToken")}")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      // Device headers plus a signature over a proof preimage. The two pinned POST paths use the
      // preimage without an operator; every other signed path needs a current operator session,
      // whose id is both sent and signed.
      if (signed) {
        val identity = store.read()
        require(identity.optBoolean("enrolled") && !identity.optBoolean("revoked"))
        // The identity built from this token and record, and the live hardwareScope, must both
        // equal expectedScope.
        if (expectedScope != null) require(hardwareIdentity(tokens, identity) == expectedScope && hardwareScope() == expectedScope)
        val timestamp = PosClock.nowSeconds()
        val nonce = UUID.randomUUID().toString()
        val deviceId = identity.getString("deviceId")
        connection.setRequestProperty("X-Ixvitor-Device-Id", deviceId)
        connection.setRequestProperty("X-Ixvitor-Device-Capability", identity.getString("capability"))
        connection.setRequestProperty("X-Ixvitor-Timestamp", timestamp.toString())
        connection.setRequestProperty("X-Ixvitor-Nonce", nonce)
        val proof = if (method == "POST" && path in pinnedPaths) ProductionProof.preimage(method, path, bytes, deviceId, timestamp, nonce) else {
          val operator = operatorSession(tokens, identity)
          val operatorId = operator.getString("operatorSessionId")
          connection.setRequestProperty("X-Ixvitor-Operator-Session", operatorId)
          ProductionProof.preimageV2(method, path, bytes, deviceId, operatorId, timestamp, nonce)
        }
        connection.setRequestProperty("X-Ixvitor-Signature", key.sign(proof))
      }
      // Checked again after signing, so a context switch or lock during header preparation stops
      // the request before anything is sent.
      checkContext(requestContext); NativePosUnlock.requireBusiness(context, allowBootstrap)
      if (method == "POST" || method == "PUT") {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setFixedLengthStreamingMode(bytes.size)
        // Last scope check before the body leaves the device.
        if (expectedScope != null) require(hardwareScope() == expectedScope)
        connection.outputStream.use { it.write(bytes) }
      }
      val status = connection.responseCode
      if (status !in 200..299) {
        // For 400, 401, 403, 404 and 409, the "error" string is read from the error body: at most
        // 4096 bytes, in 1024-byte reads, within 5 s. Any read or parse failure leaves the
        // classification null.
        val classification = if (status in listOf(400, 401, 403, 404, 409)) {
          try { connection.errorStream?.let { readBody(it, 1024, 4096, System.nanoTime() + 5_000_000_000L) }?.let { JSONObject(NativeAuthPolicy.utf8(it)).opt("error") as? String } } catch (_: Exception) { null }
        } else null
        throw ProductionHttpFailure(ProductionHttpPolicy.code(status, classification, path), ProductionHttpPolicy.absentResource(status, classification, path))
      }
      // Success bodies up to 1 MiB are read in 4096-byte chunks under a 15 s overall deadline.
      val raw = readBody(connection.inputStream, 4096, 1024 * 1024, System.nanoTime() + 15_000_000_000L)
      val parsed = if (raw.isEmpty()) JSONObject() else JSONObject(NativeAuthPolicy.utf8(raw))
      if (signed && path == "/device/v1/config") {
        // The served config must describe this device's stored production binding.
        val identity = store.read()
        val scope = parsed.getJSONObject("scope")
        // Each of the nine scope keys must equal the stored scope, and the environment must be
        // production both at top level and inside scope.
        require(parsed.getString("environment") == "production" && parsed.getString("deviceId") == identity.getString("deviceId") && scope.getString("bindingId") == identity.getString("bindingId") && listOf("bindingId", "merchantId", "organizationId", "legalEntityId", "bookId", "storeId", "environment", "stripeAccountId", "terminalLocationId").all { scope.getString(it) == identity.getJSONObject("scope").getString(it) } && scope.getString("environment") == "production")
      }
      // Checked again after the response, so a result is not returned into a context or unlock
      // state that changed during the call.
      checkContext(requestContext); NativePosUnlock.requireBusiness(context, allowBootstrap)
      return parsed
    } finally { connection.disconnect() }
  }

  /**
   * Reads chunk-sized pieces until end of stream and closes the stream through use. It fails once
   * the total would pass limit, or when the deadline has passed before a read. With a limit of
   * 4096, reads of 1024, 1024, 1024 and 1100 reach 4172 and fail.
   */
  private fun readBody(stream: InputStream, chunk: Int, limit: Int, deadline: Long): ByteArray = stream.use {
    val output = ByteArrayOutputStream(); val buffer = ByteArray(chunk)
    while (System.nanoTime() < deadline) {
      val read = it.read(buffer); if (read < 0) return output.toByteArray()
      require(output.size() + read <= limit); output.write(buffer, 0, read)
    }
    error("Check failed.")
  }

  /**
   * Converts org.json values into plain maps and lists for Arguments.makeNativeMap, recursively.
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

  /**
   * Returns the saved language only when it is zh or en; any other stored value reads as null.
   */
  @ReactMethod fun getUiLanguage(promise: Promise) = task(promise) {
    when (val language = context.getSharedPreferences("ixvitor.pos.ui", Context.MODE_PRIVATE).getString("language", null)) {
      "zh", "en" -> language
      else -> null
    }
  }

  /**
   * Runs on the calling thread rather than io; apply writes the preference asynchronously.
   */
  @ReactMethod fun setUiLanguage(language: String, promise: Promise) {
    try {
      require(language == "zh" || language == "en")
      context.getSharedPreferences("ixvitor.pos.ui", Context.MODE_PRIVATE).edit().putString("language", language).apply()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("UI_PREFERENCE_UNAVAILABLE", "Language preference could not be saved")
    }
  }

  @ReactMethod fun bindings(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    Arguments.makeNativeMap(map(request("GET", "/merchant/v1/pos/device-bindings", null, false)) as Map<String, Any?>)
  }

  /**
   * The workspace response's principal must be the current session subject before its display name
   * and email are saved as the profile label. An empty email or the text "null" is passed as null.
   */
  @ReactMethod fun workspaces(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    val envelope = request("GET", "/identity/v1/workspaces", null, false)
    val principal = envelope.getJSONObject("principal")
    val subject = session(true).getString("subject")
    require(principal.getString("subject") == subject)
    NativeOperatorProfiles.label(context, subject, principal.getString("displayName"), principal.optString("email").takeIf { it != "null" && it.isNotEmpty() })
    envelopeMap(envelope)
  }

  /**
   * The operation id is stored per subject and invitation, so retrying the same acceptance resends
   * the same id.
   */
  @ReactMethod fun acceptInvitation(contextKey: String, invitationId: String, promise: Promise) = scopedTask(contextKey, promise) {
    require(Regex("[a-zA-Z0-9_-]{1,255}").matches(invitationId))
    val currentSession = session(true)
    val operationId = store.update { value ->
      val key = "invite:${currentSession.getString("subject")}:$invitationId"
      if (!value.has(key)) value.put(key, UUID.randomUUID().toString())
      value.getString(key)
    }
    envelopeMap(request("POST", "/identity/v1/invitations/accept", JSONObject().put("operationId", operationId).put("invitationId", invitationId).toString(), false))
  }

  /**
   * Reuses a saved operator session after checking that it is current. Otherwise it posts an
   * activation with a stored sequence number. A stored activation for the same context must carry
   * the same operation id, and its sequence is reused; a different context advances
   * operatorActivationSequence through OperatorProfilePolicy. The response must name the session
   * subject and this device, be active, have a 36-character id, match envelopeScopeKeys, and pass
   * the horizon check before it is saved.
   */
  @ReactMethod fun activateOperator(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    val reusable = NativeOperatorProfiles.readSession(context)
    if (reusable != null) { operatorSession(session(true), store.read()); envelopeMap(reusable) } else {
      val operationId = NativeOperatorProfiles.activationOperation(context)
      val activationSequence = store.update { value ->
        checkContext(contextKey); val existing = value.optJSONObject("operatorActivation")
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
        // A pinned path, so the proof omits the operator session id.
        val activation = request("POST", "/device/v1/operator-sessions", body, signed = true)
        stage = "OPERATOR_IDENTITY"
        val selected = session(true)
        val preparation = store.read()
        require(activation.getString("subject") == selected.getString("subject") && activation.getString("deviceId") == preparation.getString("deviceId") && activation.getString("status") == "active")
        stage = "OPERATOR_SCOPE"
        val operatorSessionId = activation.getString("operatorSessionId")
        require(Regex("[a-f0-9-]{36}").matches(operatorSessionId) && envelopeScopeKeys.all { key -> activation.getJSONObject("scope").getString(key) == preparation.getJSONObject("scope").getString(key) })
        stage = "OPERATOR_HORIZON"
        val operatorStartedAt = Instant.parse(activation.getString("sessionStartedAt")).epochSecond
        val operatorExpiresAt = Instant.parse(activation.getString("sessionExpiresAt")).epochSecond
        // OperatorEnvelopePolicy checks the server's start and expiry times against the session
        // expiry and the current time.
        OperatorEnvelopePolicy.requireActivationHorizon(operatorStartedAt, operatorExpiresAt, selected.getLong("sessionExpiresAt"), PosClock.nowSeconds())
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
        // The diagnostic names the last stage reached and a code taken from the failure type. The
        // exception is rethrown so task still rejects.
        PosDiagnosticBuffer.record(context, stage, "failed", code = (failure as? PosUnlockFailure)?.code ?: (failure as? ProductionHttpFailure)?.code ?: "OPERATION_FAILED", operationId = operationId, durationMs = PosClock.elapsedRealtime() - observationStartedAt)
        flushDiagnostics()
        throw failure
      }
    }
  }

  /**
   * Revokes the current operator session on the server, then clears it locally, but only after the
   * server call succeeds. The logout operation id is kept per operator session id, so retries
   * reuse it.
   */
  @ReactMethod fun endOperator(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
    val operatorSessionId = operatorSession(session(), store.read()).getString("operatorSessionId")
    val operationId = store.update { value -> val key = "operatorLogout:$operatorSessionId"; if (!value.has(key)) value.put(key, UUID.randomUUID().toString()); value.getString(key) }
    request("POST", "/device/v1/operator-sessions/current/revoke", JSONObject().put("operationId", operationId).toString(), signed = true)
    NativeOperatorProfiles.clearSession(context)
    null
  }

  // Retires the local pending payment once the server reports none pending and confirms the draft is absent there.
  @Throws(ProductionHttpFailure::class, JSONException::class)
  private fun recoverForeignDraft(contextKey: String, register: JSONObject, op: JSONObject): Boolean {
    // Continues only when the register has pendingPayment explicitly set to null; an absent key or
    // a non-null value returns false. A local payment pointer whose envelope matches this scope
    // and is eligible for unsubmitted recovery is then checked for absence on the server. The
    // confirm step checks generation, context, scope, operator session, pointer, envelope text,
    // refund absence and owner again before writing a retired record and dropping the pointer.
    if (!register.has("pendingPayment") || !register.isNull("pendingPayment")) return false
    val generation = NativePosUnlock.generation(context)
    val selected = session()
    val state = store.read(); val operationId = state.optString("operation:payment:")
    if (operationId.isEmpty()) return false
    require(Regex("[a-f0-9-]{36}").matches(operationId)); val envelope = state.optJSONObject("envelope:payment:$operationId") ?: return false
    val ownerIdentity = envelopeOwner(selected, state); val envelopeText = envelope.toString(); val authorityMode = envelope.optJSONObject("authorityRef")?.optString("mode")
    require(envelope.getString("operationId") == operationId && envelope.getString("scopeIdentity") == envelopeScope(state))
    // Ineligible owners, authority modes or payments that already have a refund pointer return
    // false without any server call.
    if (!ProductionUnsubmittedRecovery.eligible(jsonStrings(envelope.getString("ownerIdentity")), jsonStrings(ownerIdentity), authorityMode, state.has("operation:refund:$operationId"))) return false
    val scope = hardwareScope() ?: throw IllegalStateException("AUTHORIZATION_REQUIRED")
    return ProductionUnsubmittedRecovery.confirmAbsence("payment", { request("GET", "/device/v1/payments/$operationId", null, true, scope) }) { store.update { next ->
      NativePosUnlock.requireGeneration(context, generation); checkContext(contextKey); require(hardwareIdentity(selected, next) == scope && operatorSession(selected, next).getString("operatorSessionId") == op.getString("operatorSessionId"))
      require(next.optString("operation:payment:") == operationId && next.optJSONObject("envelope:payment:$operationId")?.toString() == envelopeText && !next.has("operation:refund:$operationId") && envelopeOwner(selected, next) == ownerIdentity)
      next.put("retired:payment:$operationId", JSONObject().put("reason", "unsubmitted_before_handover").put("operationId", operationId).put("ownerIdentity", envelope.getString("ownerIdentity")).put("confirmedByOperatorSessionId", op.getString("operatorSessionId")).put("confirmedAt", Instant.now().toString())).remove("operation:payment:")
    } }
  }

  private fun recoveryDiagnostic(stage: String, result: String, failure: Exception? = null) {
    val boundedStage = stage.takeIf { it in setOf("REGISTER_READ", "FOREIGN_DRAFT", "OLD_POINTER_READ", "HANDOVER", "LOCAL_SAVE") } ?: "UNKNOWN"
    val type = when (failure) { null -> "NONE"; is PosUnlockFailure -> "ACCESS"; is ProductionHttpFailure -> "HTTP"; is OverlappingFileLockException -> "FILE_LOCK"; is IOException -> "NETWORK"; is JSONException -> "JSON"; is IllegalArgumentException -> "VALIDATION"; else -> "OTHER" }
    try { Log.i("IxvitorPosRecovery", "stage=$boundedStage result=${if (result == "succeeded") "succeeded" else "failed"} type=$type") } catch (e: Exception) {}
  }

    /**
     * Lets ProductionRegisterRecovery release a stale local payment pointer before a handover. The
     * first callback fetches the server payment for the pointer and derives whether it was
     * verifiably rejected before provider creation. The second writes a retired:cashier record and
     * removes the pointer, after checking generation, context, scope, operator session and that
     * the pointer still equals id.
     */
    private fun recoverCompletedPointer(contextKey: String, pendingId: String, op: JSONObject) {
        val generation = NativePosUnlock.generation(context)
        val sessionJson = session()
        val record = store.read()
        val scope = hardwareScope() ?: throw PosUnlockFailure("DEVICE_ACCESS_DENIED")
        val candidateId = record.optString("operation:payment:").ifEmpty { null }
        ProductionRegisterRecovery.releaseCompletedPointer(candidateId, pendingId, { id ->
            val retirement = retirementPayment(id, scope)
            val diagnostic = retirement.optJSONObject("providerDiagnostic")
            val paymentStatus = retirement.getString("paymentStatus")
            val outcome = diagnostic?.optString("outcome")
            val httpStatus = diagnostic?.optInt("httpStatus")
            val errorType = diagnostic?.optString("errorType")
            val source = diagnostic?.optString("source")
            val code = diagnostic?.optString("code")
            // Any non-null provider object field counts as a sign that the payment reached the
            // provider.
            val hasExternalObject = listOf("paymentIntentId", "checkoutSessionId", "nextAction", "clientSecret", "receiptId")
                .any { retirement.has(it) && !retirement.isNull(it) }
            val refundedAtomic = retirement.getString("refundedAtomic")
            val accountingStatus = retirement.getString("accountingStatus")
            val verifiedPreCreationRejection = ProductionOperationEnvelope.verifiedPreCreationRejection(paymentStatus, outcome, httpStatus, errorType, source, code, hasExternalObject, refundedAtomic, accountingStatus)
            ProductionRegisterRecovery.Payment(paymentStatus, verifiedPreCreationRejection)
        }, { id ->
            store.update {
                NativePosUnlock.requireGeneration(context, generation); checkContext(contextKey)
                require(hardwareIdentity(sessionJson, it) == scope &&
                    operatorSession(sessionJson, it).getString("operatorSessionId") == op.getString("operatorSessionId")
                )
                require(it.optString("operation:payment:") == id)
                it.put("retired:cashier:$id", JSONObject().put("reason", "completed_before_handover").put("paymentOperationId", id)
                    .put("pendingPaymentOperationId", pendingId).put("confirmedByOperatorSessionId", op.getString("operatorSessionId"))
                    .put("confirmedAt", Instant.now().toString()))
                it.remove("operation:payment:")
            }
        })
    }

    /**
     * Reconciles the server register with local state for this operator session. The register must
     * belong to this device and operator session. A foreign draft may be retired first, and if one
     * was, the register is read again. For a pending payment whose scope matches, a stale local
     * pointer may be released, a handover is posted with the register version as expectedVersion,
     * and the pointer is saved locally. stage names the step reported in the diagnostic.
     */
    @ReactMethod
    fun recoverRegister(contextKey: String, promise: Promise) = scopedTask(contextKey, promise) {
        var stage = "REGISTER_READ"
        val generation = NativePosUnlock.generation(context)
        try {
            var register = request("GET", "/device/v1/register", null, true)
            val record = store.read()
            val op = operatorSession(session(), record)
            require(register.getString("deviceId") == record.getString("deviceId") &&
                register.getString("operatorSessionId") == op.getString("operatorSessionId")
            )
            stage = "FOREIGN_DRAFT"
            if (recoverForeignDraft(contextKey, register, op)) {
                register = request("GET", "/device/v1/register", null, true)
                require(register.getString("deviceId") == record.getString("deviceId") &&
                    register.getString("operatorSessionId") == op.getString("operatorSessionId")
                )
            }
        val pending = register.optJSONObject("pendingPayment")
        if (pending == null) stage = "FOREIGN_DRAFT"
        else {
            val paymentJson = pending.getJSONObject("payment")
            val operationId = pending.getString("operationId")
            // The pending operation id must be 36 hex-or-dash characters and equal the id inside
            // its payment.
            require(Regex("[a-f0-9-]{36}").matches(operationId) && paymentJson.getString("operationId") == operationId)
            envelopeScopeKeys.forEach { require(paymentJson.getJSONObject("scope").getString(it) == record.getJSONObject("scope").getString(it)) }
            stage = "OLD_POINTER_READ"
            recoverCompletedPointer(contextKey, operationId, op)
            val handoverId = store.update {
                // The handover id is keyed by operator session, payment and register version. A
                // retry at the same version reuses it, while a newer version gets a new id.
                val key = "handover:${op.getString("operatorSessionId")}:$operationId:${register.getLong("version")}"
                if (!it.has(key)) it.put(key, UUID.randomUUID().toString())
                it.getString(key)
            }
            stage = "HANDOVER"
            request("POST", "/device/v1/register/handover", JSONObject().put("operationId", handoverId)
                .put("paymentOperationId", operationId).put("expectedVersion", register.getLong("version")).toString(), true)
            stage = "LOCAL_SAVE"
            // saveHandover receives a session supplier, the store update, a check on actor and
            // record, and the write. The check allows an empty pointer or one already equal to
            // operationId.
            ProductionRegisterRecovery.saveHandover(
                { session() }, { store.update(it) }, { actor, record ->
                    NativePosUnlock.requireGeneration(context, generation); checkContext(contextKey)
                    require(operatorSession(actor, record).getString("operatorSessionId") == op.getString("operatorSessionId"))
                    val activeOperation = record.optString("operation:payment:")
                    require(activeOperation.isEmpty() || activeOperation == operationId)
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

    /**
     * Opens only the one allowed entry URL, and only if the server lists it as a legacy_sales
     * workspace; otherwise it throws. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from the application context.
     */
    @ReactMethod
    fun openWorkspace(contextKey: String, entryUrl: String, promise: Promise) = scopedTask(contextKey, promise) {
        session(true); require(entryUrl in setOf("https://demo.vendor.example/api/session/oidc/start"))
        val workspaces = request("GET", "/identity/v1/workspaces", null, false).getJSONArray("workspaces")
        for (i in 0 until workspaces.length()) {
            val item = workspaces.getJSONObject(i)
            if (item.getString("kind") == "legacy_sales" && item.optString("entryUrl") == entryUrl) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(entryUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return@scopedTask null
            }
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    @ReactMethod
    fun enrollmentStatus(promise: Promise) = task(promise) {
        val record = store.read()
        // Enrolled here means enrolled and not revoked. Missing ids come back as empty strings.
        Arguments.makeNativeMap(mapOf("enrolled" to (record.optBoolean("enrolled") && !record.optBoolean("revoked")), "deviceId" to record.optString("deviceId"), "bindingId" to record.optString("bindingId")))
    }

    /**
     * Enrolls this device for bindingId while holding enrollmentMonitor. An existing binding must
     * be the same and unrevoked, and an already enrolled device returns at once. While another
     * subject's enrollment is in progress, the call fails with DEVICE_ENROLLMENT_IN_PROGRESS. The
     * operation id is created once and kept. ProductionEnrollmentFlow gets a reader and a writer
     * for the stored body, a builder that fetches a challenge and signs its text, and a sender.
     */
    @ReactMethod
    fun enroll(contextKey: String, bindingId: String, promise: Promise) = scopedTask(contextKey, promise) {
        synchronized(enrollmentMonitor) {
            require(Regex("[A-Za-z0-9_-]{1,255}").matches(bindingId))
            runtime(); val sessionJson = session(true)
            val identityJson = identity()
            require(!identityJson.has("bindingId") || (identityJson.getString("bindingId") == bindingId && !identityJson.optBoolean("revoked")))
            if (identityJson.optBoolean("enrolled")) return@synchronized Arguments.makeNativeMap(mapOf("enrolled" to true, "deviceId" to identityJson.getString("deviceId"), "bindingId" to bindingId))
            // A stored enrollOperationId belonging to a different subject blocks this subject from
            // taking over the enrollment.
            if (identityJson.has("enrollOperationId") && identityJson.optString("subject") != sessionJson.getString("subject")) throw PosUnlockFailure("DEVICE_ENROLLMENT_IN_PROGRESS")
            val operationId = store.update {
                it.put("bindingId", bindingId).put("subject", sessionJson.getString("subject"))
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
            // The device returned by the server must be this deviceId under the requested binding
            // before its scope is saved and the stored body removed.
            require(device.getString("deviceId") == identityJson.getString("deviceId") &&
                device.getJSONObject("scope").getString("bindingId") == bindingId
            )
            store.update { it.put("enrolled", true).put("scope", device.getJSONObject("scope")).remove("enrollBody") }
            Arguments.makeNativeMap(mapOf("enrolled" to true, "deviceId" to identityJson.getString("deviceId"), "bindingId" to bindingId))
        }
    }

    /**
     * Stops hardware and the terminal first, then revokes the device through the unsigned
     * organization endpoint. The revoke body, with its operation id and expected version, is built
     * once and stored, so retries resend it. The device must appear exactly once in the list,
     * since single throws otherwise, and must not already be revoked. Only after success is
     * revoked set and the operator session cleared.
     */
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
            var body = store.read().optString("sharedRevokeBody")
            if (body.isEmpty()) {
                val devices = request("GET", path, null, false).getJSONArray("devices")
                val current = (0 until devices.length()).map(devices::getJSONObject).single { it.getString("deviceId") == device }
                require(current.getString("status") != "revoked")
                val fresh = JSONObject().apply {
                    put("operationId", UUID.randomUUID().toString())
                    put("expectedVersion", current.getLong("version"))
                    put("status", "revoked")
                }.toString()
                // Keep the first stored body so retries reuse the same operation.
                body = store.update { state ->
                    checkContext(contextKey)
                    if (!state.has("sharedRevokeBody")) state.put("sharedRevokeBody", fresh)
                    state.getString("sharedRevokeBody")
                }
            }
            val sent = body
            try {
                request("POST", "$path/$device/status", sent, false)
            } catch (error: ProductionHttpFailure) {
                // On VERSION_CONFLICT the stored body is removed if it is still the one sent, so
                // the next attempt reads a fresh version. Other failures keep it for an identical
                // retry.
                if (error.code == "VERSION_CONFLICT") {
                    store.update { state ->
                        if (state.optString("sharedRevokeBody") == sent) state.remove("sharedRevokeBody")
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

    /**
     * Generic signed passthrough. Because signed is true, request limits the path to /device/v1/.
     */
    @ReactMethod
    fun apiRequest(contextKey: String, method: String, path: String, body: String?, promise: Promise) {
        scopedTask(contextKey, promise) { Arguments.makeNativeMap(map(request(method, path, body, true)) as Map<String, Any?>) }
    }

    /**
     * Returns whether a cancellation is recorded for parent, either as an explicit intent or as
     * any cancel operation key for it, with or without a subject suffix. A found mark is stored as
     * cancelIntent, so later checks stay true after the operation keys are removed.
     */
    @ReactMethod
    fun pendingCancellation(contextKey: String, parent: String, promise: Promise) {
        scopedTask(contextKey, promise) {
            require(parent.matches(Regex("[a-f0-9-]{36}")))
            session()
            store.update { state ->
                val marked = state.optBoolean("cancelIntent:$parent") ||
                    state.keys().asSequence().any { key -> key == "operation:cancel:$parent" || key.startsWith("operation:cancel:$parent:") }
                if (marked) state.put("cancelIntent:$parent", true)
                marked
            }
        }
    }

    /**
     * Reads or reserves the operation id for kind and parent. Keys look like operation:payment:
     * with no parent, operation:refund:<parent>, and operation:cancel:<parent>:<subject>, so each
     * subject has its own cancel id. Create stores a random id only when none exists and returns
     * the stored one; read returns null when there is none. A refund read first tries to retire a
     * foreign unsubmitted refund.
     */
    @ReactMethod
    fun operation(contextKey: String, kind: String, parent: String?, create: Boolean, promise: Promise) {
        scopedTask(contextKey, promise) {
            session()
            require(kind in setOf("payment", "refund", "cancel"))
            require(parent == null || parent.matches(Regex("[a-f0-9-]{36}")))
            if (kind == "refund" && !create && parent != null) recoverForeignRefund(contextKey, parent)
            val current = session()
            val key = "operation:$kind:${parent.orEmpty()}" + if (kind == "cancel") ":${current.getString("subject")}" else ""
            if (create) {
                store.update { state ->
                    if (!state.has(key)) state.put(key, UUID.randomUUID().toString())
                    if (kind == "cancel") state.put("cancelIntent:$parent", true)
                    state.getString(key)
                }
            } else store.read().optString(key).ifEmpty { null }
        }
    }

    /**
     * Parses a JSON array of strings, such as a stored ownerIdentity.
     */
    private fun jsonStrings(value: String): List<String> = JSONArray(value).let { scopes -> (0 until scopes.length()).map(scopes::getString) }

    private fun envelopeMap(value: JSONObject): WritableNativeMap = Arguments.makeNativeMap(map(value) as Map<String, Any?>)

    /**
     * deviceId followed by the stored scope values for envelopeScopeKeys, as a JSON array string.
     * This is the scopeIdentity that payment and refund envelopes must carry.
     */
    private fun envelopeScope(v: JSONObject): String = JSONArray(
        listOf(v.getString("deviceId")) + envelopeScopeKeys.map { key -> v.getJSONObject("scope").getString(key) },
    ).toString()

    /**
     * The owner stamp for envelopes. It fails unless an operator session is current.
     */
    private fun envelopeOwner(s: JSONObject, v: JSONObject): String {
        operatorSession(s, v)
        return scopeIdentity(s, v)
    }

    /**
     * Accepts only the listed keys. operationId is read separately by paymentFromJson, and
     * ownerIdentity is tolerated but unused. An authorityRef must have exactly four keys and a
     * mode of daily or shared, and the built input is then validated.
     */
    private fun paymentInput(v: JSONObject): ProductionOperationEnvelope.PaymentInput {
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
            require(item.getString("mode") in setOf("daily", "shared") && item.keys().asSequence().toSet() == setOf("mode", "authorizationId", "version", "paymentMethodConfigurationId"))
            ProductionOperationEnvelope.Authority(item.getString("authorizationId"), item.getLong("version"), item.getString("paymentMethodConfigurationId"), item.getString("mode"))
        } else {
            null
        }
        return ProductionOperationEnvelope.PaymentInput(v.getString("scopeIdentity"), v.getString("amountAtomic"), v.getString("currency"), v.getString("paymentMethod"), authority).also(ProductionOperationEnvelope::validate)
    }

    private fun paymentFromJson(v: JSONObject): ProductionOperationEnvelope.Payment = ProductionOperationEnvelope.Payment(v.getString("operationId"), paymentInput(v))

    /**
     * Output keys mirror those accepted by paymentInput, so a stored envelope can be parsed back
     * by paymentFromJson.
     */
    private fun paymentJson(e: ProductionOperationEnvelope.Payment): JSONObject = JSONObject().put("operationId", e.operationId).put("scopeIdentity", e.input.scopeIdentity).put("amountAtomic", e.input.amountAtomic).put("currency", e.input.currency).put("paymentMethod", e.input.paymentMethod).apply {
        // authorityRef is written only when an authority exists, matching paymentInput's optional
        // branch.
        e.input.authority?.let { authority -> put("authorityRef", JSONObject().put("mode", authority.mode).put("authorizationId", authority.authorizationId).put("version", authority.version).put("paymentMethodConfigurationId", authority.paymentMethodConfigurationId)) }
    }

    /**
     * Like paymentInput but without validate. refundOperationId and ownerIdentity are tolerated
     * here and read separately by callers.
     */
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

    /**
     * Writes the keys refundInput accepts, so stored refund envelopes round-trip.
     */
    private fun refundJson(e: ProductionOperationEnvelope.Refund): JSONObject = JSONObject().put("refundOperationId", e.refundOperationId).put("paymentOperationId", e.input.paymentOperationId).put("scopeIdentity", e.input.scopeIdentity).put("amountAtomic", e.input.amountAtomic).put("currency", e.input.currency)

    /**
     * Reserves or reuses the single active payment operation inside one store update, with the raw
     * input limited to 8192 bytes. The active envelope must belong to this owner and not be
     * retired. ProductionOperationEnvelope.reservePayment decides whether to reuse it or mint a
     * new id. The stored copy gains ownerIdentity, but the returned map omits it.
     */
    @ReactMethod
    fun reservePayment(contextKey: String, raw: String, promise: Promise) {
        scopedTask(contextKey, promise) {
            require(raw.toByteArray(Charsets.UTF_8).size <= 8_192)
            val input = paymentInput(JSONObject(raw))
            val generation = NativePosUnlock.generation(context)
            val s = session()
            envelopeMap(store.update { v ->
                NativePosUnlock.requireGeneration(context, generation)
                checkContext(contextKey)
                val owner = envelopeOwner(s, v)
                require(input.scopeIdentity == envelopeScope(v))
                val active = v.optString("operation:payment:").takeIf(String::isNotEmpty)
                val existing = active?.let { id -> v.optJSONObject("envelope:payment:$id") }?.also { envelope -> require(envelope.getString("ownerIdentity") == owner) }
                require(active == null || !v.has("retired:payment:$active"))
                val next = ProductionOperationEnvelope.reservePayment(active, existing?.let(::paymentFromJson), input) { UUID.randomUUID().toString() }
                val encoded = paymentJson(next)
                v.put("operation:payment:", next.operationId).put("envelope:payment:${next.operationId}", JSONObject(encoded.toString()).put("ownerIdentity", owner))
                encoded
            })
        }
    }

  /**
   * Returns null when the envelope is missing, owned by another identity or retired. A scope
   * mismatch throws instead.
   */
  @ReactMethod
  fun paymentEnvelope(contextKey: String, id: String, promise: Promise) = scopedTask(contextKey, promise) {
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val expectedSession = session()
    val state = store.read()
    val owner = envelopeOwner(expectedSession, state)
    val record = state.optJSONObject("envelope:payment:$id")
      ?.takeIf { it.getString("ownerIdentity") == owner && !state.has("retired:payment:$id") }
      ?: return@scopedTask null
    require(record.getString("scopeIdentity") == envelopeScope(state))
    envelopeMap(paymentJson(paymentFromJson(record)))
  }

  /**
   * Follows reservePayment but keys the pointer by the parent payment id, so each payment has at
   * most one active refund pointer.
   */
  @ReactMethod
  fun reserveRefund(contextKey: String, raw: String, promise: Promise) = scopedTask(contextKey, promise) {
    require(raw.toByteArray().size <= 8192)
    val input = refundInput(JSONObject(raw))
    require(input.paymentOperationId.matches(Regex("[a-f0-9-]{36}")))
    val authorizedGeneration = NativePosUnlock.generation(context)
    val expectedSession = session()
    val reserved = store.update { state ->
      NativePosUnlock.requireGeneration(context, authorizedGeneration)
      checkContext(contextKey)
      val owner = envelopeOwner(expectedSession, state)
      require(input.scopeIdentity == envelopeScope(state))
      val operationKey = "operation:refund:${input.paymentOperationId}"
      val existingId = state.optString(operationKey).ifEmpty { null }
      val existing = existingId?.let { state.optJSONObject("envelope:refund:$it") }
      require(existing == null || existing.getString("ownerIdentity") == owner)
      require(existingId == null || !state.has("retired:refund:$existingId"))
      ProductionOperationEnvelope.reserveRefund(
        existingId,
        existing?.let { ProductionOperationEnvelope.Refund(it.getString("refundOperationId"), refundInput(it)) },
        input,
        { UUID.randomUUID().toString() },
      ).let { operation ->
        refundJson(operation).also {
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

  /**
   * Retires a local refund reservation that never reached the server. It returns early when there
   * is no pointer or envelope, when the owner is ineligible, or when the parent payment did not
   * succeed under shared collection authority. The archive is checked against the payment amount,
   * and absence is confirmed through retirementRefund before the retire write.
   */
  @Throws(ProductionHttpFailure::class, JSONException::class)
  private fun recoverForeignRefund(contextKey: String, parent: String) {
    val authorizedGeneration = NativePosUnlock.generation(context)
    val expectedSession = session()
    val state = store.read()
    val owner = envelopeOwner(expectedSession, state)
    val id = state.optString("operation:refund:$parent").ifEmpty { return }
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val record = state.optJSONObject("envelope:refund:$id") ?: return
    val recordedSnapshot = record.toString()
    if (!ProductionUnsubmittedRecovery.eligible(jsonStrings(record.getString("ownerIdentity")), jsonStrings(owner), "shared", false)) return
    val scope = hardwareScope() ?: error("AUTHORIZATION_REQUIRED")
    val confirmedSession = operatorSession(expectedSession, state)
    val payment = retirementPayment(parent, scope)
    if (payment.getString("paymentStatus") != "succeeded" || payment.optJSONObject("collectionAuthority")?.optString("mode") != "shared") return
    ProductionOperationEnvelope.requireRefundArchive(
      ProductionOperationEnvelope.Refund(record.getString("refundOperationId"), refundInput(record)),
      id,
      parent,
      envelopeScope(state),
      payment.getString("amountAtomic"),
    )
    ProductionUnsubmittedRecovery.confirmAbsence("refund", {
      retirementRefund(id, payment, scope)
    }) {
      // Retire the reservation only if nothing about it changed since the absence was confirmed.
      store.update { latest ->
        NativePosUnlock.requireGeneration(context, authorizedGeneration)
        checkContext(contextKey)
        require(hardwareIdentity(expectedSession, latest) == scope)
        require(operatorSession(expectedSession, latest).getString("operatorSessionId") == confirmedSession.getString("operatorSessionId"))
        require(latest.optString("operation:refund:$parent") == id)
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

  /**
   * Fetches a payment under expectedScope and checks scope, production and USD. refundedAtomic
   * must be "0", or one to eight digits without a leading zero, and no more than the total. "00"
   * and "012" fail; "1500" against a total of 2000 passes.
   */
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
    if (refunded != "0") require(refunded.matches(Regex("[1-9][0-9]{0,7}")))
    require(refunded.toLong() <= total)
    return payment
  }

  /**
   * Fetches a refund and checks its ids, USD, and that its amount does not exceed the parent
   * payment. If a local envelope exists, its amount and parent must agree.
   */
  private fun retirementRefund(id: String, parent: JSONObject, expectedScope: String): JSONObject {
    require(id.matches(Regex("[a-f0-9-]{36}")))
    val refund = request("GET", "/device/v1/refunds/$id", null, true, expectedScope)
    require(refund.getString("refundOperationId") == id &&
      refund.getString("paymentOperationId") == parent.getString("operationId") &&
      refund.getString("currency") == "USD" &&
      ProductionOperationEnvelope.amount(refund.getString("amountAtomic")) <= ProductionOperationEnvelope.amount(parent.getString("amountAtomic")))
    val existing = store.read().optJSONObject("envelope:refund:$id")
    if (existing != null) {
      require(existing.getString("amountAtomic") == refund.getString("amountAtomic") &&
        existing.getString("paymentOperationId") == parent.getString("operationId"))
    }
    return refund
  }

  /**
   * Drops the local refund pointer and envelope once the server shows a terminal refund and the
   * payment not fully refunded. Both reads happen before the store update, which checks
   * generation, operator, scope and that the pointer still equals id.
   */
  @ReactMethod
  fun retireRefund(contextKey: String, id: String, parent: String, promise: Promise) = scopedTask(contextKey, promise) {
    val authorizedGeneration = NativePosUnlock.generation(context)
    val scope = hardwareScope() ?: error("AUTHORIZATION_REQUIRED")
    val payment = retirementPayment(parent, scope)
    val refund = retirementRefund(id, payment, scope)
    require(payment.getString("paymentStatus") == "succeeded" && payment.getString("refundedAtomic").toLong() < payment.getString("amountAtomic").toLong())
    require(refund.getString("status") in setOf("succeeded", "failed"))
    val expectedSession = session()
    store.update { latest ->
      NativePosUnlock.requireGeneration(context, authorizedGeneration)
      envelopeOwner(expectedSession, latest)
      require(hardwareIdentity(expectedSession, latest) == scope)
      require(latest.optString("operation:refund:$parent") == id)
      latest.remove("operation:refund:$parent")
      latest.remove("envelope:refund:$id")
    }
    null
  }

  /**
   * Detaches a payment from the register after checking it, and any refund, against the server. A
   * failed refund lookup may count as retired or uncertain, as ProductionOperationEnvelope
   * decides, and other HTTP failures are rethrown. cashierDetach then decides inside the store
   * update, which first checks generation, owner, scope and that the refund pointer and envelope
   * are unchanged.
   */
  @ReactMethod
  fun clearPayment(contextKey: String, id: String, promise: Promise) {
    scopedTask(contextKey, promise) {
      val unlockGeneration = NativePosUnlock.generation(context)
      val boundScope = hardwareScope() ?: throw IllegalStateException("AUTHORIZATION_REQUIRED")
      val archivedPayment = retirementPayment(id, boundScope)
      val state = store.read()
      val archivedRefundId = state.optString("operation:refund:$id").ifEmpty { null }
      val activeSession = session()
      val owner = envelopeOwner(activeSession, state)
      require(hardwareIdentity(activeSession, state) == boundScope)
      val refundJson = if (archivedRefundId == null) null else state.optJSONObject("envelope:refund:$archivedRefundId")?.toString()
      val refund = if (refundJson == null) null else JSONObject(refundJson).run {
        require(ProductionOperationEnvelope.archiveActorMatches(jsonStrings(getString("ownerIdentity")), jsonStrings(owner)))
        val input = refundInput(this)
        val archivedRefund = ProductionOperationEnvelope.Refund(getString("refundOperationId"), input)
        ProductionOperationEnvelope.requireRefundArchive(
          archivedRefund,
          archivedRefundId!!,
          id,
          envelopeScope(state),
          archivedPayment.getString("amountAtomic")
        )
        archivedRefund
      }
      var refundRetired = false
      var refundUncertain = false
      val refundPayload = if (archivedRefundId == null) null else try {
        retirementRefund(archivedRefundId, archivedPayment, boundScope)
      } catch (failure: ProductionHttpFailure) {
        if (ProductionOperationEnvelope.missingRefundMayRetire(
            archivedPayment.getString("paymentStatus"),
            archivedPayment.getString("amountAtomic"),
            archivedPayment.getString("refundedAtomic"),
            failure.code
          )
        ) {
          refundRetired = true
        } else if (refund != null && ProductionOperationEnvelope.refundLookupMayRemainUncertain(archivedPayment.getString("paymentStatus"), failure.code)) {
          refundUncertain = true
        } else {
          throw failure
        }
        null
      } catch (failure: IOException) {
        // A network failure counts as uncertain only for a succeeded payment with a local refund
        // archive; otherwise it is rethrown.
        if (
          archivedPayment.getString("paymentStatus") != "succeeded" ||
            refund == null
        ) throw failure
        refundUncertain = true
        null
      }
      val diagnostic = archivedPayment.optJSONObject("providerDiagnostic")
      val rejectionBeforeProviderAction = ProductionOperationEnvelope.verifiedPreCreationRejection(
        archivedPayment.getString("paymentStatus"),
        diagnostic?.optString("outcome"),
        diagnostic?.optInt("httpStatus"),
        diagnostic?.optString("errorType"),
        diagnostic?.optString("source"),
        diagnostic?.optString("code"),
        listOf("paymentIntentId", "checkoutSessionId", "nextAction", "clientSecret", "receiptId")
          .any { archivedPayment.has(it) && !archivedPayment.isNull(it) },
        archivedPayment.getString("refundedAtomic"),
        archivedPayment.getString("accountingStatus")
      )
      val activatedSession = session()
      // The stored state is checked again against what was read above before the payment is detached
      store.update { current ->
        NativePosUnlock.requireGeneration(context, unlockGeneration)
        envelopeOwner(activatedSession, current)
        require(hardwareIdentity(activatedSession, current) == boundScope)
        require(current.optString("operation:refund:$id").ifEmpty { null } == archivedRefundId)
        if (archivedRefundId != null) require(current.optJSONObject("envelope:refund:$archivedRefundId")?.toString() == refundJson)
        val cashierDecision = ProductionOperationEnvelope.cashierDetach(
          currentId = current.optString("operation:payment:").ifEmpty { null },
          expectedId = id,
          paymentStatus = archivedPayment.getString("paymentStatus"),
          verifiedRejection = rejectionBeforeProviderAction,
          refundStatus = refundPayload?.getString("status"),
          refundId = archivedRefundId,
          archive = refund,
          scopeIdentity = envelopeScope(current),
          parentAmountAtomic = archivedPayment.getString("amountAtomic"),
          lookupUncertain = refundUncertain
        )
        // The payment pointer, envelope and cancel key are removed once cashierDetach returns. The
        // refund envelope is removed unless preserveRefund is set.
        current.remove("operation:payment:")
        current.remove("envelope:payment:$id")
        current.remove("operation:cancel:$id")
        if (archivedRefundId != null && !cashierDecision.preserveRefund) {
          current.remove("envelope:refund:$archivedRefundId")
          // With amountAtomic "2000", refundedAtomic "2000" and a succeeded or retired refund,
          // operation:refund:id is removed. With refundedAtomic "1500", it is kept.
          if ((refundRetired || refundPayload?.getString("status") == "succeeded") && archivedPayment.getString("refundedAtomic") == archivedPayment.getString("amountAtomic")) {
            current.remove("operation:refund:$id")
          }
        }
      }
      null
    }
  }

  /**
   * Starts on the main thread: verify scope, begin the session, refresh the device config on io,
   * then authorize on the main thread only if the scope is unchanged. Any failure after begin
   * closes the session on the main thread. The rejection code comes from comparing the original
   * scope with the current one.
   */
  @ReactMethod
  fun openHardwareSession(contextKey: String, sessionId: String, promise: Promise) {
    ui.post {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@post
      }
      try {
        hardware.begin(sessionId)
        io.execute {
          try {
            request("GET", "/device/v1/config", null, true, expectedScope)
            ui.post {
              if (hardwareScope() != expectedScope) {
                hardware.close(sessionId)
                promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                return@post
              }
              try {
                promise.resolve(hardware.authorize(sessionId, expectedScope))
              } catch (_: Exception) {
                promise.reject("HARDWARE_SESSION_UNAVAILABLE", "Open the device page again")
              }
            }
          } catch (failure: Exception) {
            ui.post { hardware.close(sessionId) }
            promise.reject(ProductionHardwareFailure.failureCode(expectedScope, hardwareScope(), (failure as? ProductionHttpFailure)?.code), "Device information could not be refreshed")
          }
        }
      } catch (_: Exception) {
        promise.reject("HARDWARE_UNAVAILABLE", "Device information is unavailable")
      }
    }
  }

  /**
   * Same check and refresh as openHardwareSession, but it starts on io and resumes an existing
   * session. A failed check closes the session.
   */
  @ReactMethod
  fun resumeHardwareSession(contextKey: String, sessionId: String, promise: Promise) {
    io.execute {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        ui.post { hardware.close(sessionId) }
        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@execute
      }
      try {
        request("GET", "/device/v1/config", null, true, expectedScope)
        ui.post {
          if (hardwareScope() != expectedScope) {
            hardware.close(sessionId)
            promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
            return@post
          }
          try {
            hardware.resume(sessionId, expectedScope)
            promise.resolve(null)
          } catch (_: Exception) {
            promise.reject("HARDWARE_SESSION_UNAVAILABLE", "Open the device page again")
          }
        }
      } catch (failure: Exception) {
        ui.post { hardware.close(sessionId) }
        promise.reject(ProductionHardwareFailure.failureCode(expectedScope, hardwareScope(), (failure as? ProductionHttpFailure)?.code), "Device information could not be refreshed")
      }
    }
  }

  @ReactMethod
  fun closeHardwareSession(sessionId: String, promise: Promise) {
    ui.post {
      hardware.close(sessionId)
      promise.resolve(null)
    }
  }

  /**
   * hardware.scan receives the promise and settles it itself, after the same scope and config
   * checks.
   */
  @ReactMethod
  fun scanBarcode(contextKey: String, sessionId: String, requestId: String, promise: Promise) {
    io.execute {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        ui.post { hardware.close(sessionId) }
        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@execute
      }
      try {
        request("GET", "/device/v1/config", null, true, expectedScope)
        ui.post {
          if (hardwareScope() != expectedScope) {
            hardware.close(sessionId)
            promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
            return@post
          }
          hardware.scan(sessionId, requestId, promise)
        }
      } catch (failure: Exception) {
        ui.post { hardware.close(sessionId) }
        promise.reject(ProductionHardwareFailure.failureCode(expectedScope, hardwareScope(), (failure as? ProductionHttpFailure)?.code), "Device access could not be refreshed")
      }
    }
  }

  @ReactMethod
  fun cancelScan(sessionId: String, requestId: String, promise: Promise) {
    ui.post {
      hardware.cancel(sessionId, requestId)
      promise.resolve(null)
    }
  }

  /**
   * The printer gets a predicate so it can check the session again while it reads status.
   */
  @ReactMethod
  fun getPrinterStatus(sessionId: String, promise: Promise) {
    ui.post {
      if (!hardware.isAllowed(sessionId)) {
        promise.reject("HARDWARE_SESSION_UNAVAILABLE", "Open the device page again")
        return@post
      }
      printer.readStatus(promise) { hardware.isAllowed(sessionId) }
    }
  }

  /**
   * Records a UI_STATE diagnostic only for the current context and scope, and resolves either way.
   */
  @ReactMethod
  fun readerUiReceived(contextKey: String, scope: String, promise: Promise) {
    ui.post {
      if (NativeOperatorProfiles.contextKey(context) == contextKey && hardwareScope() == scope) {
        recordReaderDiagnostic("UI_STATE", "succeeded")
      }
      promise.resolve(null)
    }
  }

  /**
   * Returns the current scope string, the value that reader events carry as scopeKey.
   */
  @ReactMethod
  fun readerScopeKey(contextKey: String, promise: Promise) {
    scopedTask(contextKey, promise) {
      hardwareScope() ?: throw PosUnlockFailure("AUTHORIZATION_REQUIRED")
    }
  }

  /**
   * Reports reader status with the server config merged in under configuration, recorded as a
   * CONFIG diagnostic. Status is read only after the config refresh and a fresh scope match on the
   * main thread. A successful read is also published as an observation.
   */
  @ReactMethod
  fun getReaderStatus(contextKey: String, promise: Promise) {
    // Every outcome below settles connectPromise rather than promise directly.
    val connectPromise = observeReaderConnect(promise, "CONFIG")
    io.execute {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@execute
      }
      try {
        val configuration = request("GET", "/device/v1/config", null, true, expectedScope)
        ui.post {
          if (hardwareScope() != expectedScope) {
            connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
            return@post
          }
          try {
            val status = terminal.status(true)
            connectPromise.resolve(Arguments.makeNativeMap(status + mapOf("configuration" to map(configuration))))
            publishReaderObservation(expectedScope, status)
          } catch (failure: Exception) {
            connectPromise.reject(
              ProductionReaderStatus.failureCode(hardwareScope() == expectedScope),
              "Reader status is unavailable"
            )
          }
        }
      } catch (failure: Exception) {
        connectPromise.reject(
          ProductionReaderStatus.failureCode(
            hardwareScope() == expectedScope,
            (failure as? ProductionHttpFailure)?.code
          ),
          "Reader status could not be verified"
        )
      }
    }
  }

    /**
     * Connects the reader using the terminal location from the refreshed config. The scope is
     * checked before the request, after it, and on the main thread before connect. connect
     * receives a predicate for scope validity, a status callback that publishes observations, and
     * an authorization handler that goes through awaitReaderAuthorization.
     */
    @ReactMethod
    fun connectReader(contextKey: String, promise: Promise) {
        val connectPromise = observeReaderConnect(promise)
        io.execute {
            val authorizedScope = try {
                checkContext(contextKey)
                hardwareScope()
            } catch (_: Exception) {
                null
            }
            if (authorizedScope == null) {
                connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                return@execute
            }
            try {
                val config = request("GET", "/device/v1/config", null, signed = true, expectedScope = authorizedScope)
                if (hardwareScope() != authorizedScope) {
                    connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                    return@execute
                }
                // When capabilities disable reader connections, the lazy message block rejects
                // with READER_CONNECTION_DISABLED and returns from the io task, so require does
                // not throw here.
                require(config.getJSONObject("capabilities").getBoolean("readerConnectionEnabled")) {
                    connectPromise.reject("READER_CONNECTION_DISABLED", "Reader connection is disabled")
                    return@execute
                }
                val scope = config.getJSONObject("scope")
                require(scope.getString("environment") == "production")
                val locationId = scope.getString("terminalLocationId")
                ui.post {
                    if (hardwareScope() != authorizedScope) {
                        connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                        return@post
                    }
                    try {
                        // Cleared first, so only this scope and context pair can publish reader
                        // events afterwards.
                        readerContexts.clear()
                        readerContexts[authorizedScope] = contextKey
                        terminal.connect(
                            locationId,
                            connectPromise,
                            { hardwareScope() == authorizedScope },
                            {
                                ui.post {
                                    if (hardwareScope() == authorizedScope) ProductionReaderStatus.notifySafely {
                                        publishReaderObservation(authorizedScope, terminal.status())
                                    }
                                }
                            },
                            authorizedScope,
                        ) { done -> awaitReaderAuthorization(contextKey, authorizedScope, done) }
                    } catch (_: Exception) {
                        connectPromise.reject(
                            ProductionReaderStatus.connectionFailureCode(hardwareScope() == authorizedScope),
                            "Reader connection is unavailable",
                        )
                    }
                }
            } catch (exception: Exception) {
                connectPromise.reject(
                    ProductionReaderStatus.connectionFailureCode(
                        hardwareScope() == authorizedScope,
                        (exception as? ProductionHttpFailure)?.code,
                    ),
                    "Reader connection could not be verified",
                )
            }
        }
    }

    /**
     * Before the terminal processes a payment, the server copy must equal the local active
     * pointer, be production, match the scope, and be actionable for the given amount, currency,
     * method, intent and secret under ProductionPaymentIntentPolicy. The server's paymentMethod
     * defaults to card when absent. Failures reject with an unlock code, a mapped authorization
     * code, or PAYMENT_SCOPE_REJECTED.
     */
    @ReactMethod
    fun processPayment(
        contextKey: String,
        secret: String,
        intentId: String,
        expectedAmountAtomic: String,
        currency: String,
        paymentMethod: String,
        operationId: String,
        promise: Promise,
    ) {
        io.execute {
            val authorizedScope = try {
                checkContext(contextKey)
                hardwareScope()
            } catch (_: Exception) {
                null
            }
            if (authorizedScope == null) {
                promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                return@execute
            }
            try {
                ProductionPaymentIntentPolicy.expectedAmount(expectedAmountAtomic)
                require(operationId.matches(Regex("[a-f0-9-]{36}")))
                val serverPayment = request(
                    "GET",
                    "/device/v1/payments/$operationId",
                    null,
                    signed = true,
                    expectedScope = authorizedScope,
                )
                val state = store.read()
                require(
                    hardwareScope() == authorizedScope &&
                        state.optString("operation:payment:") == operationId &&
                        serverPayment.getString("operationId") == operationId &&
                        serverPayment.getString("environment") == "production" &&
                        ProductionPaymentIntentPolicy.actionable(
                            ProductionPaymentIntentPolicy.Action(
                                operationId,
                                expectedAmountAtomic,
                                currency,
                                paymentMethod,
                                intentId,
                                secret,
                            ),
                            ProductionPaymentIntentPolicy.Action(
                                serverPayment.optString("operationId"),
                                serverPayment.optString("amountAtomic"),
                                serverPayment.optString("currency"),
                                serverPayment.optString("paymentMethod", "card"),
                                serverPayment.optString("paymentIntentId"),
                                serverPayment.optString("clientSecret"),
                            ),
                            serverPayment.getString("paymentStatus"),
                        ) &&
                        envelopeScopeKeys.all { key ->
                            serverPayment.getJSONObject("scope").getString(key) == state.getJSONObject("scope").getString(key)
                        },
                )
                // Only card, tap and wechat_pay reach the terminal.
                require(paymentMethod in setOf("card", "tap", "wechat_pay"))
                ui.post {
                    if (hardwareScope() != authorizedScope) {
                        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                        return@post
                    }
                    // The terminal gets a predicate, so it can confirm the scope is still current
                    // while it processes.
                    terminal.process(
                        secret,
                        intentId,
                        expectedAmountAtomic,
                        currency,
                        paymentMethod,
                        promise,
                        authorizedScope,
                    ) { hardwareScope() == authorizedScope }
                }
            } catch (exception: Exception) {
                promise.reject(
                    (exception as? PosUnlockFailure)?.code ?: ProductionHttpPolicy.authorizationCode(
                        (exception as? ProductionHttpFailure)?.code,
                    ) ?: "PAYMENT_SCOPE_REJECTED",
                    "This payment could not be verified; refresh the original payment",
                )
            }
        }
    }

    /**
     * Closes hardware, retires all pending authorization requests and stops the terminal on the
     * main thread. Any failure is reported as POS_LOCKED.
     */
    @ReactMethod
    fun disconnect(promise: Promise) {
        ui.post {
            try {
                hardware.closeAll()
                refreshRequests.retireAll()
                terminal.stop()
                promise.resolve(null)
            } catch (_: Exception) {
                promise.reject("POS_LOCKED", "Unlock this register to continue")
            }
        }
    }

    /**
     * terminal.cancel settles the promise itself; the promise is rejected here only if the call
     * throws.
     */
    @ReactMethod
    fun cancelSdk(promise: Promise) {
        ui.post {
            try {
                terminal.cancel(promise)
            } catch (_: Exception) {
                promise.reject("SDK_CLEANUP_FAILED", "Payment reader cleanup did not complete")
            }
        }
    }

    /**
     * Not wrapped in scopedTask, so it pins callerContext itself and clears it in finally. The
     * receipt must have the requested id, be production, use one of four capture bases, have
     * succeeded, and carry at least one evidence reference. Every failure becomes
     * RECEIPT_REJECTED.
     */
    @ReactMethod
    fun printReceipt(contextKey: String, receiptId: String, promise: Promise) {
        io.execute {
            try {
                checkContext(contextKey)
                callerContext.set(contextKey)
                require(receiptId.matches(Regex("[A-Za-z0-9_-]{1,255}")))
                val receipt = request("GET", "/device/v1/receipts/$receiptId", null, signed = true)
                require(
                    receipt.getString("receiptId") == receiptId &&
                        receipt.getString("environment") == "production" &&
                        receipt.getString("basis") in setOf(
                            "stripe_card_capture",
                            "stripe_wechat_pay_capture",
                            "stripe_alipay_capture",
                            "stripe_crypto_capture",
                        ) &&
                        receipt.getString("paymentStatus") == "succeeded" &&
                        receipt.getJSONArray("evidenceRefs").length() > 0,
                )
                checkContext(contextKey)
                printer.print(receipt, promise)
            } catch (_: Exception) {
                promise.reject("RECEIPT_REJECTED", "A verified server receipt is required")
            } finally {
                callerContext.remove()
            }
        }
    }

    /**
     * Going to the background suspends hardware and stops reader discovery. onHostResume restarts
     * neither.
     */
    override fun onHostPause() {
        hardware.suspend()
        terminal.stopDiscovery()
    }

    override fun onHostResume() = Unit

    /**
     * Closes every hardware session and stops the terminal when the host is destroyed.
     */
    override fun onHostDestroy() {
        hardware.closeAll()
        terminal.stop()
    }

    /**
     * Shuts down both executors. Later submissions are rejected, and drainReaderObservations and
     * recordReaderDiagnostic catch that by resetting their own state.
     */
    override fun invalidate() {
        io.shutdown()
        observationIo.shutdown()
        super.invalidate()
    }

    /**
     * The scope an observation was captured under, plus its JSON body. The drain loop checks the
     * scope again before posting.
     */
    private data class PendingObservation(
        val scope: String,
        val body: String,
    )
}
