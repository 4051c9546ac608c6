// Stand-in for the vendor's POS API (part): memberships, invitations and workspaces, device bindings, enrollment
// and revocation, operator sessions, device config, Stripe connection tokens, reader observations and diagnostics.
package example.vendor

import com.stripe.stripeterminal.standin.StripeBackend
import example.vendor.ApiServer.Call
import example.vendor.ApiServer.Refusal
import java.security.interfaces.ECPublicKey
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object ApiDevices {
  class Device(val deviceId: String, val bindingId: String, val key: ECPublicKey, val capabilityHash: ByteArray, val enrolledAt: Instant) {
    var status = "active"
    var version = 1L
    var activationSequence = 0L
    var currentSession: String? = null
    val nonces = HashMap<String, Long>()
    val observations = ArrayList<JSONObject>()
    val diagnostics = LinkedHashMap<String, JSONObject>()
    // The register: its version and the payment pending on it, with the operator session holding that payment.
    var registerVersion = 1L
    var pendingPayment: String? = null
    var pendingHolder: String? = null
  }

  class OperatorSession(val id: String, val subject: String, val deviceId: String, val expiresAt: Instant, val view: JSONObject) {
    var status = "active"
  }

  private class Challenge(val bindingId: String, val deviceId: String, val key: ECPublicKey, val subject: String, val text: String, val expiresAt: Instant) {
    var consumed = false
  }

  val devices = HashMap<String, Device>()
  val sessions = HashMap<String, OperatorSession>()
  private val challenges = HashMap<String, Challenge>()
  private val activations = HashMap<String, Pair<String, String>>()
  private val roles = HashMap<String, MutableSet<String>>()
  private val invitations: Map<String, JSONObject> by lazy { objects("invitations").associateBy { it.getString("invitationId") } }
  private val seed get() = ApiServer.seed

  fun objects(name: String): List<JSONObject> = seed.getJSONArray(name).let { array -> (0 until array.length()).map(array::getJSONObject) }
  private fun user(subject: String) = objects("users").firstOrNull { it.getString("sub") == subject }

  private fun rolesOf(subject: String): MutableSet<String> = roles.getOrPut(subject) { listOfNotNull(user(subject)?.optString("role")?.ifEmpty { null }).toMutableSet() }

  fun member(subject: String) = rolesOf(subject).isNotEmpty()

  fun scope(bindingId: String): JSONObject = JSONObject().put("bindingId", bindingId)
    .put("merchantId", seed.getJSONObject("merchant").getString("merchantId"))
    .put("organizationId", seed.getJSONObject("organization").getString("organizationId"))
    .put("legalEntityId", seed.getJSONObject("legalEntity").getString("legalEntityId"))
    .put("bookId", seed.getJSONObject("book").getString("bookId"))
    .put("storeId", seed.getJSONObject("store").getString("storeId"))
    .put("environment", "production")
    .put("stripeAccountId", seed.getString("stripeAccountId"))
    .put("terminalLocationId", seed.getString("terminalLocationId"))

  private fun view(device: Device) = JSONObject().put("deviceId", device.deviceId).put("status", device.status)
    .put("version", device.version).put("scope", scope(device.bindingId)).put("enrolledAt", device.enrolledAt.toString())

  fun bindings(): Pair<Int, JSONObject> = 200 to JSONObject().put("bindings", JSONArray(objects("bindings").map { binding ->
    JSONObject(binding.toString()).put("storeId", seed.getJSONObject("store").getString("storeId"))
      .put("storeName", seed.getJSONObject("store").getString("name")).put("environment", "production")
  }))

  /** A one-time challenge for a device key; enrollment must return it signed by that key within five minutes. */
  fun challenge(call: Call): Pair<Int, JSONObject> {
    val input = call.json
    val bindingId = input.getString("bindingId")
    if (objects("bindings").none { it.getString("bindingId") == bindingId }) throw Refusal(404, "BINDING_NOT_FOUND")
    val deviceId = input.getString("deviceId").also { require(ApiServer.UUID.matches(it)) }
    if (deviceId in devices) throw Refusal(409, "DEVICE_ALREADY_ENROLLED")
    val challengeId = java.util.UUID.randomUUID().toString()
    val challenge = Challenge(bindingId, deviceId, ApiServer.ecKey(input.getJSONObject("deviceKey")), call.subject, ApiServer.token(32), ApiServer.now().plusSeconds(300))
    challenges[challengeId] = challenge
    return 201 to JSONObject().put("challengeId", challengeId).put("challenge", challenge.text).put("expiresAt", challenge.expiresAt.toString())
  }

  fun enroll(call: Call): Pair<Int, JSONObject> = ApiServer.once("enroll:" + call.json.getString("operationId"), call) {
    val input = call.json
    val challenge = challenges[input.getString("challengeId")] ?: throw Refusal(403, "CHALLENGE_UNKNOWN")
    if (challenge.consumed) throw Refusal(403, "CHALLENGE_CONSUMED")
    if (challenge.expiresAt.isBefore(Instant.now())) throw Refusal(403, "UNCONSUMED_CHALLENGE_EXPIRED")
    val key = ApiServer.ecKey(input.getJSONObject("deviceKey"))
    if (challenge.bindingId != input.getString("bindingId") || challenge.deviceId != input.getString("deviceId") ||
      challenge.key != key || challenge.subject != call.subject) throw Refusal(403, "CHALLENGE_MISMATCH")
    if (!ApiServer.verify(key, challenge.text.toByteArray(Charsets.UTF_8), input.getString("signature"))) throw Refusal(403, "CHALLENGE_SIGNATURE_INVALID")
    val capability = input.getString("capability").also { require(it.matches(Regex("[A-Za-z0-9_-]{43}"))) }
    if (challenge.deviceId in devices) throw Refusal(409, "DEVICE_ALREADY_ENROLLED")
    challenge.consumed = true
    val device = Device(challenge.deviceId, challenge.bindingId, key, ApiServer.sha256(capability.toByteArray()), ApiServer.now())
    devices[device.deviceId] = device
    201 to JSONObject().put("device", view(device))
  }

  private fun organization(id: String) {
    if (id != seed.getJSONObject("organization").getString("organizationId")) throw Refusal(403, "STORE_ACCESS_DENIED")
  }

  fun list(organizationId: String): Pair<Int, JSONObject> {
    organization(organizationId)
    return 200 to JSONObject().put("devices", JSONArray(devices.values.map(::view)))
  }

  /** Revokes a device at the version its caller read; its operator sessions end with it. */
  fun changeStatus(call: Call, organizationId: String, deviceId: String): Pair<Int, JSONObject> {
    organization(organizationId)
    return ApiServer.once("device-status:" + call.json.getString("operationId"), call) {
      val device = devices[deviceId] ?: throw Refusal(404, "DEVICE_NOT_FOUND")
      require(call.json.getString("status") == "revoked")
      if (call.json.getLong("expectedVersion") != device.version) throw Refusal(409, "VERSION_CONFLICT")
      device.status = "revoked"
      device.version++
      device.currentSession = null
      sessions.values.filter { it.deviceId == deviceId }.forEach { it.status = "revoked" }
      200 to JSONObject().put("device", view(device))
    }
  }

  fun workspaces(call: Call): Pair<Int, JSONObject> {
    val user = user(call.subject)
    val principal = JSONObject().put("subject", call.subject).put("displayName", user?.getString("name") ?: call.subject)
      .put("email", user?.optString("email") ?: JSONObject.NULL)
    return 200 to JSONObject().put("principal", principal).put("workspaces", JSONArray(if (member(call.subject)) objects("workspaces") else emptyList()))
  }

  /** Accepting an open, unexpired invitation addressed to the caller's email grants its role. */
  fun acceptInvitation(call: Call): Pair<Int, JSONObject> = ApiServer.once("invitation:" + call.json.getString("operationId"), call) {
    val invitation = invitations[call.json.getString("invitationId")] ?: throw Refusal(404, "INVITATION_NOT_FOUND")
    val acceptedBy = invitation.optString("acceptedBy")
    when {
      acceptedBy == call.subject -> Unit
      acceptedBy.isNotEmpty() || invitation.getString("status") != "open" -> throw Refusal(409, "INVITATION_CLOSED")
      Instant.parse(invitation.getString("expiresAt")).isBefore(Instant.now()) -> throw Refusal(409, "INVITATION_EXPIRED")
      user(call.subject)?.optString("email") != invitation.getString("email") -> throw Refusal(403, "INVITATION_IDENTITY_MISMATCH")
      else -> {
        invitation.put("acceptedBy", call.subject)
        rolesOf(call.subject).add(invitation.getString("role"))
      }
    }
    val membership = JSONObject().put("organizationId", seed.getJSONObject("organization").getString("organizationId"))
      .put("subject", call.subject).put("roles", JSONArray(rolesOf(call.subject).sorted()))
    200 to JSONObject().put("invitationId", invitation.getString("invitationId")).put("status", "accepted").put("membership", membership)
  }

  /**
   * Opens the caller's operator session on this device for twelve hours. Activations are ordered by their
   * sequence: an older or repeated sequence, or a retry of an activation that a newer one replaced, is superseded.
   */
  fun activateOperator(call: Call): Pair<Int, JSONObject> {
    val device = call.device
    val key = device.deviceId + ":" + call.json.getString("operationId")
    val request = call.subject + "\n" + ApiServer.canonical(call.json)
    activations[key]?.let { (sent, sessionId) ->
      if (sent != request) throw Refusal(409, "OPERATION_CONFLICT")
      val session = sessions.getValue(sessionId)
      if (device.currentSession != sessionId || session.status != "active") throw Refusal(409, "OPERATOR_ACTIVATION_SUPERSEDED")
      return 200 to session.view
    }
    val sequence = call.json.getLong("activationSequence")
    if (sequence <= device.activationSequence) throw Refusal(409, "OPERATOR_ACTIVATION_SUPERSEDED")
    device.activationSequence = sequence
    device.currentSession?.let { sessions.getValue(it).status = "superseded" }
    val started = ApiServer.now()
    val id = java.util.UUID.randomUUID().toString()
    val view = JSONObject().put("operatorSessionId", id).put("operationId", call.json.getString("operationId"))
      .put("activationSequence", sequence).put("subject", call.subject).put("deviceId", device.deviceId).put("status", "active")
      .put("scope", scope(device.bindingId)).put("sessionStartedAt", started.toString()).put("sessionExpiresAt", started.plusSeconds(12 * 3600).toString())
    sessions[id] = OperatorSession(id, call.subject, device.deviceId, started.plusSeconds(12 * 3600), view)
    device.currentSession = id
    activations[key] = request to id
    return 201 to view
  }

  fun endOperator(call: Call): Pair<Int, JSONObject> {
    val session = call.operator!!
    return ApiServer.once("operator-end:" + session.id + ":" + call.json.getString("operationId"), call) {
      if (session.status == "revoked") throw Refusal(401, "OPERATOR_SESSION_REVOKED")
      session.status = "revoked"
      call.device.currentSession = null
      200 to JSONObject().put("operatorSessionId", session.id).put("status", "revoked")
    }
  }

  fun config(device: Device): JSONObject = JSONObject().put("environment", "production").put("deviceId", device.deviceId)
    .put("scope", scope(device.bindingId)).put("capabilities", JSONObject().put("readerConnectionEnabled", true))

  fun connectionToken(): Pair<Int, JSONObject> = 201 to JSONObject().put("secret", StripeBackend.issueConnectionToken())

  private val observationFields = listOf("checkedAt", "connectionStatus", "connected", "simulated", "developerOptions", "debuggable", "lastErrorCode", "support", "supportErrorCode")

  fun observe(call: Call): Pair<Int, JSONObject> {
    val observation = call.json
    require(ApiServer.UUID.matches(observation.getString("observationId")) && observationFields.all(observation::has))
    val observations = call.device.observations
    if (observations.none { it.getString("observationId") == observation.getString("observationId") }) observations += observation
    if (observations.size > 100) observations.removeAt(0)
    return 200 to JSONObject().put("observationId", observation.getString("observationId"))
  }

  private val stages = setOf("started", "succeeded", "failed", "canceled")

  /** Takes a batch of at most 16 diagnostic events and answers the ids it holds. */
  fun diagnostics(call: Call): Pair<Int, JSONObject> {
    val events = call.json.getJSONArray("events")
    require(events.length() in 1..16)
    val batch = (0 until events.length()).map(events::getJSONObject)
    require(batch.all { ApiServer.UUID.matches(it.getString("id")) && it.getString("stage").isNotEmpty() && it.getString("result") in stages })
    batch.forEach { call.device.diagnostics.putIfAbsent(it.getString("id"), it) }
    return 200 to JSONObject().put("ids", JSONArray(batch.map { it.getString("id") }))
  }
}
