package com.ixvitor.pos.local.device

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors

/**
 * Bridge calls arrive on the React Native thread; each one either posts to the main-thread handler
 * (browser flow and window flags) or hands its body to `task` for the worker pool.
 */
class NativeAuthModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * Snapshot of the one browser authorization in flight: `state` is checked against the callback,
   * `nonce` and `challenge` come from the authorize URL's query, and `generation` plus `serial`
   * let the callback refuse to mint a grant if the unlock generation or flow changed meanwhile.
   * `timeout` is kept so it can be removed from `ui` when the flow ends.
   */
  private data class Pending(
    val state: String,
    val nonce: String,
    val challenge: String,
    val generation: Long,
    val serial: Long,
    val promise: Promise,
    val timeout: Runnable
  )

  /**
   * Proof that the code exchange of the current flow returned these tokens; only SHA-256 hex
   * fingerprints of the access and ID tokens are kept, and `until` is elapsed-realtime
   * milliseconds, 180,000 ms (3 minutes) after the exchange.
   */
  private data class TokenGrant(
    val accessHash: String,
    val idHash: String,
    val nonce: String,
    val generation: Long,
    val serial: Long,
    val startedAt: Long,
    val until: Long
  )

  /**
   * Authorization code taken from an accepted callback together with the PKCE challenge and nonce
   * of its flow; `postForm` consumes it once, and it expires 180,000 ms after the callback.
   */
  private data class CodeGrant(
    val code: String,
    val nonce: String,
    val challenge: String,
    val generation: Long,
    val serial: Long,
    val startedAt: Long,
    val until: Long
  )

  /**
   * Exactly two worker threads, so at most two `task` bodies run at once; anything they share goes
   * through `flowMonitor`.
   */
  private val io = Executors.newFixedThreadPool(2)
  /**
   * Main-thread handler; `pending` and the timeout runnable are only read and written inside posts
   * to it, which is why `pending` needs no lock.
   */
  private val ui = Handler(Looper.getMainLooper())
  private var pending: Pending? = null
  private var tokenGrant: TokenGrant? = null
  private var codeGrant: CodeGrant? = null
  /**
   * Flow counter: every grant stores the value it saw at creation and is honored only while this
   * value is unchanged, so incrementing it (begin, cancel, select, add, cancelAuthorize)
   * invalidates every grant in flight.
   */
  private var flowSerial = 0L
  private val flowMonitor = Any()
  /**
   * Armed with fingerprints of refresh tokens cleared by `compareAndSwapAuthState`; a matching
   * revocation request in `postForm` may then skip `requireAuth`.
   */
  private val revocationPermit = PosRevocationPermit()
  /**
   * Revisions of refreshing records already sent to the token endpoint; `add` returns false for a
   * duplicate, so the `check` in `postForm` lets each revision be posted only once, until the set
   * is wiped at 64 entries.
   */
  private val refreshLeases = linkedSetOf<String>()
  /**
   * JWKS for one issuer, reused for 5 minutes by `keys`; guarded by `flowMonitor`.
   */
  private var cachedKeys: CachedKeys? = null
  /**
   * Receives the OAuth redirect intent; the work is posted to `ui` so it is ordered with
   * `authorize`, the timeout and the cancels on the same thread.
   */
  private val listener = object : BaseActivityEventListener() {
    override fun onNewIntent(intent: Intent) {
      ui.post {
        // With no sign-in open, callback intents are ignored.
        val current = pending ?: return@post
        val receivedText = intent.dataString ?: return@post
        val received: URI
        val expected: URI
        try {
          received = URI(receivedText)
          // A malformed intent URI or unreadable runtime config returns without touching
          // `pending`, so a stray intent does not end an open sign-in.
          expected = URI(runtime().getValue("redirectUri"))
        } catch (rejected: Exception) {
          return@post
        }
        // Only the configured OAuth callback completes the pending sign-in.
        val callbackMatches = received.scheme == expected.scheme &&
          received.host == "oauth" && received.path == "/callback"
        // Only scheme, host and path are compared here; the query, including `state`, is checked
        // by `NativeAuthPolicy.callback` below.
        if (!callbackMatches) return@post
        // The flow ends as soon as a matching callback arrives, whether it is then accepted or
        // rejected; a second callback finds `pending` null and is dropped at the top.
        pending = null
        ui.removeCallbacks(current.timeout)
        try {
          if (
            !NativeAuthPolicy.callback(
              receivedText,
              current.state,
              expected.toString(),
              PosRuntimeMode.callback()
            )
          ) {
            current.promise.reject("AUTH_RESPONSE_INVALID", "Authentication response was rejected")
            return@post
          }
          val query = NativeAuthPolicy.query(received.rawQuery)
          // Only production keeps a `CodeGrant`; elsewhere the callback resolves without one, and
          // `postForm` skips its matching proof check as well.
          if (PosRuntimeMode.isProduction(context)) {
            // An absent or repeated `code` parameter stores no grant, yet the promise still
            // resolves with the URL; in production the later exchange then fails with
            // `AUTH_PROOF_REQUIRED`.
            val code = query["code"]?.singleOrNull()
            if (code != null) synchronized(flowMonitor) {
              // If the flow serial moved (for example `cancelAuthorize` ran while the browser was
              // open) or the unlock generation changed, `check` throws and the catch below rejects
              // the callback.
              check(
                current.serial == flowSerial &&
                  current.generation == NativePosUnlock.generation(context)
              )
              // `startedAt` is carried forward through the `TokenGrant` to the freshness check in
              // `verifyTokens`; the code stays usable for 180,000 ms.
              codeGrant = CodeGrant(
                code,
                current.nonce,
                current.challenge,
                current.generation,
                current.serial,
                NativePosUnlock.interactiveStartedAt(context),
                PosClock.elapsedRealtime() + 180_000
              )
            }
          }
        } catch (rejected: Exception) {
          current.promise.reject("AUTH_RESPONSE_INVALID", "Authentication response was rejected")
          return@post
        }
        // Resolves with the full callback URL; the caller reads the code from it and posts the
        // exchange through `postForm`.
        current.promise.resolve(receivedText)
      }
    }
  }

  /**
   * Locks the register on creation and, in production, runs profile recovery and activation
   * renewal before the callback listener is registered.
   */
  init {
    NativePosUnlock.lock(context)
    if (PosRuntimeMode.isProduction(context)) {
      NativeOperatorProfiles.recoverInterruptedSignIn(context)
      NativeOperatorProfiles.renewActivation(context)
    }
    context.addActivityEventListener(listener)
  }

  override fun getName(): String = "IxvitorPosAuth"

  /**
   * Reads the bundled public config on every call (at most 16,384 bytes), requires every JSON
   * value to be a string, and normalizes it through `NativeAuthPolicy.runtime`. A non-string value
   * fails `require`, so callers reject with their own error code; in production the `environment`
   * entry must be `production`.
   */
  private fun runtime(): Map<String, String> {
    val configured = context.assets.open("ixvitor-auth-public.json").use {
      bounded(it, 16_384)
    }.let { NativeAuthPolicy.utf8(it) }
    val raw = JSONObject(configured)
    val values = linkedMapOf<String, String>()
    for (key in raw.keys()) {
      require(raw.get(key) is String)
      values[key] = raw.getString(key)
    }
    val runtime = NativeAuthPolicy.runtime(values, PosRuntimeMode.callback())
    if (PosRuntimeMode.isProduction(context)) {
      require(runtime["environment"] == "production")
    }
    return runtime
  }

  /**
   * Logging failures are swallowed so a diagnostic can never change the outcome of the operation
   * it reports on.
   */
  private fun diagnostic(event: String) {
    try {
      Log.i(PosAuthDiagnostics.TAG, event)
    } catch (_: Exception) {
    }
  }

  /**
   * Logs which stage failed, using only the exception class name, and rethrows the same exception
   * so `task` still maps it to a rejection code.
   */
  private fun <T> stage(stage: PosAuthDiagnostics.Stage, block: () -> T): T =
    try {
      block()
    } catch (failure: Exception) {
      diagnostic(PosAuthDiagnostics.failure(stage, failure.javaClass.simpleName))
      throw failure
    }

  /**
   * Runs `block` on the pool and settles `promise` exactly once. `PosUnlockFailure` rejects with
   * its own code, `AuthJwksUnavailable` with `AUTH_JWKS_UNAVAILABLE`, and any other exception with
   * the caller's `code`. Both specific catches must come before `Exception`, because
   * `AuthJwksUnavailable` is an `IllegalStateException` and would otherwise be reported as the
   * generic code. Messages are fixed text, so no exception detail reaches JavaScript.
   */
  private fun task(
    promise: Promise,
    code: String,
    diagnosticStage: PosAuthDiagnostics.Stage? = null,
    block: () -> Any?
  ) {
    io.execute {
      val started = PosClock.elapsedRealtime()
      try {
        val value = block()
        recordVerification(diagnosticStage, started, "succeeded")
        promise.resolve(value)
      } catch (rejected: PosUnlockFailure) {
        recordVerification(
          diagnosticStage,
          started,
          "failed",
          rejected.code
        )
        diagnosticStage?.let { stage ->
          diagnostic(PosAuthDiagnostics.failure(stage, rejected.javaClass.simpleName))
        }
        promise.reject(
          rejected.code,
          "Unlock this register to continue"
        )
      } catch (rejected: AuthJwksUnavailable) {
        recordVerification(
          diagnosticStage,
          started,
          "failed",
          "NETWORK_UNAVAILABLE"
        )
        diagnosticStage?.let { stage ->
          diagnostic(PosAuthDiagnostics.failure(stage, rejected.javaClass.simpleName))
        }
        promise.reject(
          "AUTH_JWKS_UNAVAILABLE",
          "Connect to the internet and try again"
        )
      } catch (rejected: Exception) {
        recordVerification(diagnosticStage, started, "failed", "TOKEN_INVALID")
        diagnosticStage?.let { stage ->
          diagnostic(PosAuthDiagnostics.failure(stage, rejected.javaClass.simpleName))
        }
        promise.reject(code, "Authentication operation could not be completed")
      }
    }
  }

  /**
   * Only the `TOKEN_VERIFY` stage is buffered, with its duration measured on the elapsed-realtime
   * clock; every other stage, and null, is a no-op.
   */
  private fun recordVerification(
    stage: PosAuthDiagnostics.Stage?,
    started: Long,
    result: String,
    code: String = "NONE"
  ) {
    if (stage == PosAuthDiagnostics.Stage.TOKEN_VERIFY) {
      PosDiagnosticBuffer.record(
        context,
        "TOKEN_VERIFY",
        result,
        code,
        durationMs = PosClock.elapsedRealtime() - started
      )
    }
  }

  @ReactMethod
  fun getRuntime(promise: Promise) {
    task(promise, "AUTH_NOT_CONFIGURED") { Arguments.makeNativeMap(runtime()) }
  }

  /**
   * Runs on the calling thread, not the pool. Events that `tsEvent` or `remoteEvent` do not map
   * (null) are dropped, and the promise always resolves with null.
   */
  @ReactMethod
  fun recordAuthDiagnostic(event: String, promise: Promise) {
    PosAuthDiagnostics.tsEvent(event)?.let { diagnostic(it) }
    PosAuthDiagnostics.remoteEvent(event)?.let {
      PosDiagnosticBuffer.record(context, it.stage, it.result, it.code)
    }
    promise.resolve(null)
  }

  /**
   * JavaScript numbers arrive as `Double`, so the value must be whole and within 32..64: 32.0
   * gives 32 random bytes, which encode to 43 unpadded base64url characters, while 32.5 or 16.0
   * rejects with `AUTH_RANDOM_FAILED`.
   */
  @ReactMethod
  fun randomBase64Url(bytes: Double, promise: Promise) = task(promise, "AUTH_RANDOM_FAILED") {
    require(bytes == bytes.toInt().toDouble() && bytes.toInt() in 32..64)
    val value = ByteArray(bytes.toInt())
    SecureRandom().nextBytes(value)
    Base64.getUrlEncoder().withoutPadding().encodeToString(value)
  }

  /**
   * Input is capped at 16,384 UTF-8 bytes; the 32-byte digest always encodes to 43 unpadded
   * base64url characters, the same encoding `postForm` uses to compare a PKCE verifier with its
   * challenge.
   */
  @ReactMethod
  fun sha256Base64Url(value: String, promise: Promise) = task(promise, "AUTH_HASH_FAILED") {
    require(value.toByteArray(Charsets.UTF_8).size <= 16_384)
    Base64.getUrlEncoder().withoutPadding()
      .encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)))
  }

  /**
   * The old `pending` is rejected and cleared on the main thread first; the rest runs on the pool
   * in this order: void grants, lock, production profile sign-in, unlock sign-in, then log the
   * start.
   */
  @ReactMethod
  fun beginPosSignIn(promise: Promise) {
    ui.post {
      pending?.let {
        ui.removeCallbacks(it.timeout)
        it.promise.reject("AUTH_CANCELLED", "Authentication was replaced")
      }
      pending = null
      task(promise, "AUTH_UNAVAILABLE") {
        synchronized(flowMonitor) {
          flowSerial += 1
          codeGrant = null
          tokenGrant = null
        }
        NativePosUnlock.lock(context)
        if (PosRuntimeMode.isProduction(context)) {
          NativeOperatorProfiles.beginSignIn(context)
        }
        NativePosUnlock.beginSignIn(context)
        PosDiagnosticBuffer.record(context, "LOGIN", "started")
        null
      }
    }
  }

  /**
   * A `contextKey` that is no longer current resolves null and changes nothing, so a late cancel
   * from an old screen cannot end a newer sign-in.
   */
  @ReactMethod
  fun cancelPosSignIn(contextKey: String, promise: Promise) = task(promise, "POS_PROFILE_UNAVAILABLE") {
    if (NativeOperatorProfiles.contextKey(context) != contextKey) return@task null
    synchronized(flowMonitor) {
      flowSerial += 1
      codeGrant = null
      tokenGrant = null
    }
    NativePosUnlock.lock(context)
    if (PosRuntimeMode.isProduction(context)) {
      NativeOperatorProfiles.cancelSignIn(context, contextKey)
    }
    PosDiagnosticBuffer.record(context, "LOGIN", "canceled", "AUTH_CANCELLED")
    null
  }

  @ReactMethod
  fun operatorProfiles(promise: Promise) = task(promise, "POS_PROFILE_UNAVAILABLE") {
    Arguments.makeNativeMap(NativeOperatorProfiles.list(context))
  }

  @ReactMethod
  fun operatorContext(promise: Promise) = task(promise, "POS_PROFILE_UNAVAILABLE") {
    NativeOperatorProfiles.contextKey(context)
  }

  /**
   * Locks and voids all grants before switching profiles, so no code or token proof from the
   * previous operator survives the switch.
   */
  @ReactMethod
  fun selectOperator(profileId: String, promise: Promise) = task(promise, "POS_PROFILE_UNAVAILABLE") {
    NativePosUnlock.lock(context)
    synchronized(flowMonitor) {
      flowSerial += 1
      codeGrant = null
      tokenGrant = null
    }
    NativeOperatorProfiles.select(context, profileId)
    Arguments.makeNativeMap(NativePosUnlock.status(context))
  }

  /**
   * Same lock and grant reset as `selectOperator`, done before the profile layer begins adding an
   * operator.
   */
  @ReactMethod
  fun addOperator(promise: Promise) = task(promise, "POS_PROFILE_UNAVAILABLE") {
    NativePosUnlock.lock(context)
    synchronized(flowMonitor) {
      flowSerial += 1
      codeGrant = null
      tokenGrant = null
    }
    NativeOperatorProfiles.beginAdd(context)
    null
  }

  /**
   * A failure is logged as a failed login and rethrown, so the promise still rejects through
   * `task`.
   */
  @ReactMethod
  fun finishOperatorSignIn(promise: Promise) = task(promise, "POS_PROFILE_UNAVAILABLE") {
    try {
      NativePosUnlock.requireBusiness(context, allowBootstrap = true)
      NativeOperatorProfiles.finishSignIn(context)
      PosDiagnosticBuffer.record(context, "LOGIN", "succeeded")
      null
    } catch (failure: Exception) {
      PosDiagnosticBuffer.record(context, "LOGIN", "failed", "OPERATION_FAILED")
      throw failure
    }
  }

  /**
   * Reads the unscoped store only to report the kind of the stored record; an unreadable store is
   * logged and shown as `unreadable` instead of failing the call. A reason is kept only for
   * `reauth-required` records.
   */
  @ReactMethod
  fun getPosUnlockState(promise: Promise) = task(
    promise,
    "POS_UNLOCK_UNAVAILABLE",
    PosAuthDiagnostics.Stage.GATE
  ) {
    val status = NativePosUnlock.status(context)
    val (gateKind, gateReason) = try {
      val raw = getStore().read()
      if (raw == null) {
        Pair("none", null)
      } else {
        val stored = JSONObject(raw)
        val kind = stored.optString("kind")
        Pair(kind, if (kind == "reauth-required") stored.optString("reason") else null)
      }
    } catch (failure: Exception) {
      diagnostic(PosAuthDiagnostics.failure(PosAuthDiagnostics.Stage.AUTH_READ, failure.javaClass.simpleName))
      Pair("unreadable", null)
    }
    diagnostic(PosAuthDiagnostics.gate(
      gateKind,
      gateReason,
      status["state"] as? String,
      status["hasPin"] as? Boolean,
      status["enrolled"] as? Boolean
    ))
    // Screenshots are blocked whenever the register is locked, waiting for setup, or cooling down;
    // this method never clears the flag.
    if (status["state"] in setOf("locked", "setup-required", "cooldown")) {
      ui.post {
        context.currentActivity?.window?.addFlags(
          WindowManager.LayoutParams.FLAG_SECURE
        )
      }
    }
    // Returns the unlock status with two added keys mapped through `PosAuthDiagnostics`; if
    // `status` had the same keys, the added values win.
    Arguments.makeNativeMap(
      status + mapOf(
        "authStateKind" to PosAuthDiagnostics.stateKind(gateKind),
        "authFailureReason" to PosAuthDiagnostics.failureReason(gateReason)
      )
    )
  }

  @ReactMethod
  fun setPosPin(pin: String, confirmation: String, promise: Promise) = task(promise, "POS_PIN_UNAVAILABLE") {
    Arguments.makeNativeMap(NativePosUnlock.setPin(context, pin, confirmation))
  }

  @ReactMethod
  fun unlockPos(pin: String, promise: Promise) = task(promise, "POS_PIN_UNAVAILABLE") {
    Arguments.makeNativeMap(NativePosUnlock.unlock(context, pin))
  }

  @ReactMethod
  fun lockPos(promise: Promise) = task(promise, "POS_UNLOCK_UNAVAILABLE") {
    NativePosUnlock.lock(context)
    NativeOperatorProfiles.renewActivation(context)
    ui.post {
      context.currentActivity?.window?.addFlags(
        WindowManager.LayoutParams.FLAG_SECURE
      )
    }
    Arguments.makeNativeMap(NativePosUnlock.status(context))
  }

  /**
   * Runs on the main thread because window flags change there. Enabling is always allowed, but
   * clearing the flag first needs `requireBusiness`, and any failure rejects with `POS_LOCKED`.
   */
  @ReactMethod
  fun setPosPinScreenSecure(enabled: Boolean, promise: Promise) {
    ui.post {
      try {
        if (enabled) {
          context.currentActivity?.window?.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE
          )
        } else {
          NativePosUnlock.requireBusiness(context)
          context.currentActivity?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_SECURE
          )
        }
        promise.resolve(null)
      } catch (_: Exception) {
        promise.reject(
          "POS_LOCKED",
          "Unlock this register to continue"
        )
      }
    }
  }

  /**
   * The operator context is checked before and after the read, so if the profile changes during
   * the read the call fails instead of returning the previous operator's state.
   */
  @ReactMethod
  fun readAuthState(contextKey: String, promise: Promise) = task(
    promise,
    "AUTH_STATE_READ_FAILED",
    PosAuthDiagnostics.Stage.AUTH_READ
  ) {
    val scoped = NativeOperatorProfiles.requireContext(context, contextKey)
    val state = NativePosUnlock.readForJs(
      context,
      NativeAuthStore(context, scoped).read()
    )
    NativeOperatorProfiles.requireContext(context, contextKey)
    state
  }

  /**
   * Compare-and-swap on the operator's auth record: a null `expectedRevision` expects an empty
   * store and a null `nextJson` clears it. If the stored revision is "r1" and the caller passes
   * "r0", it returns false without writing; with "r1" it goes on to `validateWrite` and the
   * store's own swap.
   */
  @ReactMethod
  fun compareAndSwapAuthState(
    contextKey: String,
    expectedRevision: String?,
    nextJson: String?,
    promise: Promise
  ) = task(
    promise,
    "AUTH_STATE_WRITE_FAILED",
    PosAuthDiagnostics.Stage.TOKEN_CAS
  ) {
    val scopedStore = NativeAuthStore(context, NativeOperatorProfiles.requireContext(context, contextKey))
    val initialGeneration = NativePosUnlock.generation(context)
    val previousRaw = scopedStore.read()
    val previous = if (previousRaw == null) null else JSONObject(previousRaw)
    val currentRevision = previous?.getString("revision")
    // Cheap conflict check before any validation; the store's `compareAndSwap` repeats the
    // revision comparison when it writes.
    if (currentRevision != expectedRevision) return@task false
    NativePosUnlock.validateWrite(context, previousRaw, nextJson)
    NativeOperatorProfiles.requireContext(context, contextKey)

    val completed = scopedStore.compareAndSwap(
      expectedRevision,
      nextJson
    ) {
      // Passed to the store so the swap also requires the unlock generation to equal the value
      // read at the start of this call.
      NativePosUnlock.requireGeneration(
        context,
        initialGeneration
      )
    }
    diagnostic(PosAuthDiagnostics.outcome(
      PosAuthDiagnostics.Stage.TOKEN_CAS,
      if (completed) PosAuthDiagnostics.Outcome.COMMITTED
      else PosAuthDiagnostics.Outcome.CONFLICT
    ))
    // On a successful clear, fingerprints of both stored refresh tokens (top-level and inside
    // `response`) arm the revocation permit; the set stores one entry when both tokens are equal.
    // The register is then locked.
    if (completed && nextJson == null) {
      val prior = previous?.optString("refreshToken")?.takeIf { it.isNotEmpty() }
      val responseRefresh = previous?.optJSONObject("response")
        ?.optString("refresh_token")?.takeIf { it.isNotEmpty() }
      // Permit revoking the cleared refresh tokens; only their SHA-256
      // fingerprints are kept.
      val hashes = buildSet {
        prior?.let { add(hash(it)) }
        responseRefresh?.let { add(hash(it)) }
      }
      revocationPermit.arm(hashes, PosClock.elapsedRealtime())
      NativePosUnlock.lock(context)
    }
    completed
  }

  /**
   * Opens one browser sign-in at a time and keeps it open until the callback, the timeout, a
   * cancel or `invalidate`. `NativeAuthPolicy.authorization` checks the URL and redirect against
   * the runtime config and yields the expected `state`. In production the register must not
   * already be unlocked.
   */
  @ReactMethod
  fun authorize(contextKey: String, url: String, redirect: String, promise: Promise) {
    ui.post {
      if (pending != null) {
        promise.reject("AUTH_BUSY", "Authentication is already open")
        return@post
      }
      try {
        NativeOperatorProfiles.requireContext(context, contextKey)
        val state = NativeAuthPolicy.authorization(url, redirect, runtime())
        if (PosRuntimeMode.isProduction(context)) {
          check(NativePosUnlock.status(context)["state"] != "unlocked")
        }
        val generation = NativePosUnlock.generation(context)
        val query = NativeAuthPolicy.query(URI(url).rawQuery)
        val activity = context.currentActivity ?: throw IllegalStateException("NO_ACTIVITY")
        val manager = context.packageManager
        val browserQuery = Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_APP_BROWSER)
        // Candidate browsers are the apps that answer the app-browser launcher category; with none
        // installed, `require` fails and the catch rejects the call.
        val trustedBrowsers = manager.queryIntentActivities(browserQuery, 0)
          .map { it.activityInfo.packageName }
          .toSet()
        require(trustedBrowsers.isNotEmpty())
        val browserUri = Uri.parse(
          PosTransport.authorizationUrl(context, url)
        )
        val intent = Intent(Intent.ACTION_VIEW, browserUri)
          .addCategory(Intent.CATEGORY_BROWSABLE)
        val defaultBrowser = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
          ?.activityInfo?.packageName
        // The default handler for the URL is used only if it is one of those browsers; otherwise
        // the alphabetically first package name is chosen, so the choice is deterministic.
        val browser = defaultBrowser?.takeIf { it in trustedBrowsers }
          ?: trustedBrowsers.sorted().first()
        intent.setPackage(browser)
        val timeout = Runnable {
          val current = pending
          if (current != null) {
            pending = null
            PosDiagnosticBuffer.record(context, "LOGIN", "failed", "OPERATION_FAILED")
            current.promise.reject("AUTH_TIMEOUT", "Authentication expired; sign in again")
          }
        }
        // `nonce` and `code_challenge` must each appear exactly once in the authorize URL:
        // `getValue` throws when one is absent and `single` throws when it repeats, and both lead
        // to `AUTH_UNAVAILABLE`.
        pending = Pending(
          state,
          query.getValue("nonce").single(),
          query.getValue("code_challenge").single(),
          generation,
          synchronized(flowMonitor) { flowSerial },
          promise,
          timeout
        )
        // The 180,000 ms (3 minute) timeout is posted before the browser starts; if
        // `startActivity` throws, the catch removes it and clears `pending`.
        ui.postDelayed(timeout, 180_000)
        activity.startActivity(intent)
      } catch (_: Exception) {
        pending?.let { ui.removeCallbacks(it.timeout) }
        pending = null
        PosDiagnosticBuffer.record(context, "LOGIN", "failed", "OPERATION_FAILED")
        promise.reject(
          "AUTH_UNAVAILABLE",
          "A trusted browser and native identity configuration are required"
        )
      }
    }
  }

  /**
   * Ends the browser flow and voids grants; a stale `contextKey` resolves null without touching
   * the flow.
   */
  @ReactMethod
  fun cancelAuthorize(contextKey: String, promise: Promise) {
    ui.post {
      if (NativeOperatorProfiles.contextKey(context) != contextKey) {
        promise.resolve(null)
        return@post
      }
      pending?.let {
        ui.removeCallbacks(it.timeout)
        it.promise.reject("AUTH_CANCELLED", "Authentication was cancelled")
      }
      pending = null
      synchronized(flowMonitor) {
        flowSerial += 1
        codeGrant = null
        tokenGrant = null
      }
      promise.resolve(null)
    }
  }

  /**
   * Unscoped store, used here only for the gate diagnostics in `getPosUnlockState`.
   */
  private fun getStore(): NativeAuthStore = NativeAuthStore(context)

  /**
   * Reads in 4 KiB chunks and fails once the total would pass `maximum` or `System.nanoTime()`
   * passes `deadline`, checked before and after each read. With a maximum of 16,384, four full
   * chunks fit exactly and any further non-empty read fails. The default deadline of
   * `Long.MAX_VALUE` means no time limit.
   */
  private fun bounded(
    stream: InputStream,
    maximum: Int,
    deadline: Long = Long.MAX_VALUE
  ): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(4_096)
    while (true) {
      require(System.nanoTime() < deadline)
      val count = stream.read(chunk)
      require(System.nanoTime() < deadline)
      if (count < 0) return buffer.toByteArray()
      require(buffer.size() + count <= maximum)
      buffer.write(chunk, 0, count)
    }
  }

  /**
   * Sends one HTTPS request after `NativeAuthPolicy.https` accepts the URL. Connect and read each
   * time out after 10 s, and reading the body must finish within 15 s of the start. Redirects are
   * never followed: any 3xx fails. The form body is UTF-8 URL-encoded and capped at 65,536 bytes,
   * and the response at 262,144 bytes. A missing or empty body returns an empty map, and a body
   * that is not a JSON object raises `AuthResponseInvalid`; the connection is always disconnected.
   */
  private fun request(url: String, form: Map<String, String>?): Pair<Int, Map<String, Any?>> {
    NativeAuthPolicy.https(url)
    val deadline = System.nanoTime() + 15_000_000_000L
    val connection = PosTransport.open(context, url)
    try {
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.useCaches = false
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      if (form == null) {
        connection.requestMethod = "GET"
      } else {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        val body = form.entries.joinToString("&") { (key, value) ->
          "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }.toByteArray(Charsets.UTF_8)
        require(body.size <= 65_536)
        // The exact length is known, so the body is sent with a fixed `Content-Length` instead of
        // chunked encoding.
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
      }
      val status = connection.responseCode
      require(status !in 300..399)
      // Error statuses are read from `errorStream`, which can be null; that case is treated as an
      // empty body.
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      val raw = stream?.use { bounded(it, 262_144, deadline) } ?: ByteArray(0)
      val value = if (raw.isEmpty()) emptyMap<String, Any?>()
      else try {
        jsonObject(JSONObject(NativeAuthPolicy.utf8(raw)))
      } catch (_: Exception) {
        throw AuthResponseInvalid()
      }
      return status to value
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Forwards a token or revocation form only to the exact configured endpoints. At most six string
   * fields are accepted: the size is checked before each insert, so a seventh key finds size 6 and
   * fails. Values are limited to 16,384 chars without NUL, and `client_id` must equal the
   * configured client.
   */
  @ReactMethod
  fun postForm(contextKey: String, url: String, input: ReadableMap, promise: Promise) =
    task(promise, "AUTH_HTTP_FAILED", PosAuthDiagnostics.Stage.TOKEN_HTTP) {
      val operatorContext = NativeOperatorProfiles.requireContext(context, contextKey)
      val store = NativeAuthStore(context, operatorContext)
      val config = runtime()
      require(url == config["tokenEndpoint"] || url == config["revocationEndpoint"])
      val values = linkedMapOf<String, String>()
      val iterator = input.keySetIterator()
      while (iterator.hasNextKey()) {
        require(values.size < 6)
        val key = iterator.nextKey()
        require(input.getType(key) == ReadableType.String)
        val value = input.getString(key) ?: throw IllegalStateException("field")
        require(value.length <= 16_384 && !value.contains('\u0000'))
        values[key] = value
      }
      require(values["client_id"] == config["clientId"])
      var leaseGeneration: Long? = null
      var refreshingRecord: JSONObject? = null
      var capturedCode: CodeGrant? = null
      // Revocation takes exactly `client_id`, `token` and `token_type_hint=refresh_token`; a token
      // whose fingerprint the permit accepts skips `requireAuth`, and any other token needs it.
      if (url == config["revocationEndpoint"]) {
        val token = values["token"]
        require(
          values.keys == setOf("client_id", "token", "token_type_hint") &&
            values["token_type_hint"] == "refresh_token" &&
            !token.isNullOrBlank()
        )
        if (
          !revocationPermit.consume(
          hash(values.getValue("token")),
          PosClock.elapsedRealtime()
          )
        ) {
          NativePosUnlock.requireAuth(context)
        }
      } else {
      // The code exchange needs exactly five fields, the configured redirect URI, and a verifier
      // of 43..128 unreserved characters. In production the stored `CodeGrant` must exist, match
      // the current serial and generation, be unexpired, carry the same code, and have a challenge
      // equal to base64url(SHA-256(verifier)). It is then cleared, so each callback code can be
      // exchanged at most once.
      if (values["grant_type"] == "authorization_code") {
        require(
          values.keys == setOf(
            "grant_type",
            "client_id",
            "redirect_uri",
            "code",
            "code_verifier"
          ) &&
            values["redirect_uri"] == config["redirectUri"] &&
            !values["code"].isNullOrBlank() &&
            values["code_verifier"]?.matches(Regex("[A-Za-z0-9._~-]{43,128}")) == true
        )
        if (PosRuntimeMode.isProduction(context)) synchronized(flowMonitor) {
          val retained = codeGrant ?: throw IllegalStateException("AUTH_PROOF_REQUIRED")
          capturedCode = retained
          require(
            retained.serial == flowSerial &&
              retained.generation == NativePosUnlock.generation(context) &&
              retained.until > PosClock.elapsedRealtime() &&
              retained.code == values["code"] &&
              Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256")
                  .digest(values.getValue("code_verifier").toByteArray(Charsets.US_ASCII))
              ) == retained.challenge
          )
          codeGrant = null
        }
      } else {
        // A refresh needs an unlocked session and exactly three fields. In production the stored
        // record must be a `refreshing` lease for this same refresh token with no response yet,
        // within its retry and lease windows, with 1 or 2 attempts.
        NativePosUnlock.requireAuth(context)
        val requestedRefresh = values["refresh_token"]
        require(
          values.keys == setOf(
            "grant_type",
            "client_id",
            "refresh_token"
          ) &&
            values["grant_type"] == "refresh_token" &&
            !requestedRefresh.isNullOrBlank()
        )
        if (PosRuntimeMode.isProduction(context)) {
          val raw = store.read() ?: throw IllegalStateException("AUTH_REQUIRED")
          val state = JSONObject(raw)
          val now = PosClock.nowSeconds()
          val leased = state.getString("kind") == "refreshing" &&
            !state.has("response") &&
            state.getString("refreshToken") == values["refresh_token"] &&
            now >= state.getLong("startedAt") &&
            now < state.getLong("retryUntil") &&
            now < state.getLong("leaseUntil") &&
            state.getInt("attempts") in 1..2
          require(leased)
          synchronized(flowMonitor) {
            // The duplicate check only spans up to 64 revisions; the whole set is cleared before
            // it would grow past that.
            if (refreshLeases.size >= 64) refreshLeases.clear()
            check(refreshLeases.add(state.getString("revision")))
          }
          refreshingRecord = state
          leaseGeneration = NativePosUnlock.generation(context)
        }
      }
      }
      // `codeGrant` was already cleared, so if this request throws, the code exchange cannot be
      // retried without a new callback.
      val (status, body) = request(url, values)
      diagnostic(PosAuthDiagnostics.http(status))
      // Only set for production refreshes. `canRead` records whether `requireAuth` passes after
      // the round trip, and `PosRefreshCompletion.finish` gets both generations, the HTTP result
      // and a callback that writes the response into the lease record.
      leaseGeneration?.let {
        val canRead = try {
          NativePosUnlock.requireAuth(context)
          true
        } catch (_: Exception) {
          false
        }
        PosRefreshCompletion.finish(
          it,
          NativePosUnlock.generation(context),
          canRead,
          status,
          body
        ) {
          refreshingRecord?.let { record ->
            val response = JSONObject()
            // Only these six token-response keys are stored; `token_type` goes through
            // `canonicalBearer`, and a missing or non-string value fails with `TOKEN_INVALID`.
            listOf("access_token", "refresh_token", "token_type", "expires_in", "id_token", "scope")
              .filter { key -> body.containsKey(key) }
              .forEach { key ->
                response.put(
                  key,
                  if (key == "token_type") {
                    NativeAuthPolicy.canonicalBearer(
                      body[key] as? String ?: throw IllegalStateException("TOKEN_INVALID")
                    )
                  } else body[key]
                )
              }
            // Writes a new random 32-byte revision and sets `leaseUntil` to now, ending the lease;
            // the swap is keyed on the old revision, so it does not apply if the record changed
            // meanwhile.
            val revision = ByteArray(32).also(SecureRandom()::nextBytes)
            store.compareAndSwap(
              record.getString("revision"),
              JSONObject(record.toString())
                .put("revision", Base64.getUrlEncoder().withoutPadding().encodeToString(revision))
                .put("response", response)
                .put("receivedAt", PosClock.nowSeconds())
                .put("leaseUntil", PosClock.nowSeconds())
                .toString()
            )
          }
        }
      }
      // After a successful exchange, both tokens must be strings. Serial and generation are
      // checked again so that a cancel during the request leaves no `TokenGrant`; a non-200 status
      // stores none.
      capturedCode?.let { retained ->
        if (status == 200) {
          val access = body["access_token"] as? String ?: throw IllegalStateException("TOKEN_INVALID")
          val identity = body["id_token"] as? String ?: throw IllegalStateException("TOKEN_INVALID")
          synchronized(flowMonitor) {
            check(
              retained.serial == flowSerial &&
                retained.generation == NativePosUnlock.generation(context)
            )
            tokenGrant = TokenGrant(
              hash(access),
              hash(identity),
              retained.nonce,
              retained.generation,
              retained.serial,
              retained.startedAt,
              PosClock.elapsedRealtime() + 180_000
            )
          }
        }
      }
      // The context is checked again after the network call; error statuses are still returned as
      // data for the caller to handle.
      NativeOperatorProfiles.requireContext(context, contextKey)
      Arguments.makeNativeMap(mapOf("status" to status, "body" to body))
    }

  /**
   * Turns org.json values into plain Kotlin maps and lists, recursively, with `JSONObject.NULL`
   * becoming null so the bridge can marshal them.
   */
  private fun jsonValue(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> jsonObject(value)
    is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
    else -> value
  }
  private fun jsonObject(value: JSONObject): Map<String, Any?> =
    value.keys().asSequence().associateWith { jsonValue(value.get(it)) }

  /**
   * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; used for every token
   * fingerprint in this class.
   */
  private fun hash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  /**
   * The `kid` is read from the unverified token header (at most 4,096 decoded bytes). The cache is
   * used only for the same issuer, before expiry, and when exactly one key has that `kid`, so an
   * unknown `kid` forces a refetch. Transport failures and non-200 statuses become
   * `AuthJwksUnavailable`, while an unparseable body stays `AuthResponseInvalid` and is reported
   * as a generic failure. The fetch happens outside the lock, and whichever thread finishes last
   * replaces the cache.
   */
  private fun keys(config: Map<String, String>, access: String): List<Map<String, Any?>> {
    val issuer = config.getValue("issuer")
    val keyId = try {
      JSONObject(
        NativeAuthPolicy.utf8(NativeAuthPolicy.decode(access.split('.').first(), 4_096))
      ).getString("kid")
    } catch (_: Exception) {
      throw IllegalStateException("TOKEN_INVALID")
    }
    synchronized(flowMonitor) {
      cachedKeys?.takeIf { cached ->
        cached.issuer == issuer &&
          cached.until > PosClock.elapsedRealtime() &&
          cached.keys.count { it["kid"] == keyId } == 1
      }?.let { return it.keys }
    }
    val (status, body) = try {
      request("${issuer.trimEnd('/')}/.well-known/jwks.json", null)
    } catch (invalid: AuthResponseInvalid) {
      throw invalid
    } catch (_: Exception) {
      throw AuthJwksUnavailable()
    }
    if (status != 200) throw AuthJwksUnavailable()
    val raw = body["keys"] as? List<*> ?: throw IllegalStateException("TOKEN_INVALID")
    // Between 1 and 100 keys, each a JSON object; the list is cached for 300,000 ms even if it
    // lacks the requested `kid`, in which case `jwt` fails.
    require(raw.size in 1..100)
    val parsed = raw.map { it as? Map<String, Any?> ?: throw IllegalStateException("TOKEN_INVALID") }
    synchronized(flowMonitor) {
      cachedKeys = CachedKeys(issuer, PosClock.elapsedRealtime() + 5 * 60_000L, parsed)
    }
    return parsed
  }

  /**
   * Checks a compact JWS against the key set and returns its claims unvalidated; callers check the
   * claims. Header (at most 4,096 bytes) must be RS256 with a printable `kid` of 1..255 chars,
   * without `crit`, `jku`, `jwk` or `x5u`, and with `typ` absent, `JWT` or `at+jwt`. Exactly one
   * matching key must be a public RSA signing key compatible with RS256. The signature covers
   * `header.payload`, and the payload may be at most 16,384 bytes.
   */
  private fun jwt(token: String, keys: List<Map<String, Any?>>): Map<String, Any?> {
    require(token.length in 1..16_384)
    val parts = token.split('.')
    require(parts.size == 3)
    val header = jsonObject(JSONObject(NativeAuthPolicy.utf8(NativeAuthPolicy.decode(parts[0], 4_096))))
    val keyId = header["kid"] as? String ?: throw IllegalStateException("TOKEN_INVALID")
    require(header["alg"] == "RS256")
    require(keyId.length in 1..255 && keyId.none { it <= ' ' })
    require(
      !header.containsKey("crit") &&
        !header.containsKey("jku") &&
        !header.containsKey("jwk") &&
        !header.containsKey("x5u") &&
        (header["typ"] == null || header["typ"] in setOf("JWT", "at+jwt"))
    )
    val key = keys.filter { it["kid"] == keyId }.singleOrNull()
    require(
      key != null && key["kty"] == "RSA" &&
        !key.containsKey("d") &&
        (key["alg"] == null || key["alg"] == "RS256") &&
        (key["use"] == null || key["use"] == "sig") &&
        (key["key_ops"] == null || (key["key_ops"] as? List<*>)?.contains("verify") == true)
    )
    val signed = parts[0] + "." + parts[1]
    val modulus = key["n"] as? String ?: throw IllegalStateException("TOKEN_INVALID")
    val exponent = key["e"] as? String ?: throw IllegalStateException("TOKEN_INVALID")
    require(NativeAuthPolicy.signature(signed, parts[2], modulus, exponent))
    return jsonObject(JSONObject(NativeAuthPolicy.utf8(NativeAuthPolicy.decode(parts[1], 16_384))))
  }

  /**
   * The caller's issuer, client, audience and scope must equal the runtime config. With a nonce,
   * in production, the tokens must match the `TokenGrant` fingerprints from the code exchange of
   * this flow; without a nonce, `requireAuth` must pass. The access JWT gives the subject and
   * expiry, and a `previousSubject` must equal that subject.
   */
  @ReactMethod
  fun verifyTokens(contextKey: String, input: ReadableMap, promise: Promise) = task(promise, "TOKEN_INVALID", PosAuthDiagnostics.Stage.TOKEN_VERIFY) {
    NativeOperatorProfiles.requireContext(context, contextKey)
    val config = runtime()
    fun required(key: String): String = input.getString(key)
      ?: throw IllegalStateException("input")
    require(required("issuer") == config["issuer"])
    require(required("clientId") == config["clientId"])
    require(required("audience") == config["audience"])
    require(required("requiredScope") == config["requiredScope"])
    fun optionalString(key: String): String? =
      if (input.hasKey(key) && !input.isNull(key)) required(key) else null
    val expectedNonce = optionalString("nonce")
    val expectedSubject = optionalString("previousSubject")
    val identityToken = optionalString("idToken")
    // A nonce from `randomBase64Url(32)` is 43 characters and passes; a nonce always requires an
    // ID token.
    require(expectedNonce == null || expectedNonce.matches(Regex("[A-Za-z0-9_-]{43,128}")))
    require(expectedNonce == null || identityToken != null)
    val accessToken = required("accessToken")
    val now = PosClock.nowSeconds()
    var authStartedAt: Long? = null
    val validatingGeneration = NativePosUnlock.generation(context)
    var matchedSerial: Long? = null
    if (PosRuntimeMode.isProduction(context)) {
      if (expectedNonce != null) synchronized(flowMonitor) {
        val retained = tokenGrant ?: throw IllegalStateException("AUTH_PROOF_REQUIRED")
        require(
          retained.serial == flowSerial &&
            retained.generation == validatingGeneration &&
            retained.until > PosClock.elapsedRealtime() &&
            retained.nonce == expectedNonce &&
            retained.accessHash == hash(accessToken) &&
            identityToken?.let { retained.idHash == hash(it) } == true
        )
      authStartedAt = retained.startedAt
      matchedSerial = retained.serial
      } else {
        NativePosUnlock.requireAuth(context)
      }
    }
    // `now` was read before the JWKS fetch, so claim checks use that earlier time while the final
    // expiry check re-reads the clock.
    val keys = stage(PosAuthDiagnostics.Stage.TOKEN_KEYS) { keys(config, accessToken) }
    val accessJwt = stage(PosAuthDiagnostics.Stage.ACCESS_SIGNATURE) { jwt(accessToken, keys) }
    diagnostic(PosAuthDiagnostics.timing(
      PosAuthDiagnostics.Stage.ACCESS_CLAIMS,
      accessJwt["iat"],
      accessJwt["exp"],
      now
    ))
    val (subject, expiresAt) = stage(PosAuthDiagnostics.Stage.ACCESS_CLAIMS) {
      NativeAuthPolicy.accessClaims(accessJwt, config, now)
    }
    require(expectedSubject == null || expectedSubject == subject)
    var authenticatedAt: Long? = null
    if (identityToken != null) {
      val id = stage(PosAuthDiagnostics.Stage.ID_SIGNATURE) { jwt(identityToken, keys) }
      diagnostic(PosAuthDiagnostics.timing(
        PosAuthDiagnostics.Stage.ID_CLAIMS,
        id["iat"],
        id["exp"],
        now
      ))
      stage(PosAuthDiagnostics.Stage.ID_CLAIMS) {
        NativeAuthPolicy.idClaims(id, config, now, subject, expectedNonce, accessToken)
      }
      // Freshness is checked only when a `TokenGrant` supplied `authStartedAt`, and both tokens
      // must yield the same authentication time.
      authenticatedAt = authStartedAt?.let {
        stage(PosAuthDiagnostics.Stage.FRESH_AUTH) {
          NativeAuthPolicy.freshAuthentication(id, it, now).also { identityTime ->
            // Both tokens must report the same authentication time.
            require(NativeAuthPolicy.freshAuthentication(accessJwt, it, now) == identityTime)
          }
        }
      }
    }
    // Expiry is checked again with a fresh clock, after the network and signature work.
    require(expiresAt > PosClock.nowSeconds())
    NativeOperatorProfiles.requireContext(context, contextKey)
    // The interactive path re-checks the serial under the lock, so a cancel during verification
    // fails it; every other case reports a non-interactive verification.
    matchedSerial?.let { serial ->
      synchronized(flowMonitor) {
        check(serial == flowSerial)
        NativePosUnlock.verified(
          context,
          subject,
          accessToken,
          expiresAt,
          authenticatedAt = authenticatedAt,
          interactive = true,
          expectedGeneration = validatingGeneration
        )
      }
    } ?: NativePosUnlock.verified(
      context,
      subject,
      accessToken,
      expiresAt,
      interactive = false,
      expectedGeneration = validatingGeneration
    )
    Arguments.makeNativeMap(
      mapOf(
        "subject" to subject,
        "expiresAt" to expiresAt.toDouble(),
        "authenticatedAt" to authenticatedAt?.toDouble()
      )
    )
  }

  /**
   * Checks a refresh response that the `postForm` completion stored in the `refreshing` record
   * before it is accepted. Needs `requireBusiness`, exactly `revision` and `runtimeKey` as input,
   * and a record with the same values that already holds a `response`.
   */
  @ReactMethod
  fun verifyRefreshCandidate(
    contextKey: String,
    input: ReadableMap,
    promise: Promise
  ) = task(
    promise,
    "TOKEN_INVALID",
    PosAuthDiagnostics.Stage.TOKEN_CANDIDATE
  ) {
    val scopedStore = NativeAuthStore(
      context,
      NativeOperatorProfiles.requireContext(context, contextKey)
    )
    NativePosUnlock.requireBusiness(context)
    val inputKeys = linkedSetOf<String>()
    val iterator = input.keySetIterator()
    while (iterator.hasNextKey()) inputKeys.add(iterator.nextKey())
    require(inputKeys == setOf("revision", "runtimeKey"))
    val revision = input.getString("revision")
      ?: throw IllegalStateException("TOKEN_INVALID")
    val runtimeKey = input.getString("runtimeKey")
      ?: throw IllegalStateException("TOKEN_INVALID")
    val initialGeneration = NativePosUnlock.generation(context)
    val rawRecord = scopedStore.read()
      ?: throw IllegalStateException("TOKEN_INVALID")
    val record = JSONObject(rawRecord)
    require(
      record.getString("kind") == "refreshing" &&
        record.getString("revision") == revision &&
        record.getString("runtimeKey") == runtimeKey &&
        record.has("response")
    )
    val response = record.getJSONObject("response")
    val refreshedAccess = response.getString("access_token")
    val runtime = runtime()
    val currentRuntime = JSONObject(runtime)
    // `runtimeKey` is the JSON form of the runtime map at refresh time; both key sets must be
    // equal and every value equal, so a config change between refresh and check fails it.
    val recordedRuntime = JSONObject(runtimeKey)
    // The recorded runtime must match the current runtime key for key.
    require(
      recordedRuntime.keys().asSequence().toSet() ==
        currentRuntime.keys().asSequence().toSet() &&
        recordedRuntime.keys().asSequence().all {
          recordedRuntime.get(it) == currentRuntime.get(it)
        }
    )
    val receivedAt = record.getLong("receivedAt")
    val keys = keys(runtime, refreshedAccess)
    // Claims are checked against the session window and the reported `expires_in`; an ID token is
    // optional and is checked as of `receivedAt` with no nonce, bound to the new access token.
    val accessClaims = NativeAuthPolicy.refreshCandidateClaims(
      jwt(refreshedAccess, keys),
      runtime,
      PosClock.nowSeconds(),
      receivedAt,
      record.getLong("sessionStartedAt"),
      record.getLong("sessionExpiresAt"),
      record.getString("subject"),
      response.getLong("expires_in")
    )
    if (response.has("id_token")) {
      NativeAuthPolicy.idClaims(
        jwt(response.getString("id_token"), keys),
        runtime,
        receivedAt,
        accessClaims.first,
        null,
        refreshedAccess
      )
    }
    // The refresh must have rotated the refresh token.
    require(response.getString("refresh_token") != record.getString("refreshToken"))
    NativeOperatorProfiles.requireContext(context, contextKey)
    // Passes the raw record and the generation read before validation, so the unlock layer can
    // refuse if either changed.
    NativePosUnlock.verifiedRefreshCandidate(
      context,
      revision,
      runtimeKey,
      rawRecord,
      initialGeneration
    )
    Arguments.makeNativeMap(mapOf(
      "subject" to accessClaims.first,
      "expiresAt" to accessClaims.second.toDouble()
    ))
  }

  /**
   * Locks at once; the pending flow is rejected on the main thread later. `shutdownNow` interrupts
   * running tasks, and tasks still queued never run.
   */
  override fun invalidate() {
    NativePosUnlock.lock(context)
    ui.post {
      pending?.let {
        ui.removeCallbacks(it.timeout)
        it.promise.reject("AUTH_CANCELLED", "Authentication stopped")
      }
      pending = null
    }
    context.removeActivityEventListener(listener)
    io.shutdownNow()
    super.invalidate()
  }

  /**
   * JWKS cache entry; `until` is in elapsed-realtime milliseconds.
   */
  private data class CachedKeys(
    val issuer: String,
    val until: Long,
    val keys: List<Map<String, Any?>>
  )

  /**
   * Separate types let `task` and `keys` tell an unreachable JWKS from a malformed HTTP response.
   */
  private class AuthJwksUnavailable : IllegalStateException()
  private class AuthResponseInvalid : IllegalStateException()
}
