/*
 * Exercises operator profiles through two named modules of the launched app: one for sign-in, PIN
 * lock and operator switching, one for production POS calls. It also calls NativeOperatorProfiles
 * and OperatorEnvelopePolicy directly. Each test signs operators in and then checks the refusal
 * codes for calls that carry a context key from an earlier activation. The refusal helper turns a
 * thrown failure into its code, so one assertion can compare it. The recovery test writes auth
 * states into draft slots and plants a blocking file under the no-backup directory to stop a
 * sign-in move halfway.
 */
package com.ixvitor.pos.local.device

import com.ixvitor.pos.start.PosApp
import com.ixvitor.pos.start.PosCallFailure
import com.ixvitor.pos.start.PosHost
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperatorProfilesTest {
  /**
   * Name of the module that answers sign-in, lock, PIN and operator-switching calls in these
   * tests.
   */
  private val auth = "IxvitorPosAuth"
  private val pos = "IxvitorProductionPos"

  /**
   * Yields the code of a PosCallFailure or PosUnlockFailure thrown by the block, or null when the
   * block returns normally. Any other exception propagates and fails the test.
   */
  private fun refusal(block: () -> Any?): String? =
    try {
      block()
      null
    } catch (failure: PosCallFailure) {
      failure.code
    } catch (failure: PosUnlockFailure) {
      failure.code
    }

  /**
   * The returned map always has a state key, and has retryAfterSeconds while a PIN cooldown runs.
   */
  private fun unlockState(app: PosApp) = app.call(auth, "getPosUnlockState") as Map<*, *>

  @Test
  fun cashiersSignInOneAfterTheOtherAndSwitch() {
    val app = PosHost.launch()
    app.call(pos, "workspaces", signIn(app, "usr_ixvitor_alice").context)
    // addOperator opens a draft sign-in, so the next signIn creates a second profile instead of
    // replacing the first.
    app.call(auth, "addOperator")
    val bruno = signIn(app, "usr_ixvitor_bruno").context
    app.call(pos, "workspaces", bruno)
    // Profiles come back in sign-in order, and only the current one has current set to true.
    val listed = app.call(auth, "operatorProfiles") as Map<*, *>
    val profiles = listed["profiles"] as List<*>
    assertEquals(
      listOf(
        listOf("Alice Martin", "alice@demo.vendor.example", false),
        listOf("Bruno Keller", "bruno@demo.vendor.example", true),
      ),
      profiles.map { (it as Map<*, *>).let { p -> listOf(p["displayName"], p["email"], p["current"]) } },
    )
    // The destructuring relies on exactly two profiles, in the order asserted above.
    val (alice, brunoId) = profiles.map { (it as Map<*, *>)["profileId"] as String }
    assertEquals(brunoId, listed["current"])
    // A context key starts with the id of the profile it was issued for, followed by a colon.
    assertTrue(bruno.startsWith("$brunoId:"))

    // Switching to Alice refuses every call still holding Bruno's context key.
    app.call(auth, "selectOperator", alice)
    assertEquals("POS_OPERATOR_CHANGED", refusal { app.call(auth, "readAuthState", bruno) })
    assertEquals("POS_OPERATOR_CHANGED", refusal { app.call(pos, "workspaces", bruno) })
    // After the switch, operatorContext hands out a key prefixed with the selected profile's id.
    assertTrue((app.call(auth, "operatorContext") as String).startsWith("$alice:"))

    // Adding a third operator and cancelling returns to Alice.
    app.call(auth, "addOperator")
    // While a sign-in is open, the context is a draft key and no profile is current.
    val draft = app.call(auth, "operatorContext") as String
    assertTrue(draft.startsWith("draft_"))
    assertNull((app.call(auth, "operatorProfiles") as Map<*, *>)["current"])
    // Cancelling takes the draft key and brings back the profile that was current before
    // addOperator.
    app.call(auth, "cancelPosSignIn", draft)
    assertEquals(alice, (app.call(auth, "operatorProfiles") as Map<*, *>)["current"])
    assertTrue((app.call(auth, "operatorContext") as String).startsWith("$alice:"))
  }

  @Test
  fun unlockStateWalksToUnlockedAndWrongPinsCoolDown() {
    val app = PosHost.launch()
    // Records the state after each setup step. The first entry is read before anyone signs in.
    val walk = mutableListOf(unlockState(app)["state"])
    val context = signIn(app, "usr_ixvitor_alice").context
    walk += unlockState(app)["state"]
    app.call(pos, "enroll", context, "bind_ixvitor_front_counter")
    walk += unlockState(app)["state"]
    app.call(pos, "activateOperator", context)
    walk += unlockState(app)["state"]
    // Setting the PIN, given the same value twice, is the last step before the register is
    // unlocked.
    app.call(auth, "setPosPin", "246810", "246810")
    walk += unlockState(app)["state"]
    assertEquals(
      listOf("signin-required", "enrollment-required", "operator-required", "setup-required", "unlocked"),
      walk,
    )

    // The register is locked, so each of the following unlockPos calls counts as a PIN attempt.
    app.call(auth, "lockPos")
    // Five wrong PINs in a row start the cooldown checked below.
    repeat(5) { assertEquals("POS_PIN_INCORRECT", refusal { app.call(auth, "unlockPos", "135790") }) }
    val cooling = unlockState(app)
    assertEquals("cooldown", cooling["state"])
    // The range 29..30 allows for a second rolling over between the fifth failure and this read.
    assertTrue((cooling["retryAfterSeconds"] as Number).toLong() in 29..30)
    // During the cooldown even the correct PIN is refused with the cooldown code.
    assertEquals("POS_PIN_COOLDOWN", refusal { app.call(auth, "unlockPos", "246810") })
  }

  @Test
  fun operatorSessionAndOperationBelongToOneActivation() {
    // Works on NativeOperatorProfiles directly with the host's React context, before any operator
    // signs in.
    val c = PosHost.launch().reactContext
    val first = NativeOperatorProfiles.contextKey(c)
    // With no signed-in profile, the key resolves to the legacy slot.
    assertEquals("__legacy__", NativeOperatorProfiles.requireContext(c, first))
    val operation = NativeOperatorProfiles.activationOperation(c)
    // Within one activation, repeated reads of the operation id give the same value.
    assertEquals(operation, NativeOperatorProfiles.activationOperation(c))
    NativeOperatorProfiles.saveSession(c, first, JSONObject().put("operatorSessionId", "s1"))
    assertEquals("s1", NativeOperatorProfiles.readSession(c)?.getString("operatorSessionId"))

    // renewActivation starts a new activation. The old key becomes stale, the saved session is
    // dropped and a new operation id is issued.
    NativeOperatorProfiles.renewActivation(c)
    assertEquals("POS_OPERATOR_CHANGED", refusal { NativeOperatorProfiles.requireContext(c, first) })
    // saveSession also checks the key, so a holder of the old key cannot store a session in the
    // new activation.
    assertEquals("POS_OPERATOR_CHANGED", refusal { NativeOperatorProfiles.saveSession(c, first, JSONObject()) })
    assertNull(NativeOperatorProfiles.readSession(c))
    assertNotEquals(operation, NativeOperatorProfiles.activationOperation(c))
  }

  @Test
  fun interruptedSignInIsRecoveredAtStart() {
    val c = PosHost.launch().reactContext
    // The runtime asset text is embedded in each fake auth state, and its issuer later derives the
    // profile id.
    val runtime = c.assets.open("ixvitor-auth-public.json").bufferedReader().use { it.readText() }
    val now = PosClock.nowSeconds()
    // Builds a serialized active auth state for a subject, with an access token expiring 600
    // seconds after now.
    fun signedIn(subject: String) = JSONObject()
      .put("kind", "active").put("revision", subject.padEnd(43, '0')).put("runtimeKey", runtime)
      .put("accessToken", "access").put("refreshToken", "refresh").put("subject", subject)
      .put("expiresAt", now + 600).put("sessionStartedAt", now).put("sessionExpiresAt", now + 2_592_000)
      .toString()
    // Slots are directories named by slot id under this no-backup path.
    val slots = File(c.noBackupFilesDir, "operator-profiles-v2/slots")

    // A draft left open by a killed process is dropped.
    NativeOperatorProfiles.beginSignIn(c)
    // beginSignIn has made a fresh draft slot current.
    val open = NativeOperatorProfiles.slot(c)
    assertTrue(NativeAuthStore(c, open).compareAndSwap(null, signedIn("usr_a")))
    // With only a draft open, recovery discards it and returns to the slot that was current
    // before.
    NativeOperatorProfiles.recoverInterruptedSignIn(c)
    assertEquals("__legacy__", NativeOperatorProfiles.slot(c))
    assertFalse(File(slots, open).exists())

    // A move stopped after its journal (here: the profile slot cannot be made) is finished.
    NativeOperatorProfiles.beginSignIn(c)
    val draft = NativeOperatorProfiles.slot(c)
    val state = signedIn("usr_b")
    assertTrue(NativeAuthStore(c, draft).compareAndSwap(null, state))
    // The profile id is derived from the issuer and the subject, so the test can predict the final
    // slot.
    val profile = OperatorProfilePolicy.profileId(JSONObject(runtime).getString("issuer"), "usr_b")
    // A file at the slot's native-auth path makes creating the profile slot fail partway through
    // the move.
    val blocker = File(slots, "$profile/native-auth").also { it.parentFile!!.mkdirs(); it.writeText("") }
    // finishSignIn throws and leaves the draft as the current slot, which the next line checks.
    assertThrows(IllegalStateException::class.java) { NativeOperatorProfiles.finishSignIn(c) }
    assertEquals(draft, NativeOperatorProfiles.slot(c))
    blocker.delete()
    // With the blocker gone, recovery finishes the move: the state lands in the profile slot and
    // the draft directory is removed.
    NativeOperatorProfiles.recoverInterruptedSignIn(c)
    assertEquals(profile, NativeOperatorProfiles.slot(c))
    // NativeAuthStore built without a slot reads the now-current profile slot.
    assertEquals(state, NativeAuthStore(c).read())
    assertFalse(File(slots, draft).exists())
    assertEquals(profile, NativeOperatorProfiles.list(c)["current"])
  }

  @Test
  fun operatorSessionMustMatchSubjectDeviceScopeAndHorizon() {
    // A fixed clock, so session times can be placed exactly relative to now.
    val now = 1_700_000_000L
    // Each scope key gets its own value, so changing any single key breaks the match.
    val scope = JSONObject(OperatorEnvelopePolicy.scopeKeys.associateWith { "v_$it" })
    val device = JSONObject().put("deviceId", "d1").put("scope", scope)
    // The auth session ends 86,400 seconds after now, which is the upper bound for the operator
    // session.
    val authState = JSONObject().put("subject", "s1").put("sessionExpiresAt", now + 86_400)
    // Each call builds a fresh session with its own copy of the scope, so a change never alters
    // the device's scope object.
    fun session(change: JSONObject.() -> Unit = {}) = JSONObject()
      .put("subject", "s1").put("deviceId", "d1").put("status", "active").put("scope", JSONObject(scope.toString()))
      .put("sessionStartedAt", Instant.ofEpochSecond(now - 60).toString())
      .put("sessionExpiresAt", Instant.ofEpochSecond(now + 3_600).toString())
      .apply(change)
    // The unchanged session passes. Each case below alters a single field.
    OperatorEnvelopePolicy.requireCurrent(authState, device, session(), now)
    // The cases are: wrong subject, wrong device, a status other than active, a scope mismatch,
    // expiry exactly at now, and expiry one second past the auth session's end at now+86,400.
    listOf<JSONObject.() -> Unit>(
      { put("subject", "s2") },
      { put("deviceId", "d2") },
      { put("status", "revoked") },
      { getJSONObject("scope").put("storeId", "other") },
      { put("sessionExpiresAt", Instant.ofEpochSecond(now).toString()) },
      { put("sessionExpiresAt", Instant.ofEpochSecond(now + 86_401).toString()) },
    ).forEach { change ->
      assertEquals(
        "POS_OPERATOR_SESSION_REQUIRED",
        refusal { OperatorEnvelopePolicy.requireCurrent(authState, device, session(change), now) },
      )
    }
  }
}
