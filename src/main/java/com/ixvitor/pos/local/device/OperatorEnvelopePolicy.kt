package com.ixvitor.pos.local.device

import java.time.Instant
import org.json.JSONObject

/**
 * Checks that an operator session, as activateOperator received it, still belongs to the signed-in
 * subject, this device and its scope, and lies within the auth session's horizon.
 */
object OperatorEnvelopePolicy {
  /** The device scope fields that operator sessions, envelopes and payments must share. */
  val scopeKeys = NativePosUnlock.scopeKeys

  fun requireCurrent(authEnvelope: JSONObject, device: JSONObject, operatorSession: JSONObject, nowSeconds: Long) {
    val matches = try {
      val scope = operatorSession.getJSONObject("scope")
      val deviceScope = device.getJSONObject("scope")
      operatorSession.getString("subject") == authEnvelope.getString("subject") &&
        operatorSession.getString("deviceId") == device.getString("deviceId") &&
        operatorSession.getString("status") == "active" &&
        scopeKeys.all { scope.getString(it) == deviceScope.getString(it) }
    } catch (_: Exception) {
      false
    }
    if (!matches) throw PosUnlockFailure("POS_OPERATOR_SESSION_REQUIRED")
    val (startedAt, expiresAt) = try {
      Instant.parse(operatorSession.getString("sessionStartedAt")).epochSecond to
        Instant.parse(operatorSession.getString("sessionExpiresAt")).epochSecond
    } catch (_: Exception) {
      throw PosUnlockFailure("POS_OPERATOR_SESSION_REQUIRED")
    }
    requireActivationHorizon(startedAt, expiresAt, authEnvelope.optLong("sessionExpiresAt", 0), nowSeconds)
  }

  /**
   * The operator session must be a valid horizon now (PosPinPolicy.validHorizon) and end no later
   * than the auth session it was activated under.
   */
  fun requireActivationHorizon(startedAt: Long, expiresAt: Long, authSessionExpiresAt: Long, nowSeconds: Long) {
    if (!PosPinPolicy.validHorizon(startedAt, expiresAt, nowSeconds) || expiresAt > authSessionExpiresAt) {
      throw PosUnlockFailure("POS_OPERATOR_SESSION_REQUIRED")
    }
  }
}
