/*
 * Guards a production point-of-sale session per app package, keeping all in-memory unlock state in
 * one Entry per package name. The stored auth record, the registered device reader and the bundled
 * public runtime key are combined into a hashed binding (Identity), and a PIN epoch either permits
 * that binding's live session or not. Sign-in runs inside a 180-second bootstrap window:
 * beginSignIn opens it, verified records a token proof, and validateWrite only lets a new active
 * record be stored when it matches that proof. After sign-in, setPin and unlock use the epoch, and
 * status turns the same checks into a UI state. Entry fields are changed under monitor, and
 * outside production mode most calls return early or report unlocked.
 */
package com.ixvitor.pos.local.device

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NativePosUnlock {
  /**
   * Identity is derived from the stored record by identity(). live is the binding plus the session
   * horizon, so the epoch permits one specific session. active is true only for kind "active", not
   * "refreshing".
   */
  private data class Identity(
    val binding: String,
    val live: String,
    val subject: String,
    val started: Long,
    val ends: Long,
    val active: Boolean,
  )
  /**
   * Verified is proof that a token was checked. tokenHash is the SHA-256 hex of the token, and
   * until is an elapsedRealtime deadline in milliseconds. The proof only counts while generation
   * equals the entry's epoch generation.
   */
  private data class Verified(
    val subject: String,
    val tokenHash: String,
    val expiresAt: Long,
    val generation: Long,
    val until: Long,
    val authenticatedAt: Long? = null,
  )

  /**
   * Candidate authorizes one refresh-token rotation for a stored record. digest hashes the exact
   * raw record string, and until allows 60,000 ms.
   */
  private data class Candidate(
    val revision: String,
    val runtimeKey: String,
    val digest: String,
    val generation: Long,
    val until: Long,
  )

  /**
   * Fresh wraps the interactive proof. started and ends stay null until the first accepted new
   * active write, which fixes the horizon that later writes must repeat.
   */
  private data class Fresh(val verified: Verified, var started: Long? = null, var ends: Long? = null)

  private class Entry {
    val epoch = PosUnlockEpoch()
    var reader: (() -> JSONObject?)? = null
    var verified: Verified? = null
    var fresh: Fresh? = null
    var candidate: Candidate? = null
    /**
     * bootstrapStartedAt is wall-clock seconds and bootstrapUntil is elapsedRealtime milliseconds.
     * A bootstrapUntil of 0 means the window is closed.
     */
    var bootstrapStartedAt = 0L
    var bootstrapUntil = 0L
    val generation get() = epoch.generation
  }

  private const val PRODUCTION = "com.ixvitor.pos"
  private val monitor = Any()
  private val entries = ConcurrentHashMap<String, Entry>()
  /**
   * Each key must be present and non-empty in the device scope. The order of this list fixes the
   * order of the binding input, so reordering or adding keys changes every binding and orphans
   * stored PIN records.
   */
  internal val scopeKeys = listOf(
    "bindingId",
    "merchantId",
    "organizationId",
    "legalEntityId",
    "bookId",
    "storeId",
    "environment",
    "stripeAccountId",
    "terminalLocationId",
  )

  /**
   * The entry is keyed by package name and created on first use, so every method shares it.
   */
  private fun entry(c: Context) = entries.computeIfAbsent(c.packageName) { Entry() }
  private fun production(c: Context) = PosRuntimeMode.isProduction(c)
  /**
   * Produces lowercase hex, two characters per byte, so 64 characters for SHA-256.
   */
  private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

  /**
   * Returns null when nothing is stored. Malformed JSON throws.
   */
  private fun raw(c: Context) = NativeAuthStore(c).read()?.let(::JSONObject)

  /**
   * The runtime key field is itself a JSON string. It must have exactly the bundled asset's key
   * set with equal values, and any parse or asset failure yields false.
   */
  private fun runtimeMatches(c: Context, encoded: String): Boolean = try {
    val record = JSONObject(encoded)
    val bundled = JSONObject(c.assets.open("ixvitor-auth-public.json").bufferedReader().use { it.readText() })
    val keys = record.keys().asSequence().toSet()
    keys == bundled.keys().asSequence().toSet() && record.keys().asSequence().all { record.get(it) == bundled.get(it) }
  } catch (_: Exception) {
    false
  }

  /**
   * Each failed check returns null. subject, deviceId and the scope values are read with
   * getString, so if they are missing a JSONException is thrown instead.
   */
  private fun identity(
    c: Context,
    record: JSONObject? = raw(c),
  ): Identity? {
    if (record == null || record.optString("kind") !in setOf("active", "refreshing")) return null
    if (!record.has("sessionStartedAt") || !record.has("sessionExpiresAt")) return null
    val runtimeKey = record.optString("runtimeKey")
    if (!runtimeMatches(c, runtimeKey)) return null
    val now = PosClock.nowSeconds()
    val started = record.getLong("sessionStartedAt")
    val ends = record.getLong("sessionExpiresAt")
    if (!PosPinPolicy.validHorizon(started, ends, now)) return null
    val subject = record.getString("subject")
    // Without a registered device reader, or when it yields null, no identity can exist.
    val device = entry(c).reader?.invoke() ?: return null
    if (!device.optBoolean("enrolled") || device.optBoolean("revoked")) return null
    val scope = device.optJSONObject("scope") ?: return null
    for (key in scopeKeys) {
      if (!scope.has(key) || scope.optString(key).isNullOrEmpty()) return null
    }
    if (scope.optString("environment") != "production") return null
    // For example, the input is a 13-element JSON array: package, runtimeKey, subject, deviceId,
    // then the nine scope values in scopeKeys order.
    val bindingInput = JSONArray(
      listOf(
        c.packageName,
        record.getString("runtimeKey"),
        subject,
        device.getString("deviceId"),
      ) + scopeKeys.map { scope.getString(it) },
    ).toString()
    val binding = hash(bindingInput)
    // Because live carries started and ends, a renewed session with the same binding is not
    // permitted until the epoch is unlocked for it.
    return Identity(binding, "$binding|$started|$ends", subject, started, ends, record.getString("kind") == "active")
  }

  /**
   * Checks the interactive proof without needing enrollment or a PIN. It must be for the current
   * generation, unexpired, for the stored record's subject, and the stored record must still be
   * active or refreshing. status passes its already-read record.
   */
  private fun fresh(
    c: Context,
    record: JSONObject? = raw(c),
  ): Boolean {
    val entry = entry(c)
    val fresh = entry.fresh ?: return false
    if (fresh.verified.generation != entry.generation || fresh.verified.until <= PosClock.elapsedRealtime() ||
      record == null || fresh.verified.subject != record.optString("subject") ||
      record.optString("kind") !in setOf("active", "refreshing")
    ) {
      return false
    }
    return runtimeMatches(c, record.getString("runtimeKey"))
  }

  /**
   * Whether the PIN epoch currently permits the stored identity.
   */
  private fun unlocked(c: Context): Boolean {
    val identity = identity(c) ?: return false
    return entry(c).epoch.permits(identity.live)
  }

  fun registerDeviceReader(c: Context, reader: () -> JSONObject?) { synchronized(monitor) { entry(c).reader = reader } }
  fun generation(c: Context) = synchronized(monitor) { entry(c).generation }

  /**
   * Throws when the epoch generation no longer equals the value the caller captured from
   * generation().
   */
  fun requireGeneration(c: Context, expected: Long) {
    if (production(c) && entry(c).generation != expected) throw PosUnlockFailure("POS_LOCKED")
  }

  /**
   * Example: with elapsedRealtime at 1,000,000, the window stays open until 1,180,000. Old proofs
   * and candidates are dropped so nothing from a previous session carries over.
   */
  fun beginSignIn(c: Context) {
    if (!production(c)) return
    val entry = entry(c)
    entry.epoch.lock()
    synchronized(monitor) {
      entry.verified = null
      entry.fresh = null
      entry.candidate = null
      entry.bootstrapStartedAt = PosClock.nowSeconds()
      entry.bootstrapUntil = PosClock.elapsedRealtime() + 180_000
    }
  }

  /**
   * Unlike beginSignIn, this closes the bootstrap window. bootstrapStartedAt is left as it is, but
   * interactiveStartedAt rejects it once the window is closed.
   */
  fun lock(c: Context) {
    if (!production(c)) return
    val entry = entry(c)
    entry.epoch.lock()
    synchronized(monitor) {
      entry.verified = null
      entry.fresh = null
      entry.candidate = null
      entry.bootstrapUntil = 0
    }
  }

  fun interactiveStartedAt(c: Context): Long = synchronized(monitor) {
    val entry = entry(c)
    if (entry.bootstrapUntil <= PosClock.elapsedRealtime()) throw IllegalStateException("Check failed.")
    entry.bootstrapStartedAt
  }

  /**
   * An interactive proof needs an open window and authenticatedAt. A non-interactive one needs an
   * existing unlock or fresh proof. Only an interactive proof replaces fresh, so a later
   * non-interactive call updates verified but leaves fresh pointing at the earlier item.
   */
  fun verified(
    c: Context,
    subject: String,
    token: String,
    expiresAt: Long,
    interactive: Boolean,
    expectedGeneration: Long,
    authenticatedAt: Long? = null,
  ) = synchronized(monitor) {
    if (!production(c)) return@synchronized
    val entry = entry(c)
    if (entry.generation != expectedGeneration) throw IllegalStateException("Check failed.")
    if (interactive) {
      if (entry.bootstrapUntil <= PosClock.elapsedRealtime()) throw IllegalStateException("Check failed.")
    } else if (!unlocked(c) && !fresh(c)) {
      throw IllegalStateException("Check failed.")
    }
    // Example: if the window ends at 1,180,000 and now is 1,100,000, then until = min(1,280,000,
    // 1,180,000) = 1,180,000.
    val until = if (interactive) {
      minOf(PosClock.elapsedRealtime() + 180_000, entry.bootstrapUntil)
    } else {
      PosClock.elapsedRealtime() + 180_000
    }
    require(!(interactive && authenticatedAt == null))
    val item = Verified(subject, hash(token), expiresAt, entry.generation, until, authenticatedAt)
    entry.verified = item
    if (interactive) entry.fresh = Fresh(item)
  }

  /**
   * When not unlocked and not fresh, but still bootstrapping, the stored record is replaced by a
   * placeholder that keeps only revision and runtimeKey. Outside the window the read is refused.
   */
  fun readForJs(c: Context, value: String?): String? = synchronized(monitor) {
    if (value == null || !production(c) || unlocked(c) || fresh(c)) return@synchronized value
    if (entry(c).bootstrapUntil <= PosClock.elapsedRealtime()) throw PosUnlockFailure("POS_LOCKED")
    val record = JSONObject(value)
    JSONObject()
      .put("kind", "reauth-required")
      .put("revision", record.getString("revision"))
      .put("runtimeKey", record.getString("runtimeKey"))
      .put("reason", "AUTH_IN_PROGRESS")
      .toString()
  }

  fun requireAuth(c: Context) = synchronized(monitor) { if (production(c) && !unlocked(c) && !fresh(c)) throw PosUnlockFailure("POS_LOCKED") }

  /**
   * Unlike requireAuth, a fresh proof only counts here when allowBootstrap is set.
   */
  fun requireBusiness(c: Context, allowBootstrap: Boolean = false) = synchronized(monitor) {
    if (production(c) && !unlocked(c) && !(allowBootstrap && fresh(c))) throw PosUnlockFailure("POS_LOCKED")
  }

  /**
   * Requires a PIN-unlocked business state, where a fresh proof alone is not enough. raw must
   * equal the stored string exactly, because its hash is later compared with the current record in
   * validateWrite.
   */
  @Throws(JSONException::class)
  fun verifiedRefreshCandidate(
    c: Context,
    revision: String,
    runtimeKey: String,
    raw: String,
    expectedGeneration: Long,
  ) = synchronized(monitor) {
    requireBusiness(c)
    if (NativeAuthStore(c).read() != raw || entry(c).generation != expectedGeneration) throw IllegalStateException("Check failed.")
    val record = JSONObject(raw)
    if (
      record.getString("kind") != "refreshing" ||
      record.getString("revision") != revision ||
      record.getString("runtimeKey") != runtimeKey ||
      !record.has("response")
    ) throw IllegalStateException("Check failed.")
    entry(c).candidate = Candidate(
      revision = revision,
      runtimeKey = runtimeKey,
      digest = hash(raw),
      generation = expectedGeneration,
      until = PosClock.elapsedRealtime() + 60_000,
    )
  }

  /**
   * Decides whether the stored auth record may change from current to next, and throws to refuse.
   * Writing the same placeholder kind over an AUTH_IN_PROGRESS placeholder with the same
   * runtimeKey passes without further checks. A delete, or any reauth-required record, only needs
   * the gate on the first check line.
   */
  @Throws(JSONException::class)
  fun validateWrite(c: Context, current: String?, next: String?) = synchronized(monitor) {
    if (!production(c) || (current == null && next == null)) return@synchronized
    val entry = entry(c)
    val bootstrapping = entry.bootstrapUntil > PosClock.elapsedRealtime()
    val nextRecord = next?.let(::JSONObject)
    val currentRecord = current?.let(::JSONObject)
    val replacingPlaceholder = currentRecord?.optString("kind") == "reauth-required" &&
      currentRecord.optString("reason") == "AUTH_IN_PROGRESS"
    if (
      !replacingPlaceholder ||
      nextRecord?.optString("kind") != "reauth-required" ||
      nextRecord.optString("runtimeKey") != currentRecord?.optString("runtimeKey")
    ) {
      if (!bootstrapping && !unlocked(c) && !fresh(c)) throw PosUnlockFailure("POS_LOCKED")
      if (nextRecord != null && nextRecord.getString("kind") != "reauth-required") {
        val runtime = nextRecord.getString("runtimeKey")
        if (!runtimeMatches(c, runtime)) throw IllegalStateException("Check failed.")
        // A refreshing write must keep runtimeKey, subject and the session horizon of an active or
        // refreshing record.
        if (nextRecord.getString("kind") == "refreshing") {
          if (!unlocked(c) && !fresh(c)) throw IllegalStateException("Check failed.")
          if (currentRecord == null || currentRecord.optString("kind") !in setOf("active", "refreshing")) {
            throw IllegalStateException("Check failed.")
          }
          for (item in listOf("runtimeKey", "subject", "sessionStartedAt", "sessionExpiresAt")) {
            if (nextRecord.get(item) != currentRecord.get(item)) throw IllegalStateException("Check failed.")
          }
          // Rotating the refresh token needs an unexpired candidate made from this exact current
          // string. The new token must be the one from the stored response.
          if (nextRecord.getString("refreshToken") != currentRecord.getString("refreshToken")) {
            val candidate = entry.candidate ?: throw PosUnlockFailure("POS_AUTH_PROOF_REQUIRED")
            if (
              !unlocked(c) ||
              currentRecord.optString("kind") != "refreshing" ||
              !currentRecord.has("response") ||
              candidate.revision != currentRecord.getString("revision") ||
              candidate.runtimeKey != currentRecord.getString("runtimeKey") ||
              candidate.digest != hash(current!!) ||
              candidate.generation != entry.generation ||
              candidate.until <= PosClock.elapsedRealtime()
            ) throw IllegalStateException("Check failed.")
            val response = currentRecord.getJSONObject("response")
            val now = PosClock.nowSeconds()
            // Example: at now = 1,000, startedAt must be 998 to 1,000. With startedAt 999,
            // retryUntil must be 1,059 and leaseUntil between 999 and 1,059.
            if (
              nextRecord.getString("refreshToken") != response.getString("refresh_token") ||
              nextRecord.has("response") ||
              nextRecord.has("receivedAt") ||
              nextRecord.getInt("attempts") != 1 ||
              maxOf(0, now - 2) > nextRecord.getLong("startedAt") ||
              nextRecord.getLong("startedAt") > now ||
              nextRecord.getLong("retryUntil") != nextRecord.getLong("startedAt") + 60 ||
              nextRecord.getLong("startedAt") > nextRecord.getLong("leaseUntil") ||
              nextRecord.getLong("leaseUntil") > nextRecord.getLong("retryUntil")
            ) throw IllegalStateException("Check failed.")
          }
          return@synchronized
        }
        // From here on only "active" is accepted. It must match the latest verified proof on
        // subject, token hash and expiresAt.
        if (nextRecord.getString("kind") != "active") throw IllegalStateException("Check failed.")
        val verified = entry.verified ?: throw PosUnlockFailure("POS_AUTH_PROOF_REQUIRED")
        if (
          verified.generation != entry.generation ||
          verified.until <= PosClock.elapsedRealtime() ||
          verified.subject != nextRecord.getString("subject") ||
          verified.tokenHash != hash(nextRecord.getString("accessToken")) ||
          verified.expiresAt != nextRecord.getLong("expiresAt")
        ) throw IllegalStateException("Check failed.")
        val started = nextRecord.getLong("sessionStartedAt")
        val ends = nextRecord.getLong("sessionExpiresAt")
        if (!PosPinPolicy.validHorizon(started, ends, PosClock.nowSeconds())) {
          throw IllegalStateException("Check failed.")
        }
        // Completing a refresh keeps the session identity unchanged and needs no interactive
        // proof.
        if (currentRecord?.optString("kind") == "refreshing") {
          for (item in listOf("runtimeKey", "subject", "sessionStartedAt", "sessionExpiresAt")) {
            if (nextRecord.get(item) != currentRecord.get(item)) throw IllegalStateException("Check failed.")
          }
          return@synchronized
        }
        // A brand-new active session needs the interactive proof. It must start at authenticatedAt
        // and last exactly PosPinPolicy.SESSION_SECONDS (30 days).
        val fresh = entry.fresh ?: throw PosUnlockFailure("POS_AUTH_PROOF_REQUIRED")
        if (
          fresh.verified.tokenHash != verified.tokenHash ||
          verified.authenticatedAt == null ||
          started != verified.authenticatedAt ||
          ends - started != PosPinPolicy.SESSION_SECONDS
        ) throw IllegalStateException("Check failed.")
        // The first accepted write pins the horizon, and later writes for the same proof must
        // repeat it exactly.
        if (fresh.started != null && (fresh.started != started || fresh.ends != ends)) {
          throw IllegalStateException("Check failed.")
        }
        fresh.started = started
        fresh.ends = ends
        return@synchronized
      }
    }
  }

  /**
   * Checks run in order: identity, operator session, PIN binding, retry wait, epoch. The first
   * failing check sets the state. Any exception falls back to signin-required with hasPin true.
   */
  fun status(c: Context): Map<String, Any?> = synchronized(monitor) {
    if (!production(c)) {
      return@synchronized mapOf(
        "state" to "unlocked",
        "retryAfterSeconds" to 0,
        "hasPin" to false,
        "canSetPin" to false,
        "enrolled" to false,
      )
    }
    try {
      val stored = raw(c)
      val device = entry(c).reader?.invoke()
      val pin = NativePosPinStore(c).read()
      val hasPin = pin != null
      val canSetPin = fresh(c, stored)
      val result = linkedMapOf<String, Any?>(
        "retryAfterSeconds" to 0,
        "hasPin" to hasPin,
        "canSetPin" to canSetPin,
        "enrolled" to (device?.let { it.optBoolean("enrolled") && !it.optBoolean("revoked") } == true),
      )
      val identity = identity(c, stored)
      if (identity == null) {
        val sessionInvalid = stored == null ||
          !stored.has("sessionStartedAt") ||
          !stored.has("sessionExpiresAt") ||
          !PosPinPolicy.validHorizon(
            stored.getLong("sessionStartedAt"),
            stored.getLong("sessionExpiresAt"),
            PosClock.nowSeconds(),
          )
        // enrollment-required is reported only when there is a fresh proof and a valid horizon but
        // the device is not enrolled.
        result["state"] = if (canSetPin && !sessionInvalid && device?.optBoolean("enrolled") != true) {
          "enrollment-required"
        } else {
          "signin-required"
        }
        return@synchronized result
      }
      result["sessionExpiresAt"] = identity.ends.toDouble()
      if (canSetPin && NativeOperatorProfiles.readSession(c) == null) {
        result["state"] = "operator-required"
        return@synchronized result
      }
      // A PIN stored for a different binding, for example after a scope change, counts as missing.
      if (pin == null || pin.getString("binding") != identity.binding) {
        result["state"] = if (canSetPin) "setup-required" else "signin-required"
        return@synchronized result
      }
      val wait = PosPinPolicy.retrySeconds(attempts(pin), PosClock.nowMillis())
      result["state"] = when {
        // Long.MAX_VALUE means waiting cannot help, so without a fresh proof the user must sign in
        // again.
        wait == Long.MAX_VALUE -> if (canSetPin) "locked" else "signin-required"
        wait > 0 -> "cooldown"
        entry(c).epoch.permits(identity.live) -> "unlocked"
        else -> "locked"
      }
      if (wait in 1 until Long.MAX_VALUE) result["retryAfterSeconds"] = wait.toDouble()
      result
    } catch (_: Exception) {
      mapOf(
        "state" to "signin-required",
        "retryAfterSeconds" to 0,
        "hasPin" to true,
        "canSetPin" to false,
        "enrolled" to false,
      )
    }
  }

  /**
   * Any missing counter field throws JSONException.
   */
  @Throws(JSONException::class)
  private fun attempts(record: JSONObject) = PosPinPolicy.Attempts(
    record.getInt("failures"),
    record.getLong("wallMillis"),
    record.getLong("blockedUntilMillis"),
  )

  /**
   * put returns the same object, so this mutates the record and returns it for chaining.
   */
  @Throws(JSONException::class)
  private fun JSONObject.writeAttempts(attempts: PosPinPolicy.Attempts) = put("failures", attempts.failures)
    .put("wallMillis", attempts.wallMillis)
    .put("blockedUntilMillis", attempts.blockedUntilMillis)

  /**
   * The identity must be active, not refreshing, and backed by a fresh proof.
   */
  fun setPin(c: Context, pin: String, confirmation: String): Map<String, Any?> = synchronized(monitor) {
    if (!production(c)) throw IllegalStateException("Check failed.")
    if (!PosPinPolicy.validPin(pin) || pin != confirmation) throw PosUnlockFailure("POS_PIN_INVALID")
    val identity = identity(c) ?: throw PosUnlockFailure("POS_SIGNIN_REQUIRED")
    if (!identity.active || !fresh(c)) throw PosUnlockFailure("POS_AUTH_PROOF_REQUIRED")
    val generation = entry(c).generation
    // 32 random bytes encode to 43 characters in unpadded URL Base64, the length unlock passes
    // when decoding.
    val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val verifier = PosPinPolicy.verifier(pin, salt)
    try {
      // This re-check ensures the PIN is only written if the session, generation and proof checked
      // above are unchanged.
      val current = identity(c)
      if (current?.live != identity.live || entry(c).generation != generation || !fresh(c)) {
        throw IllegalStateException("Check failed.")
      }
      NativePosPinStore(c).update {
        val record = JSONObject()
          .put("version", 1)
          .put("binding", identity.binding)
          .put("salt", Base64.getUrlEncoder().withoutPadding().encodeToString(salt))
          .put("verifier", Base64.getUrlEncoder().withoutPadding().encodeToString(verifier))
          .writeAttempts(PosPinPolicy.Attempts(wallMillis = PosClock.nowMillis()))
        record to Unit
      }
      entry(c).epoch.unlock(generation, identity.live, identity(c)?.live)
      status(c)
    } finally {
      // Key material is zeroed whether the write succeeds or throws.
      salt.fill(0)
      verifier.fill(0)
    }
  }

  /**
   * The counters from PosPinPolicy.reserve are stored before the PIN is compared. An incorrect PIN
   * therefore leaves that reserved state in storage, and only a match resets it.
   */
  fun unlock(c: Context, pin: String): Map<String, Any?> = synchronized(monitor) {
    if (!production(c)) throw IllegalStateException("Check failed.")
    if (!PosPinPolicy.validPin(pin)) throw PosUnlockFailure("POS_PIN_INVALID")
    val identity = identity(c) ?: throw PosUnlockFailure("POS_SIGNIN_REQUIRED")
    val generation = entry(c).generation
    val reserved = NativePosPinStore(c).update { record ->
      if (record == null || record.getString("binding") != identity.binding) throw PosUnlockFailure("POS_SIGNIN_REQUIRED")
      val wait = PosPinPolicy.retrySeconds(attempts(record), PosClock.nowMillis())
      if (wait == Long.MAX_VALUE) throw PosUnlockFailure("POS_SIGNIN_REQUIRED")
      if (wait > 0) throw PosUnlockFailure("POS_PIN_COOLDOWN")
      val reservation = PosPinPolicy.reserve(attempts(record), PosClock.nowMillis())
      val next = record.writeAttempts(reservation)
      // A copy is taken so the salt and verifier are read from a separate object, not the one
      // given to the store.
      next to JSONObject(next.toString())
    }
    val salt = NativeAuthPolicy.decode(reserved.getString("salt"), 43)
    val expected = NativeAuthPolicy.decode(reserved.getString("verifier"), 43)
    try {
      if (!PosPinPolicy.matches(pin, salt, expected)) throw PosUnlockFailure("POS_PIN_INCORRECT")
      // Refuses to unlock if the session or generation changed while the PIN was being checked.
      if (identity(c)?.live != identity.live || entry(c).generation != generation) {
        throw IllegalStateException("Check failed.")
      }
      NativePosPinStore(c).update { record ->
        if (record == null || record.getString("binding") != identity.binding) throw IllegalStateException("Check failed.")
        record.writeAttempts(PosPinPolicy.Attempts(wallMillis = PosClock.nowMillis())) to Unit
      }
      entry(c).epoch.unlock(generation, identity.live, identity(c)?.live)
      status(c)
    } finally {
      salt.fill(0)
      expected.fill(0)
    }
  }
}
