/*
 * Drives a payment card reader from a React Native bridge: connecting an attempt, processing a
 * payment on it, cancelling, and tearing everything down. connect walks an attempt through
 * permission prompt, discovery, selection and SDK connect, settling its Promise once through fail
 * or success and reporting reader events through connectReport. process takes a lease from the
 * payment guard, validates the intent id, secret and amount, retrieves the intent and then
 * processes it, rechecking the lease after every asynchronous step. Reader and payment state is
 * read and changed on the main looper, reached through onUi. The three token fields are volatile
 * because the SDK token provider reads them from a request callback and fetches on the io
 * executor.
 */
package com.ixvitor.pos.local.device

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Instant
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import kotlin.jvm.internal.Ref

// A reader event is emitted only for the observed attempt while the flow still owns it and the
// scope key is non-empty. The observer is always notified.
internal fun connectReport(
  observedAttempt: Ref.ObjectRef<ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>>,
  terminal: ProductionTerminal,
  scopeKey: String,
  observe: () -> Unit,
) {
  // May be null when connect returned before choosing an attempt; then only observe runs.
  val current = observedAttempt.element
  if (current != null && terminal.connections.owns(current) && scopeKey.isNotEmpty()) {
    ProductionReaderStatus.notifySafely {
      // When event returns null nothing is emitted for this report.
      terminal.readerEvents.event(scopeKey, current.id, terminal.status())?.let(terminal.emitReaderEvent)
    }
  }
  ProductionReaderStatus.notifySafely(observe)
}

/**
 * The api function is called as (method, path, body, scopeKey), e.g. ("POST",
 * "/device/v1/terminal/connection-tokens", null, scopeKey), and must return a JSON object.
 * emitReaderEvent defaults to a no-op, so events are dropped unless a sink is passed in.
 */
internal class ProductionTerminal(
  private val context: ReactApplicationContext,
  private val io: ExecutorService,
  private val api: (String, String, String?, String) -> JSONObject,
  val emitReaderEvent: (Map<String, Any?>) -> Unit = {},
  val sdk: ProductionTerminalSdk = StripeProductionTerminalSdk(context),
  val device: ProductionReaderDevice = AndroidProductionReaderDevice(context),
) {
  // Every asynchronous callback checks its attempt against this flow (owns, inPhase) before
  // acting, so callbacks from a superseded attempt do nothing.
  val connections = ProductionReaderConnectionFlow<ProductionTerminalSdk.Cancelable>()
  // While pending() is non-null, status and payments treat the reader as unusable and connect
  // rejects with READER_CLEANUP_IN_PROGRESS.
  private val discoveryCleanup =
    ProductionReaderDiscoveryCleanup<
      ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>,
      ProductionTerminalSdk.Cancelable,
    >()
  private val payments = ProductionPaymentProcessFlow<ProductionTerminalSdk.Cancelable>()
  private val errors = ProductionReaderErrors()
  val readerEvents = ProductionReaderEvents()
  // Used by onUi to post work onto the main looper from SDK or io threads.
  private val ui = Handler(Looper.getMainLooper())

  // True while an attempt is being set up or a stop still needs a disconnect; connect and process
  // reject with READER_BUSY while it holds.
  var connecting = false
  private val processing get() = payments.busy()
  // Kept only so stopDiscovery and stop can reject an in-flight connect; cleared whenever that
  // connect settles.
  private var connectPromise: Promise? = null
  private var connectObservation: (() -> Unit)? = null
  // Compared by identity in the permission callback; clearing it makes a late permission answer do
  // nothing.
  private var permissionPromptAttempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>? = null
  private var connectionAttempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>? = null
  @Volatile private var tokenAuthority: (() -> Boolean)? = null
  @Volatile private var tokenScopeKey: String? = null
  @Volatile private var refreshTokenAuthorization: (((String?) -> Unit) -> Unit)? = null
  // Bound only when a connect succeeds; reuse, stop and payment checks compare against these to
  // require the same reader, location and authority.
  private var connectedReaderIdentity: String? = null
  private var connectedLocation: String? = null
  private var connectedAuthorized: (() -> Boolean)? = null
  private var readerObservation: (() -> Unit)? = null
  // Reset to "NOT_CHECKED" for every new attempt and filled during discovery.
  private var support = "NOT_CHECKED"
  private var supportErrorCode: String? = null
  // Backed by the error store: assigning null records recovery, any other value records a
  // connection failure.
  var lastErrorCode: String?
    get() = errors.connection
    set(value) {
      if (value == null) errors.connectionRecovered()
      else errors.connectionFailed(value)
    }

  private fun failure(promise: Promise, code: String, connection: Boolean = true) {
    // An unsafe or unknown code becomes READER_UNAVAILABLE; the message is fixed, so the code is
    // the only varying detail given to the caller.
    val safe = ProductionReaderStatus.safeCode(code) ?: "READER_UNAVAILABLE"
    // The connection flag picks which error slot the code lands in; payment failures pass false.
    if (connection) errors.connectionFailed(safe) else errors.paymentFailed(safe)
    promise.reject(safe, "Reader operation could not be completed; query the original payment")
  }

  fun status(confirmedAccess: Boolean = false): Map<String, Any?> {
    // Throws IllegalStateException when called off the main looper.
    check(Looper.myLooper() == Looper.getMainLooper())
    val reader = sdk.connectedReader
    val attempt = connectionAttempt
    // Usable only when the current attempt is CONNECTED, no new connect is running, no discovery
    // cancellation is pending and the bound authority still answers true.
    val authorized =
      attempt != null &&
        connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.CONNECTED) &&
        !connecting &&
        discoveryCleanup.pending() == null &&
        connectedAuthorized?.invoke() == true
    // The connection error is cleared only when the caller confirms access, as connect's reuse
    // path does, and a real, non-simulated reader is connected on a secure device.
    if (
      confirmedAccess &&
      authorized &&
      sdk.connectionStatus == "CONNECTED" &&
      reader != null &&
      !reader.simulated &&
      device.secure()
    ) {
      errors.connectionRecovered()
    }
    return ProductionReaderStatus.snapshot(
      initialized = sdk.initialized,
      status = sdk.connectionStatus,
      readerPresent = reader != null,
      simulated = reader?.simulated,
      checkedAt = Instant.now().toString(),
      developerOptions = device.developerOptions,
      debuggable = device.debuggable,
      lastErrorCode = lastErrorCode,
      support = support,
      supportErrorCode = supportErrorCode,
      readerUsable = authorized && ProductionHttpPolicy.authorizationCode(lastErrorCode) == null,
    )
  }

  @Throws(ProductionReaderSdkFailure::class)
  private fun initialize() {
    // Throws IllegalArgumentException without permissions; discover checks permissions first, so
    // this trips only if they vanish in between, and becomes READER_UNAVAILABLE there.
    require(device.hasPermissions())
    sdk.initialize(
      { callback ->
        val authorized = tokenAuthority
        val refreshAuthorization = refreshTokenAuthorization
        val scopeKey = tokenScopeKey
        ProductionReaderTokenFlow.request(
          isCurrent = {
            !scopeKey.isNullOrEmpty() &&
              tokenScopeKey == scopeKey &&
              authorized != null &&
              tokenAuthority === authorized &&
              authorized()
          },
          refresh = { done: (String?) -> Unit ->
            if (refreshAuthorization == null) {
              // Without a refresh hook the refresh step fails at once with this code.
              done("AUTH_TEMPORARILY_UNAVAILABLE")
            } else {
              refreshAuthorization(done)
            }
          },
          dispatch = { work: () -> Unit -> io.execute(work) },
          fetch = {
            api("POST", "/device/v1/terminal/connection-tokens", null, requireNotNull(scopeKey)).getString("secret")
          },
        ) { secret, error ->
          if (secret == null) {
            // A failed token is recorded only if the authority has not been replaced, so a stale
            // request cannot overwrite a newer session's error.
            onUi {
              if (tokenAuthority === authorized) {
                lastErrorCode = error ?: "CONNECTION_TOKEN_UNAVAILABLE"
                readerObservation?.let { ProductionReaderStatus.notifySafely(it) }
              }
            }
          }
          // The SDK callback receives every outcome, success or error.
          callback(secret, error)
        }
      },
      { onUi { readerObservation?.let { ProductionReaderStatus.notifySafely(it) } } },
    )
  }

  // Prefers the id, then the serial, ignoring empty strings: id "abc" gives "id:abc"; id "" with
  // serial "S1" gives "serial:S1"; neither gives null. The prefix keeps an id and a serial with
  // equal text distinct.
  private fun readerIdentity(reader: ProductionTerminalSdk.ReaderHandle): String? =
    reader.id?.takeIf(String::isNotEmpty)?.let { "id:$it" }
      ?: reader.serial?.takeIf(String::isNotEmpty)?.let { "serial:$it" }

  fun completeStoppedConnection(
    attempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>,
    connectionError: String? = null,
    report: () -> Unit,
  ) {
    // Returns with no effect when the attempt yields no stop token or beginDisconnect refuses the
    // stop.
    val stop = connections.stopToken(attempt) ?: return
    if (!connections.beginDisconnect(stop)) return
    fun disconnectFailure(error: Exception): String =
      if (error is ProductionReaderSdkFailure) error.code else "READER_UNAVAILABLE"
    fun finish(error: String?) {
      // A finish belonging to a stop that is no longer current is dropped.
      if (!connections.ownsStop(stop)) return
      val result =
        try {
          val reader = sdk.connectedReader
          val identity = connectedReaderIdentity
          val authorized = connectedAuthorized
          // True only when the SDK still holds a non-simulated reader with the bound identity, the
          // bound authority still holds and the device is secure.
          val stillConnected =
            reader != null &&
              !reader.simulated &&
              identity != null &&
              identity == readerIdentity(reader) &&
              authorized != null &&
              authorized() &&
              device.secure()
          connections.stoppedState(sdk.initialized, sdk.connectionStatus, reader != null, stillConnected)
        } catch (_: Exception) {
          // Any failure while reading SDK state is treated as a stop that must be retried.
          ProductionReaderConnectionFlow.StopResult.RETRY_REQUIRED
        }
      if (
        connections.completeStop(stop, result) {
          tokenAuthority = null
          tokenScopeKey = null
          refreshTokenAuthorization = null
          connectedReaderIdentity = null
          connectedLocation = null
          connectedAuthorized = null
        }
      ) {
        // A RETRY_REQUIRED result keeps connecting true, which later connects see before
        // retryCleanup runs again.
        connecting = result == ProductionReaderConnectionFlow.StopResult.RETRY_REQUIRED
        // An explicit error wins; otherwise any result other than DISCONNECTED records
        // READER_CLEANUP_IN_PROGRESS, and a clean DISCONNECTED leaves the last error untouched.
        when {
          error != null -> lastErrorCode = error
          result != ProductionReaderConnectionFlow.StopResult.DISCONNECTED ->
            lastErrorCode = "READER_CLEANUP_IN_PROGRESS"
        }
        report()
      }
    }
    try {
      // Disconnects only if the SDK may still hold a reader. A disconnect error takes precedence:
      // if disconnect succeeds but the connect failed with X, finish gets X.
      if (sdk.initialized && (sdk.connectedReader != null || sdk.connectionStatus != "NOT_CONNECTED")) {
        sdk.disconnect { disconnectError -> onUi { finish(disconnectError ?: connectionError) } }
      } else {
        finish(connectionError)
      }
    } catch (failure: Exception) {
      // A synchronous throw finishes with its SDK code, or READER_UNAVAILABLE for any other
      // exception.
      finish(disconnectFailure(failure))
    }
  }

  fun connect(
    location: String,
    promise: Promise,
    authorized: () -> Boolean,
    observe: () -> Unit = {},
    scopeKey: String = "",
    refreshAuthorization: (((String?) -> Unit) -> Unit)? = null,
  ) {
    check(Looper.myLooper() == Looper.getMainLooper())
    // Attempt whose reader events are reported; unset until one is chosen.
    val observedAttempt = Ref.ObjectRef<ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>>()
    fun report() = connectReport(observedAttempt, this, scopeKey, observe)
    // Passes confirmedAccess so reusing a valid connection also clears a stale connection error.
    fun resolve() {
      promise.resolve(Arguments.makeNativeMap(status(confirmedAccess = true)))
    }
    fun fail(attempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>, error: String) {
      val sdkMayBeConnected =
        sdk.initialized &&
          (sdk.connectedReader != null || sdk.connectionStatus != "NOT_CONNECTED")
      // The promise is settled only if the flow accepts leaving discovery (cancelling an
      // unfinished discovery handle) or rejecting the connection; otherwise fail on a stale
      // attempt does nothing.
      if (
        connections.leaveDiscovery(attempt, { it.isCompleted }) { cancel ->
          cancelDiscoveryHandle(attempt, cancel) { report() }
        } ||
        connections.rejectConnection(attempt, sdkMayBeConnected)
      ) {
        // connecting stays true only when the rejection moved the attempt into STOPPING, which
        // then needs a disconnect.
        connecting = connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.STOPPING)
        val stopping = connecting
        connectPromise = null
        connectObservation = null
        ProductionReaderStatus.settleThenObserve({ failure(promise, error) }) { report() }
        if (stopping) completeStoppedConnection(attempt, error) { report() }
      }
    }

    // Every condition is checked again at completion because authority, device security or SDK
    // state may have changed while connecting.
    fun success(attempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>) {
      if (!connections.owns(attempt)) return
      if (!authorized()) {
        fail(attempt, "AUTHORIZATION_REQUIRED")
        return
      }
      if (!device.secure()) {
        fail(attempt, "DEVICE_SECURITY_REQUIREMENTS")
        return
      }
      val connectedReader = sdk.connectedReader
      if (sdk.connectionStatus != "CONNECTED" || connectedReader == null) {
        fail(attempt, "READER_NOT_CONNECTED")
        return
      }
      if (connectedReader.simulated) {
        fail(attempt, "SIMULATED_READER_REJECTED")
        return
      }
      // The binding is recorded only if the flow accepts the attempt as connected.
      if (connections.finish(attempt, connected = true)) {
        connectedReaderIdentity = readerIdentity(connectedReader)
        connectedLocation = location
        connectedAuthorized = authorized
        connecting = false
        connectPromise = null
        connectObservation = null
        lastErrorCode = null
        // The error was just cleared, so the plain status snapshot is enough here.
        ProductionReaderStatus.settleThenObserve({ promise.resolve(Arguments.makeNativeMap(status())) }) { report() }
      }
    }

    fun discover(attempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>) {
      // Only a PREPARING attempt starts discovery, so a repeated permission answer or a stopped
      // attempt is ignored.
      if (!connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.PREPARING)) return
      try {
        if (!authorized()) {
          fail(attempt, "AUTHORIZATION_REQUIRED")
          return
        }
        if (!device.secure()) {
          fail(attempt, "DEVICE_SECURITY_REQUIREMENTS")
          return
        }
        if (!device.hasPermissions()) {
          fail(attempt, "READER_PERMISSION_REQUIRED")
          return
        }
        // The SDK must be initialized before support is queried.
        initialize()
        val result = sdk.supportsTapToPay()
        // The support classification is stored even on failure so status can report it.
        val classifiedSupport = ProductionReaderStatus.supportResult(result.supported, result.errorCode)
        support = classifiedSupport.first
        supportErrorCode = classifiedSupport.second
        if (!result.supported) {
          fail(attempt, supportErrorCode ?: "READER_UNSUPPORTED")
          return
        }
        if (sdk.connectedReader != null) {
          fail(attempt, "READER_ALREADY_CONNECTED")
          return
        }
        // Returns quietly if the flow refuses to enter discovery for this attempt.
        if (!connections.startDiscovery(attempt)) return
        val cancelable =
          sdk.discover(
            { readers ->
              onUi {
                // Reader lists can arrive repeatedly; only a non-empty list while the attempt is
                // still DISCOVERING is acted on.
                if (connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.DISCOVERING) && readers.isNotEmpty()) {
                  if (!authorized()) {
                    fail(attempt, "AUTHORIZATION_REQUIRED")
                    return@onUi
                  }
                  if (!device.secure()) {
                    fail(attempt, "DEVICE_SECURITY_REQUIREMENTS")
                    return@onUi
                  }
                  // The first listed reader is taken as is, with no ranking.
                  val reader = readers.first()
                  if (reader.simulated) {
                    fail(attempt, "SIMULATED_READER_REJECTED")
                    return@onUi
                  }
                  connections.select(attempt) {
                    val listener = ConnectionReaderListener(this, attempt, observedAttempt, scopeKey, observe, authorized)
                    try {
                      sdk.connect(reader, location, listener) { connectedReader, connectError ->
                        onUi {
                          // If a stop began while connecting, the connect outcome goes to the
                          // disconnect path instead of success or failure.
                          if (connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.STOPPING)) {
                            completeStoppedConnection(attempt, connectError) { report() }
                            return@onUi
                          }
                          // Any phase other than CONNECTING means the attempt was settled
                          // elsewhere.
                          if (!connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.CONNECTING)) return@onUi
                          if (connectError != null) fail(attempt, connectError)
                          else if (connectedReader?.simulated == true) fail(attempt, "SIMULATED_READER_REJECTED")
                          else success(attempt)
                        }
                      }
                    } catch (failure: ProductionReaderSdkFailure) {
                      // Failures thrown while starting the connect map to a code the same way as
                      // during discovery.
                      fail(attempt, failure.code)
                    } catch (_: SecurityException) {
                      fail(attempt, "READER_PERMISSION_REQUIRED")
                    } catch (_: Exception) {
                      fail(attempt, "READER_UNAVAILABLE")
                    }
                  }
                }
              }
            },
            { error ->
              onUi {
                // A clean end marks discovery complete; an error fails the attempt only if it is
                // still DISCOVERING.
                if (error == null) connections.discoveryCompleted(attempt)
                else if (connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.DISCOVERING)) fail(attempt, error)
              }
            },
          )
        // The handle exists only after sdk.discover returns; if the attempt left discovery in the
        // meantime, the flow asks for the handle to be cancelled now.
        connections.attachDiscovery(attempt, cancelable)
        if (connections.retiredDiscoveryNeedsCancel(attempt)) {
          cancelDiscoveryHandle(attempt, cancelable) { report() }
        }
      } catch (_: SecurityException) {
        fail(attempt, "READER_PERMISSION_REQUIRED")
      } catch (failure: ProductionReaderSdkFailure) {
        fail(attempt, failure.code)
      } catch (_: Exception) {
        fail(attempt, "READER_UNAVAILABLE")
      }
    }

    // Checks run in a fixed order; only this first rejection skips reporting.
    if (!authorized()) {
      failure(promise, "AUTHORIZATION_REQUIRED")
      return
    }
    // A payment in progress blocks any connect.
    if (processing) {
      ProductionReaderStatus.settleThenObserve({ failure(promise, "READER_BUSY") }) { report() }
      return
    }
    // Completed cancellations are discarded; a still pending one is retried and this request
    // rejected.
    discoveryCleanup.discardIfCompleted { it.isCompleted }
    discoveryCleanup.pending()?.let { retired ->
      cancelDiscoveryHandle(retired.owner, retired.handle) { report() }
      ProductionReaderStatus.settleThenObserve({ failure(promise, "READER_CLEANUP_IN_PROGRESS") }) { report() }
      return
    }
    // A previous attempt needing cleanup is stopped again; the caller must connect again once
    // cleanup ends.
    connectionAttempt?.let { existing ->
      if (connections.retryCleanup(
          existing,
          connectedLocation == location && connectedAuthorized?.invoke() == true,
        )
      ) {
        observedAttempt.element = existing
        connecting = true
        completeStoppedConnection(existing) { report() }
        ProductionReaderStatus.settleThenObserve({ failure(promise, "READER_CLEANUP_IN_PROGRESS") }) { report() }
        return
      }
    }
    if (connecting) {
      ProductionReaderStatus.settleThenObserve({ failure(promise, "READER_BUSY") }) { report() }
      return
    }
    if (!device.secure()) {
      ProductionReaderStatus.settleThenObserve(
        { failure(promise, "DEVICE_SECURITY_REQUIREMENTS") },
      ) { report() }
      return
    }
    // The flow judges from the SDK status whether another SDK operation is still running.
    if (connections.sdkOperationBusy(sdk.connectionStatus)) {
      ProductionReaderStatus.settleThenObserve({ failure(promise, "READER_BUSY") }) { report() }
      return
    }
    // A connected, non-simulated reader with the bound identity, same location and still-valid
    // authority is reused and resolved without a new attempt.
    val existingReader = sdk.connectedReader
    connectionAttempt?.let { reusable ->
      if (
        sdk.connectionStatus == "CONNECTED" &&
          existingReader != null &&
          !existingReader.simulated &&
          connections.reuseConnected(
            reusable,
            existingReader.let { reader ->
              val identity = connectedReaderIdentity
              identity != null && identity == readerIdentity(reader)
            },
            connectedLocation == location && connectedAuthorized?.invoke() == true,
          )
      ) {
        observedAttempt.element = reusable
        ProductionReaderStatus.settleThenObserve({ resolve() }) { report() }
        return
      }
    }
    // Any other reader already held by the SDK is disconnected first and this request rejected
    // until cleanup ends.
    if (existingReader != null) {
      val retained = connectionAttempt ?: connections.begin().also { connectionAttempt = it }
      observedAttempt.element = retained
      if (scopeKey.isNotEmpty()) readerEvents.bind(scopeKey, retained.id)
      if (connections.stopConnection(retained) || connections.cleanupOrphan(retained)) {
        connecting = true
        completeStoppedConnection(retained) { report() }
      }
      ProductionReaderStatus.settleThenObserve({ failure(promise, "READER_CLEANUP_IN_PROGRESS") }) { report() }
      return
    }
    // From here a fresh attempt is created and owns token access, events and the pending promise.
    support = "NOT_CHECKED"
    supportErrorCode = null
    val created = connections.begin()
    connectionAttempt = created
    this.tokenAuthority = authorized
    this.tokenScopeKey = scopeKey
    this.refreshTokenAuthorization = refreshAuthorization
    observedAttempt.element = created
    if (scopeKey.isNotEmpty()) readerEvents.bind(scopeKey, created.id)
    connecting = true
    connectPromise = promise
    connectObservation = { report() }
    readerObservation = { report() }
    // Without permissions, discovery waits for the prompt; a reply for a cleared or replaced
    // prompt attempt is ignored.
    if (!device.hasPermissions()) {
      permissionPromptAttempt = created
      device.requestPermissions { error ->
        onUi {
          if (permissionPromptAttempt === created) {
            permissionPromptAttempt = null
            if (error == null) discover(created) else fail(created, error)
          }
        }
      }
      return
    }
    discover(created)
  }

  // Snapshot for the payment guard: the same ownership conditions as status, plus permissions, the
  // bound authority and the caller's own authority.
  private fun paymentReaderState(isAuthorized: () -> Boolean): ProductionReaderPaymentGuard.State {
    val reader = sdk.connectedReader
    val attempt = connectionAttempt
    return ProductionReaderPaymentGuard.State(
      scopeKey = tokenScopeKey,
      attemptId = attempt?.id,
      connectedOwner = attempt != null &&
        connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.CONNECTED) &&
        !connecting &&
        discoveryCleanup.pending() == null,
      initialized = sdk.initialized,
      sdkState = sdk.connectionStatus,
      readerIdentity = reader?.let(::readerIdentity),
      boundIdentity = connectedReaderIdentity,
      simulated = reader?.simulated,
      secure = device.secure() && device.hasPermissions(),
      authorized = connectedAuthorized?.invoke() == true && isAuthorized(),
      authorityError = lastErrorCode,
    )
  }

  fun process(
    secret: String,
    intentId: String,
    expectedAmountAtomic: String,
    currency: String,
    paymentMethod: String,
    promise: Promise,
    scopeKey: String,
    authorized: () -> Boolean,
  ) {
    check(Looper.myLooper() == Looper.getMainLooper())
    if (!authorized()) {
      failure(promise, "AUTHORIZATION_REQUIRED", connection = false)
      return
    }
    // A connect in progress or another payment rejects with READER_BUSY.
    if (connecting || processing) {
      failure(promise, "READER_BUSY", connection = false)
      return
    }
    // A guard failure is treated the same as being refused a lease.
    val lease =
      try {
        ProductionReaderPaymentGuard.acquire(scopeKey, paymentReaderState(authorized))
      } catch (_: Exception) {
        null
      }
    if (lease == null) {
      // An authorization-related last error is reported in preference to the generic code.
      failure(promise, ProductionHttpPolicy.authorizationCode(lastErrorCode) ?: "CONNECT_READER_FIRST", connection = false)
      return
    }
    // The intent id must be "pi_" followed by letters or digits, e.g. "pi_123", and the secret
    // must start with "pi_123_secret_" and be at most 1024 characters.
    if (!Regex("pi_[A-Za-z0-9]+").matches(intentId) || !secret.startsWith("${intentId}_secret_") || secret.length > 1024) {
      failure(promise, "PAYMENT_SCOPE_REJECTED", connection = false)
      return
    }
    try {
      // Only validates the amount string; the parsed value is not kept.
      ProductionPaymentIntentPolicy.expectedAmount(expectedAmountAtomic)
    } catch (_: Exception) {
      failure(promise, "PAYMENT_SCOPE_REJECTED", connection = false)
      return
    }
    // The completion callback resolves with null on success or rejects with the payment error
    // code.
    val process =
      payments.begin { error ->
        if (error == null) promise.resolve(null) else failure(promise, error, connection = false)
      }
    // Rechecked at each asynchronous step, since the reader or authority can change between
    // callbacks.
    fun readerRemainsCurrent() = leaseStillCurrent(lease, authorized)
    if (!readerRemainsCurrent()) {
      payments.finishRetrieval(process, ProductionPaymentProcessFlow.INTERRUPTED)
      return
    }
    try {
      sdk.retrievePaymentIntent(secret) { intent, error ->
        onUi {
          if (!readerRemainsCurrent()) {
            payments.finishRetrieval(process, ProductionPaymentProcessFlow.INTERRUPTED)
            return@onUi
          }
          if (error != null || intent == null) {
            payments.finishRetrieval(process, error ?: "READER_UNAVAILABLE")
            return@onUi
          }
          // Nothing further happens here if the process flow refuses to enter processing.
          if (!payments.beginProcessing(process)) return@onUi
          try {
            if (
              !ProductionPaymentIntentPolicy.matches(
                intentId,
                expectedAmountAtomic,
                currency,
                paymentMethod,
                intent.id,
                intent.amount,
                intent.currency,
                intent.livemode,
                intent.methodTypes,
              )
            ) {
              payments.finishProcessing(process, "PAYMENT_SCOPE_REJECTED")
              return@onUi
            }
            if (!readerRemainsCurrent()) {
              payments.finishProcessing(process, ProductionPaymentProcessFlow.INTERRUPTED)
              return@onUi
            }
            val cancelable =
              sdk.processPaymentIntent(intent) { _, processError ->
                onUi {
                  // A result arriving after the lease is lost is reported as INTERRUPTED, even a
                  // success with a null error.
                  payments.finishProcessing(
                    process,
                    if (readerRemainsCurrent()) processError else ProductionPaymentProcessFlow.INTERRUPTED,
                  )
                }
              }
            // attach may return a cancellation requested before the handle existed; it is carried
            // out immediately.
            payments.attach(process, cancelable)
              ?.let(::cancelPayment)
            // If the lease was lost while starting the payment, the running payment is cancelled.
            if (!readerRemainsCurrent()) {
              payments.cancel(process) {}?.let(::cancelPayment)
            }
          } catch (failure: ProductionReaderSdkFailure) {
            payments.finishProcessing(process, failure.code)
          } catch (_: Exception) {
            payments.finishProcessing(process, "READER_UNAVAILABLE")
          }
        }
      }
    } catch (failure: ProductionReaderSdkFailure) {
      payments.finishRetrieval(process, failure.code)
    } catch (_: Exception) {
      payments.finishRetrieval(process, "READER_UNAVAILABLE")
    }
  }

  private fun leaseStillCurrent(
    lease: ProductionReaderPaymentGuard.Lease,
    isAuthorized: () -> Boolean,
  ): Boolean =
    try {
      // Any exception from the guard counts as the lease no longer being current.
      ProductionReaderPaymentGuard.current(lease, paymentReaderState(isAuthorized))
    } catch (_: Exception) {
      false
    }

  private fun cancelPayment(cancel: ProductionPaymentProcessFlow.Cancel<ProductionTerminalSdk.Cancelable>?) {
    cancel ?: return
    try {
      // The cancellation outcome is reported back on the main looper; a synchronous throw is
      // reported at once with its code.
      cancel.handle.cancel { error -> onUi { payments.canceled(cancel, error) } }
    } catch (failure: ProductionReaderSdkFailure) {
      payments.canceled(cancel, failure.code)
    } catch (_: Exception) {
      payments.canceled(cancel, "READER_UNAVAILABLE")
    }
  }

  fun cancel(promise: Promise) {
    onUi {
      // With no payment running, cancel succeeds immediately.
      val process = payments.current()
      if (process == null) {
        promise.resolve(null)
        return@onUi
      }
      // The promise settles when the process flow reports the cancellation outcome.
      cancelPayment(
        payments.cancel(process) { error ->
          if (error == null) promise.resolve(null) else failure(promise, error, connection = false)
        },
      )
    }
  }

  private fun cancelDiscoveryHandle(
    attempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>,
    handle: ProductionTerminalSdk.Cancelable,
    observe: () -> Unit,
  ) {
    // Nothing is cancelled for a handle that already completed, or when begin declines because
    // this cancellation is already tracked.
    if (handle.isCompleted) return
    val cancellation = discoveryCleanup.begin(attempt, handle) ?: return
    fun finish(error: String?) {
      onUi {
        // The cancellation counts as done when there was no error or the handle finished anyway; a
        // stale completion returns early.
        if (!discoveryCleanup.complete(cancellation, error == null || handle.isCompleted)) return@onUi
        // The error is recorded only once the attempt is FINISHED, so it does not overwrite an
        // active attempt's error.
        if (error != null && connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.FINISHED)) {
          lastErrorCode = error
        }
        ProductionReaderStatus.notifySafely(observe)
      }
    }
    try {
      handle.cancel(::finish)
    } catch (failure: ProductionReaderSdkFailure) {
      finish(failure.code)
    } catch (_: Exception) {
      finish("READER_UNAVAILABLE")
    }
  }

  private fun stopDiscoveryOnUi() {
    val attempt = connectionAttempt ?: return
    val promise = connectPromise
    val observe = connectObservation
    // Acts only if the flow lets the current attempt leave discovery, then rejects any pending
    // connect with DISCOVERY_INTERRUPTED.
    if (connections.leaveDiscovery(attempt, { it.isCompleted }) { cancel ->
        cancelDiscoveryHandle(attempt, cancel) { observe?.invoke() }
      }) {
      connecting = false
      connectPromise = null
      connectObservation = null
      promise?.let { request ->
        ProductionReaderStatus.settleThenObserve(
          { failure(request, "DISCOVERY_INTERRUPTED") },
        ) { observe?.invoke() }
      }
    }
  }

  fun onUi(action: () -> Unit) {
    // Runs inline on the main looper, so callers there see the action happen before onUi returns;
    // other threads post it.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else ui.post(action)
  }

  fun stopDiscovery() {
    onUi {
      // While a permission prompt is open there is no discovery to stop.
      if (permissionPromptAttempt == null) stopDiscoveryOnUi()
    }
  }

  private fun finishStoppedReader() {
    check(Looper.myLooper() == Looper.getMainLooper())
    val attempt = connectionAttempt
    // Phases are read before stopConnection so the disconnect decision reflects the state before
    // stopping.
    val connected = attempt?.let { connections.inPhase(it, ProductionReaderConnectionFlow.Phase.CONNECTED) } == true
    val cleanupRequired = attempt?.let { connections.inPhase(it, ProductionReaderConnectionFlow.Phase.RETRY_REQUIRED) } == true
    // Skipped while a payment is processing; stop retries it once that payment's cancellation
    // settles.
    if (attempt != null && !processing && connections.stopConnection(attempt)) {
      connecting = true
      val promise = connectPromise
      val observe = connectObservation
      connectPromise = null
      connectObservation = null
      promise?.let { ProductionReaderStatus.settleThenObserve({ failure(it, "DISCOVERY_INTERRUPTED") }) { observe?.invoke() } }
      // Only a connected or retry-needed attempt has a reader to disconnect.
      if (connected || cleanupRequired) completeStoppedConnection(attempt, report = readerObservation ?: {})
    }
  }

  fun stop() {
    // Clear token access at once, before the UI-thread cleanup runs.
    tokenAuthority = null
    tokenScopeKey = null
    refreshTokenAuthorization = null
    // Runs in order: drop the permission prompt, end discovery, stop the reader, then cancel any
    // payment and try the reader stop again once it settles.
    onUi {
      permissionPromptAttempt = null
      stopDiscoveryOnUi()
      finishStoppedReader()
      payments.current()?.let { payment ->
        cancelPayment(payments.cancel(payment) { finishStoppedReader() })
      }
    }
  }
}
