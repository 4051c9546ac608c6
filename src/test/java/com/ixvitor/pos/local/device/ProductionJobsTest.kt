/*
 * Drives the production POS module against ApiServer and StripeBackend, covering enrollment,
 * workspaces, operator sessions, signed device calls, operation ids, payment and refund envelopes,
 * register recovery and diagnostics uploads. The top-level helpers are also used by the other test
 * files. They wrap apiRequest, build the scope identity the server expects, reserve and post a
 * payment, complete a card intent, and poll while draining the main looper. Most tests begin with
 * openTill, which gives a signed-in, enrolled, PIN-protected cashier with an active operator
 * session. Each test gets a freshly launched host.
 */
package com.ixvitor.pos.local.device

import android.content.Intent
import android.os.Looper
import com.ixvitor.pos.start.PosApp
import com.ixvitor.pos.start.PosHost
import com.stripe.stripeterminal.standin.StripeBackend
import example.vendor.ApiServer
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The binding id served for this register. The enrollment test expects it to be the only binding.
 */
const val BINDING = "bind_ixvitor_front_counter"

/**
 * apiRequest takes the body as a string, so any JSON body is serialized here. The answer is cast
 * to the server's parsed object.
 */
@Suppress("UNCHECKED_CAST")
fun PosApp.api(context: String, method: String, path: String, body: Any? = null) =
  posMap("apiRequest", context, method, path, body?.toString()) as Map<String, Any?>

/** The scope identity of this register's envelopes, as the JS app builds it from the served config. */
fun scopeIdentity(app: PosApp, context: String): String {
  // Fetched through a signed device call, so the caller needs an active operator session or this
  // fails.
  val config = app.api(context, "GET", "/device/v1/config")
  val scope = config["scope"] as Map<*, *>
  // A JSON array with the device id first, then each scope value in
  // OperatorEnvelopePolicy.scopeKeys order. With device d1 the array starts ["d1", ...].
  return JSONArray(listOf(config["deviceId"]) + OperatorEnvelopePolicy.scopeKeys.map(scope::get)).toString()
}

/** reservePayment and the server's POST /device/v1/payments with the envelope it returned. */
fun createPayment(app: PosApp, context: String, input: JSONObject = JSONObject()): Pair<Map<String, Any?>, Map<String, Any?>> {
  // put changes the caller's object, so a passed input also carries the identity and USD
  // afterwards.
  input.put("scopeIdentity", scopeIdentity(app, context)).put("currency", "USD")
  // Defaults to a card sale of 100 atomic units unless the caller already set the amount or the
  // method.
  if (!input.has("amountAtomic")) input.put("amountAtomic", "100")
  if (!input.has("paymentMethod")) input.put("paymentMethod", "card")
  // The locally reserved envelope is posted unchanged as the payment request body.
  val envelope = app.posMap("reservePayment", context, input.toString())
  return envelope to app.api(context, "POST", "/device/v1/payments", JSONObject(envelope))
}

/** The card tapped on the reader: Stripe's payment service collects the intent. */
fun tap(payment: Map<String, Any?>) {
  // Finds the intent by its client secret and processes it. The non-null assertion fails the test
  // if the server never created the intent.
  StripeBackend.process(StripeBackend.byClientSecret(payment["clientSecret"] as String)!!)
}

/**
 * Retries check for up to 10 seconds. Between tries it idles the main looper so posted work and
 * callbacks can run.
 */
fun eventually(check: () -> Boolean) {
  val until = System.currentTimeMillis() + 10_000
  while (!check()) {
    // The deadline is checked only after a failed check, so a check that passes on the last try
    // still succeeds.
    assertTrue("timed out", System.currentTimeMillis() < until)
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
  }
}

@RunWith(RobolectricTestRunner::class)
class ProductionJobsTest {
  /**
   * JUnit creates one instance per test method, so each test launches its own host.
   */
  private val app = PosHost.launch()

  @Test
  fun runtimeAndUiLanguage() {
    val asset = JSONObject(app.activity.assets.open("ixvitor-pos-public.json").bufferedReader().readText())
    // getRuntime returns every key of the public runtime asset, each read as a string.
    assertEquals(asset.keys().asSequence().associateWith(asset::getString), app.posMap("getRuntime"))
    // There is no UI language until one is set. zh is accepted, and the refused fr leaves zh in
    // place.
    assertNull(app.pos("getUiLanguage"))
    assertNull(app.pos("setUiLanguage", "zh"))
    assertEquals("UI_PREFERENCE_UNAVAILABLE", failure { app.pos("setUiLanguage", "fr") })
    assertEquals("zh", app.pos("getUiLanguage"))
  }

  @Test
  fun enrollmentBindsTheDeviceOnce() {
    val context = signIn(app).context
    // enrollmentStatus is called without a context key.
    assertEquals(false, app.posMap("enrollmentStatus")["enrolled"])
    val bindings = app.posMap("bindings", context)["bindings"] as List<Map<String, Any?>>
    assertEquals(listOf(BINDING), bindings.map { it["bindingId"] })
    val enrolled = app.posMap("enroll", context, BINDING)
    assertEquals(true, enrolled["enrolled"])
    // The device id is 36 lowercase hex-and-dash characters, the text form of a UUID.
    assertTrue((enrolled["deviceId"] as String).matches(Regex("[a-f0-9-]{36}")))
    assertEquals(enrolled, app.posMap("enrollmentStatus"))
    // The server refuses a second enrollment of this device, so this answer comes from the store.
    assertEquals(enrolled, app.posMap("enroll", context, BINDING))
    // A different binding on an already enrolled device fails instead of re-binding.
    assertEquals("PRODUCTION_OPERATION_FAILED", failure { app.pos("enroll", context, "bind_other_counter") })
  }

  @Test
  fun workspacesInvitationsAndTheLegacyWorkspace() {
    val context = signIn(app).context
    val listed = app.posMap("workspaces", context)
    assertEquals(mapOf("subject" to "usr_ixvitor_alice", "displayName" to "Alice Martin", "email" to "alice@demo.vendor.example"), listed["principal"])
    val entry = "https://demo.vendor.example/api/session/oidc/start"
    // Only the legacy sales workspace is listed, with the OIDC start URL as its entry.
    assertEquals(listOf("legacy_sales" to entry), (listed["workspaces"] as List<Map<*, *>>).map { it["kind"] to it["entryUrl"] })
    val accepted = app.posMap("acceptInvitation", context, "inv_ixvitor_supervisor")
    assertEquals("accepted", accepted["status"])
    assertTrue(((accepted["membership"] as Map<*, *>)["roles"] as List<*>).containsAll(listOf("cashier", "supervisor")))
    // Accepting the same invitation again returns the identical answer.
    assertEquals(accepted, app.posMap("acceptInvitation", context, "inv_ixvitor_supervisor"))
    assertEquals("INVITATION_CLOSED", failure { app.pos("acceptInvitation", context, "inv_ixvitor_withdrawn") })
    assertEquals("INVITATION_EXPIRED", failure { app.pos("acceptInvitation", context, "inv_ixvitor_lapsed") })
    // openWorkspace returns null and starts a VIEW intent for a listed entry URL. A URL that is
    // not listed is refused.
    assertNull(app.pos("openWorkspace", context, entry))
    val opened = shadowOf(app.activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to entry, opened.action to opened.dataString)
    assertEquals("PRODUCTION_OPERATION_FAILED", failure { app.pos("openWorkspace", context, "https://elsewhere.example/start") })
  }

  @Test
  fun operatorSessionsOpenAndEnd() {
    val till = openTill(app)
    // activateOperator returns the session record. Calling it again while the session is active
    // returns the same record.
    val session = app.posMap("activateOperator", till.context)
    assertEquals(listOf("active", "usr_ixvitor_alice", app.posMap("enrollmentStatus")["deviceId"]), listOf(session["status"], session["subject"], session["deviceId"]))
    assertEquals(session, app.posMap("activateOperator", till.context))
    assertNull(app.pos("endOperator", till.context))
    // After endOperator, signed device calls are refused until a session is active again.
    assertEquals("POS_OPERATOR_SESSION_REQUIRED", failure { app.api(till.context, "GET", "/device/v1/config") })
    // Under the same activation the ended session's operation is replayed, and the server refuses it.
    assertEquals("OPERATOR_ACTIVATION_SUPERSEDED", failure { app.pos("activateOperator", till.context) })
    // A lock and unlock cycle yields a new context key, under which a fresh session id is granted.
    val context = relock(app)
    assertNotEquals(session["operatorSessionId"], app.posMap("activateOperator", context)["operatorSessionId"])
  }

  @Test
  fun revokeEndsTheEnrollment() {
    val till = openTill(app)
    // revoke returns null and clears the local enrollment.
    assertNull(app.pos("revoke", till.context))
    assertEquals(false, app.posMap("enrollmentStatus")["enrolled"])
    // An unenrolled register stays locked: no identity to unlock.
    assertEquals("POS_LOCKED", failure { app.api(till.context, "GET", "/device/v1/config") })
  }

  @Test
  fun apiRequestSignsDeviceCalls() {
    val till = openTill(app)
    val config = app.api(till.context, "GET", "/device/v1/config")
    assertEquals(app.posMap("enrollmentStatus")["deviceId"], config["deviceId"])
    assertEquals("acct_ixvitor_demo", (config["scope"] as Map<*, *>)["stripeAccountId"])
    // A path outside /device/v1 fails with PRODUCTION_OPERATION_FAILED.
    assertEquals("PRODUCTION_OPERATION_FAILED", failure { app.api(till.context, "GET", "/identity/v1/workspaces") })
    // A random operation id has no record on the server.
    assertEquals("ORIGINAL_OPERATION_NOT_FOUND", failure { app.api(till.context, "GET", "/device/v1/payments/${java.util.UUID.randomUUID()}") })
  }

  @Test
  fun operationIdsAndPendingCancellation() {
    val till = openTill(app)
    // With the last argument false and nothing reserved, the answer is null. With it true, an id
    // is reserved, and later calls with either flag return that id.
    assertNull(app.pos("operation", till.context, "payment", null, false))
    val id = app.pos("operation", till.context, "payment", null, true) as String
    assertEquals(id, app.pos("operation", till.context, "payment", null, true))
    assertEquals(id, app.pos("operation", till.context, "payment", null, false))
    assertEquals(false, app.pos("pendingCancellation", till.context, id))
    // A cancel operation names the payment id and gets its own id. From then on the payment
    // reports a pending cancellation.
    val cancel = app.pos("operation", till.context, "cancel", id, true) as String
    assertNotEquals(id, cancel)
    assertEquals(true, app.pos("pendingCancellation", till.context, id))
  }

  @Test
  fun paymentEnvelopeIsReservedPaidAndCleared() {
    val till = openTill(app)
    val (envelope, payment) = createPayment(app, till.context)
    val id = envelope["operationId"] as String
    // Reserving with the envelope itself as input returns it unchanged.
    assertEquals(envelope, app.posMap("reservePayment", till.context, JSONObject(envelope).toString()))
    assertEquals(envelope, app.posMap("paymentEnvelope", till.context, id))
    assertEquals(listOf(id, "awaiting_payment_method", "100"), listOf(payment["operationId"], payment["paymentStatus"], payment["amountAtomic"]))
    // A payment that is still unpaid cannot be cleared.
    assertEquals("PRODUCTION_OPERATION_FAILED", failure { app.pos("clearPayment", till.context, id) })
    tap(payment)
    assertEquals("succeeded", app.api(till.context, "GET", "/device/v1/payments/$id")["paymentStatus"])
    // Once the server reports success, clearing drops both the envelope and the payment's
    // operation id.
    assertNull(app.pos("clearPayment", till.context, id))
    assertNull(app.pos("paymentEnvelope", till.context, id))
    assertNull(app.pos("operation", till.context, "payment", null, false))
  }

  @Test
  fun refundEnvelopeIsReservedRefundedAndRetired() {
    val till = openTill(app)
    val (envelope, payment) = createPayment(app, till.context)
    tap(payment)
    // The refund names the paid operation, reuses its scope identity, and returns 40 of the 100
    // atomic units.
    val input = JSONObject().put("paymentOperationId", envelope["operationId"]).put("scopeIdentity", envelope["scopeIdentity"])
      .put("amountAtomic", "40").put("currency", "USD")
    val refund = app.posMap("reserveRefund", till.context, input.toString())
    val id = refund["refundOperationId"] as String
    // The same input reserves the same refund again.
    assertEquals(refund, app.posMap("reserveRefund", till.context, input.toString()))
    assertEquals(refund, app.posMap("refundEnvelope", till.context, id))
    assertEquals("succeeded", app.api(till.context, "POST", "/device/v1/refunds", JSONObject(refund))["status"])
    // The payment record now carries the refunded total, 40.
    assertEquals("40", app.api(till.context, "GET", "/device/v1/payments/${envelope["operationId"]}")["refundedAtomic"])
    // Retiring needs both the refund id and the payment operation id, and it drops the refund
    // envelope.
    assertNull(app.pos("retireRefund", till.context, id, envelope["operationId"]))
    assertNull(app.pos("refundEnvelope", till.context, id))
  }

  @Test
  fun recoverRegisterHandsThePendingPaymentToTheNewOperator() {
    val till = openTill(app)
    assertEquals(null, app.posMap("recoverRegister", till.context)["pendingPayment"])
    val (envelope, _) = createPayment(app, till.context)
    // The sale stays pending on the register while the first operator ends.
    app.pos("endOperator", till.context)
    val context = relock(app)
    val operator = app.posMap("activateOperator", context)["operatorSessionId"]
    // recoverRegister gives the pending payment to the new operator session.
    val register = app.posMap("recoverRegister", context)
    assertEquals(envelope["operationId"], (register["pendingPayment"] as Map<*, *>)["operationId"])
    val after = app.api(context, "GET", "/device/v1/register")
    assertEquals(operator, (after["pendingPayment"] as Map<*, *>)["operatorSessionId"])
    // JSON numbers arrive as Double, and the server raises the register version by one, for
    // example from 3.0 to 4.0.
    assertEquals(register["version"] as Double + 1, after["version"])
    // The local payment operation id now points at the recovered payment.
    assertEquals(envelope["operationId"], app.pos("operation", context, "payment", null, false))
  }

  @Test
  fun diagnosticsAndReaderObservationsReachTheServer() {
    val till = openTill(app)
    val device = app.posMap("enrollmentStatus")["deviceId"] as String
    // Uploads are spaced 30 s apart on the elapsed-time clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
    // Reads the reader status after the 30-second spacing has elapsed, then waits for the upload
    // to reach the server.
    till.status()
    eventually { ApiServer.received(device).let { (observations, diagnostics) -> observations.isNotEmpty() && diagnostics.any { it.getString("stage") == "CONFIG" } } }
    val (observations, diagnostics) = ApiServer.received(device)
    assertTrue(diagnostics.map { it.getString("stage") }.containsAll(listOf("OPERATOR_REQUEST", "OPERATOR_SAVE", "CONFIG")))
    // No reader was connected, so the latest observation reports NOT_INITIALIZED.
    assertEquals("NOT_INITIALIZED", observations.last().getString("connectionStatus"))
    // The events the server answered are dropped from the phone's buffer.
    val buffered = File(app.activity.noBackupFilesDir, "pos-diagnostics-v1.json")
    // Polls until no uploaded event id remains in the buffer file.
    eventually { diagnostics.none { buffered.readText().contains(it.getString("id")) } }
  }
}

/** lockPos then unlockPos with the till's PIN, as the JS app does after an operator ends: the new context key. */
fun relock(app: PosApp): String {
  // 480317 is the PIN that openTill sets, so this works only on a till opened by openTill.
  app.call("IxvitorPosAuth", "lockPos")
  app.call("IxvitorPosAuth", "unlockPos", "480317")
  return app.call("IxvitorPosAuth", "operatorContext") as String
}
