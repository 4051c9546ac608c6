package com.ixvitor.pos.local.device

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ProductionPosModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  @Volatile private var lastDiagnosticUpload: Long = 0L
  private val io = Executors.newFixedThreadPool(2)
  private val observationIo = Executors.newSingleThreadExecutor()
  private val pendingObservation = AtomicReference<PendingObservation?>(null)
  private val observationWorker = AtomicBoolean(false)
  private val diagnosticsWorker = AtomicBoolean(false)
  private val queuedReaderDiagnostics = AtomicInteger(0)
  private val enrollmentMonitor = Any()
  private val ui = Handler(Looper.getMainLooper())
  private val store by lazy { ProductionDeviceStore(context) }
  private val key by lazy { ProductionDeviceKey(store) }
  private val refreshRequests = ProductionAuthorizationRequests()
  private val readerContexts = ConcurrentHashMap<String, String>()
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
    ProductionHardware(context) { hardwareScope() }
  }
  init {
    NativePosUnlock.registerDeviceReader(context) { store.read() }
    context.addLifecycleEventListener(this)
  }

  override fun getName(): String = "IxvitorProductionPos"

  private val auth: NativeAuthStore get() = NativeAuthStore(context)

  /**
   * Resolves or rejects on the shared two-thread pool; failures reject with fixed codes and
   * messages, never the exception's own text.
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

  private val callerContext = ThreadLocal<String?>()
  private val envelopeScopeKeys = OperatorEnvelopePolicy.scopeKeys

  private fun checkContext(expected: String) {
    NativeOperatorProfiles.requireContext(context, expected)
  }

  private fun scopedTask(expected: String, promise: Promise, block: () -> Any?) {
    task(promise) {
      checkContext(expected)
      // The ThreadLocal is removed in finally because pool threads are reused, and a leftover
      // value would carry into the next task.
      callerContext.set(expected)
      try {
        // The context is checked again after the block, so a context switch during the work
        // rejects the result instead of resolving it.
        block().also { checkContext(expected) }
      } finally {
        callerContext.remove()
      }
    }
  }

  private fun runtime(): JSONObject {
    require(PosRuntimeMode.isProduction(context))
    val bytes = context.assets.open("ixvitor-pos-public.json").use { stream -> stream.readBytes() }
    // Rejects the asset if it exceeds 16,384 bytes before parsing it.
    require(bytes.size <= 16_384)
    val payload = JSONObject(String(bytes, Charsets.UTF_8))
    // The key set must match exactly, so an extra or missing field fails as well.
    require(payload.keys().asSequence().toSet() == setOf("environment", "apiOrigin", "stripeAccountId", "terminalLocationId") &&
      payload.getString("environment") == "production" &&
      payload.getString("apiOrigin") == "https://api.vendor.example")
    return payload
  }

  private fun session(allowBootstrap: Boolean = false, requireFreshToken: Boolean = true): JSONObject {
    NativePosUnlock.requireBusiness(context, allowBootstrap)
    val envelope = JSONObject(auth.read() ?: throw IllegalStateException("AUTH_REQUIRED"))
    require(envelope.getString("kind") in setOf("active", "refreshing"))
    // With requireFreshToken, the envelope must be "active" and expire more than 30 seconds from
    // now, in seconds; at 1,000 s now, expiresAt must be at least 1,031.
    require(!requireFreshToken || envelope.getString("kind") == "active" && envelope.getLong("expiresAt") > PosClock.nowMillis() / 1000 + 30)
    val runtimeKey = JSONObject(envelope.getString("runtimeKey"))
    require(
      runtimeKey.getString("environment") == "production" &&
        runtimeKey.getString("redirectUri") == PosRuntimeMode.callback(),
    )
    val expectedKey = JSONObject(
      context.assets.open("ixvitor-auth-public.json").bufferedReader().use { it.readText() },
    )
    require(
      runtimeKey.keys().asSequence().toSet() == expectedKey.keys().asSequence().toSet() &&
        runtimeKey.keys().asSequence().all { runtimeKey.get(it) == expectedKey.get(it) },
    )
    return envelope
  }

  /**
   * Any failure yields null, so callers comparing against an expected scope treat an unready
   * session or device as a mismatch.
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

  private fun hardwareIdentity(envelope: JSONObject, device: JSONObject): String =
    scopeIdentity(envelope, device) + "|" + NativeOperatorProfiles.contextKey(context)

  private fun operatorSession(envelope: JSONObject, device: JSONObject): JSONObject {
    val operator = NativeOperatorProfiles.readSession(context)
      ?: throw PosUnlockFailure("POS_OPERATOR_SESSION_REQUIRED")
    OperatorEnvelopePolicy.requireCurrent(
      envelope,
      device,
      operator,
      PosClock.nowMillis() / 1000,
    )
    return operator
  }

  // The first two entries are the subject and device id; the rest are looked up in the device scope.
  private fun scopeIdentity(envelope: JSONObject, device: JSONObject): String {
    val scope = device.getJSONObject("scope")
    // The result is a JSON array string of eleven entries; a scope missing any of the nine keys
    // throws, so hardwareScope becomes null.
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

  private fun publishReaderObservation(expectedScope: String, snapshot: Map<String, Any?>) {
    ProductionReaderStatus.notifySafely {
      // Runs only on the main looper, and re-reads the scope before queuing so an observation from
      // a stale scope is never sent.
      check(Looper.myLooper() == Looper.getMainLooper())
      if (hardwareScope() != expectedScope) return@notifySafely
      val observation = JSONObject(ProductionReaderStatus.observation(snapshot, UUID.randomUUID().toString())).toString()
      pendingObservation.set(PendingObservation(expectedScope, observation))
      drainReaderObservations()
    }
  }

  // A single worker sends only the latest pending observation; newer ones replace older ones.
  private fun drainReaderObservations() {
    // Only one drain runs at a time; a caller that loses this race relies on the running worker
    // picking up its observation, since the worker reads the latest pending value in a loop.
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
          // The flag is cleared before the recheck so that an observation set after the loop's
          // last read still starts a new drain instead of waiting for the next publish.
          observationWorker.set(false)
          if (pendingObservation.get() != null) drainReaderObservations()
        }
      }
    } catch (_: Exception) {
      observationWorker.set(false)
      pendingObservation.set(null)
    }
  }

  private fun emit(event: String, body: Map<String, Any?>) {
    if (!context.hasActiveReactInstance()) return
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, Arguments.makeNativeMap(body))
  }

  private fun publishReaderEvent(event: Map<String, Any?>) {
    val scopeKey = event["scopeKey"] as? String ?: return
    val contextKey = readerContexts[scopeKey] ?: return
    // Events reach JS only while both the scope and the operator context still match the ones
    // recorded for this scope key.
    if (hardwareScope() != scopeKey || NativeOperatorProfiles.contextKey(context) != contextKey) return
    emit("IxvitorPosReaderState", event + mapOf("contextKey" to contextKey))
    (event["snapshot"] as? Map<*, *>)
      ?.let { ProductionReaderDiagnostic.state(it) }
      ?.let { recordReaderDiagnostic("READER_STATE", it.first, it.second) }
  }

  private fun recordReaderDiagnostic(
    stage: String,
    result: String,
    code: String = "NONE",
    operationId: String? = null,
    durationMs: Long = 0,
  ) {
    // Caps queued diagnostics at 64: the counter is raised first, and the 65th caller undoes its
    // increment and drops the record.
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
          // Every accepted record lowers the counter exactly once, whether it runs to completion,
          // throws, or is rejected at submission.
          queuedReaderDiagnostics.decrementAndGet()
        }
      }
    } catch (_: Exception) {
      queuedReaderDiagnostics.decrementAndGet()
    }
  }

  private fun observeReaderConnect(
    promise: Promise,
    stage: String = "READER_CONNECT",
  ): Promise {
    val operationId = UUID.randomUUID().toString()
    return ProductionReaderDiagnostic.promise(promise, PosClock::elapsedRealtime) { result, code, duration ->
      recordReaderDiagnostic(stage, result, code, operationId, duration.toLong())
    }
  }

  private fun awaitReaderAuthorization(expected: String, scope: String, done: (String?) -> Unit) {
    ui.post {
      PosDiagnosticBuffer.record(context, "READER_TOKEN", "started")
      if (hardwareScope() != scope || NativeOperatorProfiles.contextKey(context) != expected) {
        done("AUTHORIZATION_REQUIRED")
        return@post
      }
      val requestId = UUID.randomUUID().toString()
      val generation = NativePosUnlock.generation(context)
      // Both the request deadline and the posted timeout use 25,000 ms of elapsed realtime, which
      // is unaffected by wall-clock changes.
      val deadline = PosClock.elapsedRealtime() + 25_000L
      val request = ProductionAuthorizationRequests.Request(
        requestId,
        expected,
        scope,
        generation,
        deadline,
      )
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
        // Only a request that sets emitRequested notifies JS and schedules the timeout.
        if (emitRequested) {
          emit("IxvitorPosAuthorizationRequired", mapOf("requestId" to active.id, "contextKey" to expected))
          ui.postDelayed({ refreshRequests.timeout(active, PosClock.elapsedRealtime()) }, 25_000L)
        }
      } catch (_: Exception) {
        done("AUTH_TEMPORARILY_UNAVAILABLE")
      }
    }
  }

}
