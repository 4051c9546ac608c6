/*
 * Tests the reader side of the production POS module with Stripe Terminal and the printer SDK. The
 * tests cover connecting after a JS-answered authorization request, reader status and scope key,
 * UI diagnostics, collecting or refusing payments, disconnecting and printing receipts. openTill
 * signs in, enrolls, sets the PIN and starts an operator session, and Till wraps the calls made
 * with its context key. Tests call connect before pay, and create a server payment before paying
 * or reading its record.
 */
package com.ixvitor.pos.local.device

import com.ixvitor.pos.start.PosApp
import com.ixvitor.pos.start.PosHost
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.standin.StripeBackend
import com.sunmi.printerx.PrinterSdk
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val POS = "IxvitorProductionPos"

/**
 * Calls the production module, passing the arguments through unchanged.
 */
fun PosApp.pos(method: String, vararg args: Any?): Any? = call(POS, method, *args)

/**
 * Casts the answer to a map, so a null or non-map answer fails the test with a cast exception.
 */
@Suppress("UNCHECKED_CAST")
fun PosApp.posMap(method: String, vararg args: Any?) = pos(method, *args) as Map<String, Any?>

/** A signed-in cashier at an enrolled register: PIN set, operator session active. [scope] is the reader scope key. */
class Till(val app: PosApp, val context: String, val scope: String) {
  /** connectReader as the JS app does it: the authorization request it raises is answered at once. */
  fun connect(answer: String? = null): Map<String, Any?> {
    // The answer is placed into JS source. A given code is single-quoted, and no answer becomes
    // null, which lets the connection proceed.
    val code = answer?.let { "'$it'" } ?: "null"
    // The listener is registered before connectReader, so it is in place when the authorization
    // request arrives.
    app.runJs(
      "DeviceEventEmitter.addListener('IxvitorPosAuthorizationRequired', function (e) {" +
        " NativeModules.$POS.completeReaderAuthorization(e.requestId, e.contextKey, $code); });",
    )
    return app.posMap("connectReader", context)
  }

  /** A reserved payment envelope (without a collection authority: $1.00) created on the POS API server: the server's record. */
  fun payment(amount: String = "100"): Map<String, Any?> {
    // The scope key starts with the operator subject. Dropping it leaves the device-first array
    // that serves as the scope identity.
    val identity = JSONArray(jsonList(scope).drop(1)).toString()
    val input = JSONObject().put("scopeIdentity", identity).put("amountAtomic", amount).put("currency", "USD").put("paymentMethod", "card")
    val envelope = app.posMap("reservePayment", context, input.toString())
    return app.posMap("apiRequest", context, "POST", "/device/v1/payments", JSONObject(envelope).toString())
  }

  // Passes the record's secret, intent id and operation id. The amount defaults to the record's
  // own, and overriding it is how a mismatch is tested.
  fun pay(payment: Map<String, Any?>, amount: Any? = payment["amountAtomic"]): Any? =
    app.pos("processPayment", context, payment["clientSecret"], payment["paymentIntentId"], amount, "USD", "card", payment["operationId"])

  fun record(payment: Map<String, Any?>) = app.posMap("apiRequest", context, "GET", "/device/v1/payments/${payment["operationId"]}", null)

  fun status() = app.posMap("getReaderStatus", context)
}

/**
 * Turns a JSON array string into a Kotlin list of its elements.
 */
fun jsonList(json: String): List<Any?> = JSONArray(json).let { array -> (0 until array.length()).map(array::get) }

fun openTill(app: PosApp): Till {
  val signed = signIn(app)
  app.pos("enroll", signed.context, "bind_ixvitor_front_counter")
  app.call("IxvitorPosAuth", "setPosPin", "480317", "480317")
  app.pos("activateOperator", signed.context)
  // The scope key is read once, after the operator session has started.
  return Till(app, signed.context, app.pos("readerScopeKey", signed.context) as String)
}

@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
  private val app = PosHost.launch()
  private val till = openTill(app)

  @Test
  fun connectReaderAnswersTheAuthorizationRequestAndReportsTheReader() {
    val status = till.connect()
    // A fresh connect reports a connected, non-simulated, supported reader with no error code.
    assertEquals(listOf(true, false, "CONNECTED", "SUPPORTED", null), listOf("connected", "simulated", "connectionStatus", "support", "lastErrorCode").map(status::get))
    // Exactly one authorization request was raised, and it carried the till's context key.
    assertEquals(till.context, app.events("IxvitorPosAuthorizationRequired").single()["contextKey"])
    val event = app.events("IxvitorPosReaderState").last()
    assertEquals(listOf(till.scope, till.context), listOf(event["scopeKey"], event["contextKey"]))
    assertEquals(true, (event["snapshot"] as Map<*, *>)["connected"])
    assertTrue(Terminal.getInstance().connectedReader!!.id!!.startsWith("tmr_"))
  }

  @Test
  fun aRefusedAuthorizationGetsNoConnectionToken() {
    assertEquals("CONNECTION_TOKEN_PROVIDER_ERROR", failure { till.connect(answer = "AUTHORIZATION_REQUIRED") })
    assertNull(Terminal.getInstance().connectedReader)
    assertEquals(false, till.status()["connected"])
  }

  @Test
  fun readerStatusCarriesTheConfigurationBeforeAndAfterConnecting() {
    val before = till.status()
    assertEquals(listOf(false, "NOT_INITIALIZED"), listOf(before["connected"], before["connectionStatus"]))
    assertEquals(true, ((before["configuration"] as Map<*, *>)["capabilities"] as Map<*, *>)["readerConnectionEnabled"])
    till.connect()
    assertEquals(listOf(true, "CONNECTED"), till.status().let { listOf(it["connected"], it["connectionStatus"]) })
  }

  @Test
  fun readerScopeKeyIsTheOperatorDeviceAndStoreScope() {
    val scope = jsonList(till.scope)
    val device = app.posMap("enrollmentStatus")["deviceId"]
    // The first four and last three entries are fixed values in this setup. Any entries in between
    // are not checked.
    assertEquals(listOf("usr_ixvitor_alice", device, "bind_ixvitor_front_counter", "mer_ixvitor_demo"), scope.take(4))
    assertEquals(listOf("production", "acct_ixvitor_demo", "tml_ixvitor_demo"), scope.takeLast(3))
    assertEquals("POS_OPERATOR_CHANGED", failure { app.pos("readerScopeKey", "stale-context") })
  }

  @Test
  fun readerUiReceivedIsRecordedOnlyForTheCurrentScope() {
    val diagnostics = File(app.activity.noBackupFilesDir, "pos-diagnostics-v1.json")
    fun uiStates() = if (diagnostics.exists()) Regex("\"stage\":\"UI_STATE\"").findAll(diagnostics.readText()).count() else 0
    // A scope that is not current is accepted without error and records nothing. Only the till's
    // own scope writes a UI_STATE diagnostic.
    assertNull(app.pos("readerUiReceived", till.context, "[\"another scope\"]"))
    assertNull(app.pos("readerUiReceived", till.context, till.scope))
    val until = System.currentTimeMillis() + 5_000
    // The diagnostic may be written after the call returns, so the file is polled for up to 5
    // seconds.
    while (uiStates() == 0 && System.currentTimeMillis() < until) Thread.sleep(20)
    assertEquals(1, uiStates())
  }

  @Test
  fun processPaymentCollectsTheServersPaymentIntent() {
    till.connect()
    val payment = till.payment()
    assertNull(till.pay(payment))
    // Collection completes the server's intent on the Stripe backend.
    assertEquals("succeeded", StripeBackend.paymentIntent(payment["paymentIntentId"] as String)!!.status)
    val record = till.record(payment)
    assertEquals(listOf("succeeded", "100", "USD"), listOf(record["paymentStatus"], record["amountAtomic"], record["currency"]))
    assertTrue((record["receiptId"] as String).startsWith("rcpt_"))
  }

  @Test
  fun aPaymentNotMatchingTheServersRecordIsRefused() {
    till.connect()
    val payment = till.payment()
    // An amount of 101 against a record of 100 is refused, and neither the server record nor the
    // intent changes.
    assertEquals("PAYMENT_SCOPE_REJECTED", failure { till.pay(payment, amount = "101") })
    assertEquals("awaiting_payment_method", till.record(payment)["paymentStatus"])
    assertEquals("requires_payment_method", StripeBackend.paymentIntent(payment["paymentIntentId"] as String)!!.status)
  }

  @Test
  fun cancelSdkWithNoPaymentRunningLeavesTheReaderConnected() {
    till.connect()
    // With no collection running, cancelSdk returns null and the reader stays connected.
    assertNull(app.pos("cancelSdk"))
    assertEquals(true, till.status()["connected"])
  }

  @Test
  fun disconnectReleasesTheReaderAndPaymentsNeedItAgain() {
    till.connect()
    assertNull(app.pos("disconnect"))
    assertNull(Terminal.getInstance().connectedReader)
    assertEquals(listOf(false, "NOT_CONNECTED"), till.status().let { listOf(it["connected"], it["connectionStatus"]) })
    // After disconnect, a payment fails until connect is called again.
    assertEquals("CONNECT_READER_FIRST", failure { till.pay(till.payment()) })
  }

  @Test
  fun printReceiptPrintsTheServersReceipt() {
    till.connect()
    val payment = till.payment()
    till.pay(payment)
    val receipt = till.record(payment)["receiptId"] as String
    // Printed lines pile up in the SDK's list, so it is cleared first so that only this receipt is
    // checked.
    PrinterSdk.printed.clear()
    assertEquals(mapOf("status" to "printed"), app.posMap("printReceipt", till.context, receipt))
    val printed = PrinterSdk.printed.toList()
    // $1.00 USD matches the default payment of 100 atomic units.
    val expected = listOf("Ixvitor Demo Café", "Ixvitor Demo Store", "\$1.00 USD", "Payment: succeeded", "Receipt: $receipt", "Operation: ${payment["operationId"]}")
    assertTrue(printed.toString(), printed.containsAll(expected))
    // An unknown receipt id is refused.
    assertEquals("RECEIPT_REJECTED", failure { app.pos("printReceipt", till.context, "rcpt_unknown") })
  }
}
