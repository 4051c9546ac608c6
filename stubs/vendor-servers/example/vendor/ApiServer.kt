// Stand-in for the vendor's POS API at api.vendor.example: the endpoints and fields that IxvitorProductionPos
// calls, with AuthServer's bearer tokens and device requests verified against the enrolled device key.
package example.vendor

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves each HTTP exchange as JSON. The bearer token must pass AuthServer's check for audience
 * and client and carry the pos.operator scope. Then, under one lock, membership is checked,
 * /device/v1/ paths also need the signed device headers, and route sends the call to ApiDevices or
 * ApiPayments. verifyDevice fills in the call's device and operator, which the handlers then read.
 * A Refusal becomes its status and error code, and malformed JSON or a failed require becomes 400
 * INVALID_REQUEST. canonical sorts object keys, so the same JSON always gives the same text for
 * the retry and conflict checks.
 */
object ApiServer {
  /** A refused request: the HTTP status and the `error` code of its body. */
  internal class Refusal(val status: Int, val code: String) : Exception(code)

  internal class Call(val method: String, val path: String, val body: ByteArray, val subject: String) {
    val json: JSONObject by lazy { if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8)) }
    lateinit var device: ApiDevices.Device
    var operator: ApiDevices.OperatorSession? = null
  }

  internal val UUID = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
  internal val AMOUNT = Regex("[1-9][0-9]{0,7}")
  private val PINNED = setOf("/device/v1/operator-sessions", "/device/v1/diagnostics")
  private val random = SecureRandom()
  /** Every request is served under this one lock, so each sees and leaves the state whole. */
  private val lock = Any()
  internal val seed: JSONObject by lazy { JSONObject(File(System.getProperty("pos.seed")).readText()) }
  /** Answers of operations by key: the request they answered and the answer, repeated on a retry. */
  private val operations = HashMap<String, Pair<String, Pair<Int, JSONObject>>>()

  fun handle(exchange: HttpExchange) {
    val (status, answer) = try {
      val uri = exchange.requestURI
      val path = uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
      val body = exchange.requestBody.readNBytes(65_537)
      if (body.size > 65_536) throw Refusal(413, "REQUEST_TOO_LARGE")
      val token = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
      val claims = token?.let(AuthServer::verifyAccessToken)
      if (claims == null || claims["aud"] != AuthServer.AUDIENCE || claims["client_id"] != AuthServer.CLIENT_ID) throw Refusal(401, "AUTHORIZATION_REQUIRED")
      if ("pos.operator" !in claims["scope"].toString().split(' ')) throw Refusal(403, "PERMISSION_DENIED")
      val call = Call(exchange.requestMethod, path, body, claims["sub"] as String)
      synchronized(lock) {
        if (!path.startsWith("/identity/v1/") && !ApiDevices.member(call.subject)) throw Refusal(403, "MEMBERSHIP_REQUIRED")
        if (path.startsWith("/device/v1/")) verifyDevice(exchange, call)
        route(call)
      }
    } catch (refusal: Refusal) {
      refusal.status to JSONObject().put("error", refusal.code)
    } catch (_: JSONException) {
      400 to JSONObject().put("error", "INVALID_REQUEST")
    } catch (_: IllegalArgumentException) {
      400 to JSONObject().put("error", "INVALID_REQUEST")
    }
    val bytes = answer.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.responseHeaders.add("Cache-Control", "no-store")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun route(call: Call): Pair<Int, JSONObject> {
    val route = call.method + " " + call.path
    Regex("GET /merchant/v1/organizations/([A-Za-z0-9_-]+)/devices").matchEntire(route)?.let { return ApiDevices.list(it.groupValues[1]) }
    Regex("POST /merchant/v1/organizations/([A-Za-z0-9_-]+)/devices/([a-f0-9-]{36})/status").matchEntire(route)?.let {
      return ApiDevices.changeStatus(call, it.groupValues[1], it.groupValues[2])
    }
    Regex("GET /device/v1/(payments|refunds|receipts)/([A-Za-z0-9_-]{1,255})").matchEntire(route)?.let {
      return ApiPayments.read(it.groupValues[1], it.groupValues[2])
    }
    return when (route) {
      "GET /merchant/v1/pos/device-bindings" -> ApiDevices.bindings()
      "POST /merchant/v1/pos/device-enrollment-challenges" -> ApiDevices.challenge(call)
      "POST /merchant/v1/pos/devices" -> ApiDevices.enroll(call)
      "GET /identity/v1/workspaces" -> ApiDevices.workspaces(call)
      "POST /identity/v1/invitations/accept" -> ApiDevices.acceptInvitation(call)
      "POST /device/v1/operator-sessions" -> ApiDevices.activateOperator(call)
      "POST /device/v1/operator-sessions/current/revoke" -> ApiDevices.endOperator(call)
      "GET /device/v1/config" -> 200 to ApiDevices.config(call.device)
      "POST /device/v1/terminal/connection-tokens" -> ApiDevices.connectionToken()
      "POST /device/v1/terminal/observations" -> ApiDevices.observe(call)
      "POST /device/v1/diagnostics" -> ApiDevices.diagnostics(call)
      "GET /device/v1/register" -> 200 to ApiPayments.register(call.device, call.operator!!)
      "POST /device/v1/register/handover" -> ApiPayments.handover(call)
      "POST /device/v1/payments" -> ApiPayments.createPayment(call)
      "POST /device/v1/refunds" -> ApiPayments.createRefund(call)
      else -> throw Refusal(404, "NOT_FOUND")
    }
  }

  /**
   * The X-Ixvitor-* headers: the enrolled device, its capability, a fresh timestamp and unused nonce, and its
   * P-256 signature over the request text (V1 for the pinned POSTs; V2 with the operator session elsewhere).
   */
  private fun verifyDevice(exchange: HttpExchange, call: Call) {
    val headers = exchange.requestHeaders
    fun header(name: String) = headers.getFirst(name) ?: throw Refusal(401, "DEVICE_AUTHORIZATION_REQUIRED")
    val device = ApiDevices.devices[header("X-Ixvitor-Device-Id")] ?: throw Refusal(401, "DEVICE_AUTHORIZATION_REQUIRED")
    if (device.status == "revoked") throw Refusal(403, "DEVICE_REVOKED")
    if (!MessageDigest.isEqual(sha256(header("X-Ixvitor-Device-Capability").toByteArray()), device.capabilityHash)) throw Refusal(401, "DEVICE_AUTHORIZATION_REQUIRED")
    val timestamp = header("X-Ixvitor-Timestamp")
    val nonce = header("X-Ixvitor-Nonce")
    val now = Instant.now().epochSecond
    if (timestamp.toLongOrNull()?.let { abs(now - it) <= 300 } != true || !UUID.matches(nonce)) throw Refusal(401, "DEVICE_AUTHORIZATION_REQUIRED")
    val hash = sha256(call.body).joinToString("") { "%02x".format(it) }
    val pinned = call.method == "POST" && call.path in PINNED
    val operator = if (pinned) null else ApiDevices.sessions[headers.getFirst("X-Ixvitor-Operator-Session") ?: throw Refusal(401, "OPERATOR_SESSION_REQUIRED")]
      ?: throw Refusal(401, "OPERATOR_SESSION_REQUIRED")
    val text = if (operator == null) listOf("IXVITOR-POS-V1", call.method, call.path, hash, device.deviceId, timestamp, nonce)
      else listOf("IXVITOR-POS-V2", call.method, call.path, hash, device.deviceId, operator.id, timestamp, nonce)
    if (!verify(device.key, text.joinToString("\n").toByteArray(Charsets.UTF_8), header("X-Ixvitor-Signature"))) throw Refusal(401, "DEVICE_AUTHORIZATION_REQUIRED")
    // A nonce is good once within the timestamp window.
    device.nonces.values.removeIf { it < now - 600 }
    if (device.nonces.put(nonce, now) != null) throw Refusal(401, "DEVICE_AUTHORIZATION_REQUIRED")
    if (operator != null) {
      if (operator.deviceId != device.deviceId || operator.subject != call.subject) throw Refusal(403, "OPERATOR_SESSION_INACTIVE")
      // A revoked session may still repeat the revoke that ended it.
      val repeat = call.path == "/device/v1/operator-sessions/current/revoke" && operator.status == "revoked"
      if (operator.status == "revoked" && !repeat) throw Refusal(401, "OPERATOR_SESSION_REVOKED")
      if (operator.expiresAt.isBefore(Instant.now())) throw Refusal(401, "OPERATOR_SESSION_EXPIRED")
      if (device.currentSession != operator.id && !repeat) throw Refusal(401, "OPERATOR_SESSION_INACTIVE")
    }
    call.device = device
    call.operator = operator
  }

  /** Runs an operation once per key; a retry with the same request gets the same answer, another request a conflict. */
  internal fun once(key: String, call: Call, work: () -> Pair<Int, JSONObject>): Pair<Int, JSONObject> {
    val request = call.subject + "\n" + canonical(call.json)
    operations[key]?.let { (sent, answer) -> if (sent != request) throw Refusal(409, "OPERATION_CONFLICT"); return answer }
    return work().also { operations[key] = request to it }
  }

  internal fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
    else -> JSONObject.wrap(value).let { if (it is String) JSONObject.quote(it) else it.toString() }
  }

  /** A P-256 public key from its JWK, refused unless the point lies on the curve. */
  internal fun ecKey(jwk: JSONObject): ECPublicKey {
    require(jwk.getString("kty") == "EC" && jwk.getString("crv") == "P-256" && jwk.length() == 4)
    val x = BigInteger(1, b64d(jwk.getString("x")).also { require(it.size == 32) })
    val y = BigInteger(1, b64d(jwk.getString("y")).also { require(it.size == 32) })
    val spec = AlgorithmParameters.getInstance("EC", "SunEC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
    val p = (spec.curve.field as ECFieldFp).p
    require(y.modPow(BigInteger.TWO, p) == x.pow(3).add(spec.curve.a.multiply(x)).add(spec.curve.b).mod(p))
    return KeyFactory.getInstance("EC", "SunEC").generatePublic(ECPublicKeySpec(ECPoint(x, y), spec)) as ECPublicKey
  }

  internal fun verify(key: ECPublicKey, data: ByteArray, signature: String): Boolean = try {
    Signature.getInstance("SHA256withECDSA", "SunEC").run { initVerify(key); update(data); verify(b64d(signature)) }
  } catch (_: Exception) {
    false
  }

  /** What a device has sent: its reader observations and diagnostic events (read by the tests that check they arrive). */
  fun received(deviceId: String): Pair<List<JSONObject>, List<JSONObject>> = synchronized(lock) {
    ApiDevices.devices.getValue(deviceId).let { it.observations.toList() to it.diagnostics.values.toList() }
  }

  internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
  private fun b64d(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
  internal fun token(size: Int): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(size).also(random::nextBytes))
  internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
}
