// Stand-in for the vendor's POS API (part): the device's register, card payments through Stripe PaymentIntents
// (StripeBackend), refunds and receipts.
package example.vendor

import com.stripe.stripeterminal.standin.StripeBackend
import example.vendor.ApiDevices.Device
import example.vendor.ApiDevices.OperatorSession
import example.vendor.ApiServer.Call
import example.vendor.ApiServer.Refusal
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps payments, refunds and receipts in in-memory maps, and ties a payment waiting for
 * collection to its device's register through pendingPayment, pendingHolder and a register version
 * that each change raises. createPayment checks the envelope and refuses while another payment is
 * pending. For a method in the captures table it makes a PaymentIntent through StripeBackend; any
 * other method is stored as rejected, with a diagnostic and no intent. The views, register,
 * handover and createRefund first run settle, which frees the register once the intent has ended
 * and files a receipt for a succeeded payment. Refunds draw down what remains of a succeeded
 * payment.
 */
internal object ApiPayments {
  private class Payment(
    val operationId: String, val request: String, val subject: String, val device: Device, val amount: Long, val method: String,
    val authority: JSONObject?, val intent: StripeBackend.Intent?, val diagnostic: JSONObject?, val createdAt: Instant,
  ) {
    var refunded = 0L
    var receiptId: String? = null
    var settledAt: Instant? = null
    /** A PaymentIntent's state as the payment's; one refused before any intent was made stays rejected. */
    val status get() = when (intent?.status) {
      null -> "rejected"
      "succeeded" -> "succeeded"
      "canceled" -> "canceled"
      else -> "awaiting_payment_method"
    }
  }

  private class Refund(val id: String, val request: String, val payment: Payment, val amount: Long, val createdAt: Instant)

  private val payments = HashMap<String, Payment>()
  private val refunds = HashMap<String, Refund>()
  private val receipts = HashMap<String, Payment>()
  private val captures = mapOf("card" to "stripe_card_capture", "tap" to "stripe_card_capture", "wechat_pay" to "stripe_wechat_pay_capture")

  /** A payment whose intent has ended leaves the register; a succeeded one gets its receipt. */
  private fun settle(payment: Payment) {
    if (payment.status == "awaiting_payment_method" || payment.settledAt != null) return
    payment.settledAt = ApiServer.now()
    if (payment.status == "succeeded") payment.receiptId = ("rcpt_" + payment.intent!!.id.removePrefix("pi_")).also { receipts[it] = payment }
    if (payment.device.pendingPayment == payment.operationId) {
      payment.device.pendingPayment = null
      payment.device.pendingHolder = null
      payment.device.registerVersion++
    }
  }

  private fun view(payment: Payment): JSONObject {
    settle(payment)
    return JSONObject().put("operationId", payment.operationId).put("environment", "production")
      .put("scope", ApiDevices.scope(payment.device.bindingId)).put("amountAtomic", payment.amount.toString()).put("currency", "USD")
      .put("paymentMethod", payment.method).put("paymentStatus", payment.status).put("refundedAtomic", payment.refunded.toString())
      .put("accountingStatus", if (payment.status == "succeeded") "posted" else "pending")
      .put("paymentIntentId", payment.intent?.id).put("clientSecret", payment.intent?.clientSecret).put("receiptId", payment.receiptId)
      .put("collectionAuthority", payment.authority).put("providerDiagnostic", payment.diagnostic).put("createdAt", payment.createdAt.toString())
  }

  private fun view(refund: Refund) = JSONObject().put("refundOperationId", refund.id).put("paymentOperationId", refund.payment.operationId)
    .put("amountAtomic", refund.amount.toString()).put("currency", "USD").put("status", "succeeded").put("createdAt", refund.createdAt.toString())

  private fun receipt(payment: Payment): JSONObject {
    val intent = payment.intent!!
    return JSONObject().put("receiptId", payment.receiptId).put("environment", "production").put("basis", captures.getValue(payment.method))
      .put("paymentStatus", payment.status).put("evidenceRefs", JSONArray(listOf(intent.id, intent.chargeId)))
      .put("merchantName", ApiServer.seed.getJSONObject("merchant").getString("name")).put("storeName", ApiServer.seed.getJSONObject("store").getString("name"))
      .put("amountAtomic", payment.amount.toString()).put("refundedAtomic", payment.refunded.toString()).put("operationId", payment.operationId)
      .put("createdAt", payment.settledAt.toString())
  }

  fun read(kind: String, id: String): Pair<Int, JSONObject> = 200 to when (kind) {
    "payments" -> view(payments[id] ?: throw Refusal(404, "PAYMENT_NOT_FOUND"))
    "refunds" -> view(refunds[id] ?: throw Refusal(404, "REFUND_NOT_FOUND"))
    else -> receipt(receipts[id] ?: throw Refusal(404, "RECEIPT_NOT_FOUND"))
  }

  /** The register as the caller's operator session sees it, with the payment still pending on it (or null). */
  fun register(device: Device, operator: OperatorSession): JSONObject {
    device.pendingPayment?.let { settle(payments.getValue(it)) }
    val pending = device.pendingPayment?.let { id ->
      JSONObject().put("operationId", id).put("operatorSessionId", device.pendingHolder).put("payment", view(payments.getValue(id)))
    }
    return JSONObject().put("deviceId", device.deviceId).put("operatorSessionId", operator.id).put("version", device.registerVersion)
      .put("pendingPayment", pending ?: JSONObject.NULL)
  }

  /** Hands the pending payment to the caller's operator session, at the register version the caller read. */
  fun handover(call: Call): Pair<Int, JSONObject> = ApiServer.once("handover:" + call.device.deviceId + ":" + call.json.getString("operationId"), call) {
    val device = call.device
    device.pendingPayment?.let { settle(payments.getValue(it)) }
    if (call.json.getLong("expectedVersion") != device.registerVersion) throw Refusal(409, "VERSION_CONFLICT")
    if (call.json.getString("paymentOperationId") != device.pendingPayment) throw Refusal(409, "REGISTER_PAYMENT_CHANGED")
    device.pendingHolder = call.operator!!.id
    device.registerVersion++
    200 to register(device, call.operator!!)
  }

  /** The scope identity of an envelope: this device's id, then values of this device's scope. */
  private fun requireScope(identity: String, device: Device) {
    val values = JSONArray(identity).let { array -> (0 until array.length()).map(array::getString) }
    val scope = ApiDevices.scope(device.bindingId)
    if (values.size < 2 || values[0] != device.deviceId || !values.drop(1).all { value -> scope.keySet().any { scope.getString(it) == value } }) {
      throw Refusal(403, "STORE_ACCESS_DENIED")
    }
  }

  /**
   * Creates the payment of a reserved envelope once: its PaymentIntent is made on Stripe, and the payment waits on
   * this device's register until the reader collects it. A method the card reader cannot take is refused by the
   * qualification preflight, before any intent exists.
   */
  fun createPayment(call: Call): Pair<Int, JSONObject> {
    val input = call.json
    val id = input.getString("operationId").also { require(ApiServer.UUID.matches(it)) }
    val request = ApiServer.canonical(input)
    payments[id]?.let { payment ->
      if (payment.subject != call.subject || payment.device != call.device) throw Refusal(409, "PAYMENT_CREATOR_MISMATCH")
      if (payment.request != request) throw Refusal(409, "OPERATION_CONFLICT")
      return 200 to view(payment)
    }
    require(input.keySet().all { it in setOf("operationId", "scopeIdentity", "amountAtomic", "currency", "paymentMethod", "authorityRef") })
    val amount = input.getString("amountAtomic").also { require(ApiServer.AMOUNT.matches(it)) }.toLong()
    val method = input.getString("paymentMethod").also { require(it in setOf("card", "tap", "wechat_pay", "alipay", "crypto")) }
    require(input.getString("currency") == "USD")
    requireScope(input.getString("scopeIdentity"), call.device)
    val authority = input.optJSONObject("authorityRef")?.let { ref ->
      val granted = ApiDevices.objects("collectionAuthorities").firstOrNull { it.getString("authorizationId") == ref.getString("authorizationId") }
        ?: throw Refusal(403, "PERMISSION_DENIED")
      if (granted.getLong("version") != ref.getLong("version")) throw Refusal(409, "VERSION_CONFLICT")
      require(ApiServer.canonical(granted) == ApiServer.canonical(ref))
      granted
    }
    val device = call.device
    device.pendingPayment?.let { settle(payments.getValue(it)) }
    device.pendingPayment?.let { throw Refusal(409, if (device.pendingHolder == call.operator!!.id) "REGISTER_PAYMENT_PENDING" else "REGISTER_HANDOVER_REQUIRED") }
    val qualified = method in captures
    val intent = if (qualified) StripeBackend.createPaymentIntent(amount, "usd", mapOf("operationId" to id, "deviceId" to device.deviceId,
      "stripeAccountId" to ApiServer.seed.getString("stripeAccountId"), "terminalLocationId" to ApiServer.seed.getString("terminalLocationId"))) else null
    val diagnostic = if (qualified) null else JSONObject().put("outcome", "rejected").put("source", "qualification_preflight").put("code", "PAYMENT_METHOD_NOT_QUALIFIED")
    val payment = Payment(id, request, call.subject, device, amount, method, authority, intent, diagnostic, ApiServer.now())
    payments[id] = payment
    if (qualified) {
      device.pendingPayment = id
      device.pendingHolder = call.operator!!.id
      device.registerVersion++
    }
    return 201 to view(payment)
  }

  /** Refunds part or all of what remains of a succeeded payment, once per refund operation. */
  fun createRefund(call: Call): Pair<Int, JSONObject> {
    val input = call.json
    val id = input.getString("refundOperationId").also { require(ApiServer.UUID.matches(it)) }
    val request = call.subject + "\n" + ApiServer.canonical(input)
    refunds[id]?.let { refund -> if (refund.request != request) throw Refusal(409, "OPERATION_CONFLICT"); return 200 to view(refund) }
    require(input.keySet().all { it in setOf("refundOperationId", "paymentOperationId", "scopeIdentity", "amountAtomic", "currency") })
    val amount = input.getString("amountAtomic").also { require(ApiServer.AMOUNT.matches(it)) }.toLong()
    require(input.getString("currency") == "USD")
    requireScope(input.getString("scopeIdentity"), call.device)
    val payment = payments[input.getString("paymentOperationId")] ?: throw Refusal(404, "PAYMENT_NOT_FOUND")
    settle(payment)
    if (payment.status != "succeeded") throw Refusal(409, "PAYMENT_NOT_REFUNDABLE")
    if (amount > payment.amount - payment.refunded) throw Refusal(409, "REFUND_EXCEEDS_PAYMENT")
    payment.refunded += amount
    return 201 to view(Refund(id, request, payment, amount, ApiServer.now()).also { refunds[id] = it })
  }
}
