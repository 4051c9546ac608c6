/*
 * Builds log lines for the POS sign-in and unlock flow. Each free-form input is checked against a
 * fixed allowlist and replaced with "unknown", "none" or "OTHER" when it is not listed. Stage and
 * Outcome are enums, so their names always print as they are. remoteEvent and tsEvent read the
 * same event set, one as a structured record and one as a tagged line. timing turns token
 * timestamps into bounded second offsets.
 */
package com.ixvitor.pos.local.device

import kotlin.math.abs

object PosAuthDiagnostics {
    const val TAG = "IxvitorPosAuth"
    private val kinds = setOf("active", "refreshing", "reauth-required", "none", "unreadable")
    private val gates = setOf(
        "signin-required", "enrollment-required", "operator-required",
        "setup-required", "locked", "unlocked", "cooldown"
    )
    private val reasons = setOf(
        "AUTH_RESPONSE_INVALID", "AUTH_CANCELLED", "AUTH_UNAVAILABLE", "AUTH_IN_PROGRESS",
        "TOKEN_INVALID", "SESSION_EXPIRED", "SESSION_REVOKED", "SESSION_CHANGED",
        "REFRESH_CONSUMED", "REFRESH_OUTCOME_UNKNOWN", "STORAGE_UNAVAILABLE", "RUNTIME_CHANGED"
    )
    private val failures = setOf(
        "PosUnlockFailure", "AuthJwksUnavailable", "AuthResponseInvalid", "IllegalArgumentException",
        "IllegalStateException", "JSONException", "IOException", "SocketTimeoutException",
        "SSLHandshakeException", "SecurityException"
    )
    /**
     * tsEvent accepts every entry here, but remoteEvent maps only the refresh-related subset.
     */
    private val tsEvents = setOf(
        "TS_REFRESH_BEGIN", "TS_REFRESH_HTTP_TRANSPORT", "TS_REFRESH_HTTP_INVALID_GRANT",
        "TS_REFRESH_HTTP_NON_200", "TS_REFRESH_RESPONSE_INVALID", "TS_TOKEN_RESPONSE_INVALID",
        "TS_TOKEN_SCOPE_REJECTED", "TS_TOKEN_VERIFY_REJECTED",
        "TS_TOKEN_VERIFY_KEYS_UNAVAILABLE", "TS_TOKEN_VERIFY_LOCKED",
        "TS_TOKEN_IDENTITY_INVALID", "TS_TOKEN_ACCESS_EXPIRED",
        "TS_TOKEN_SUBJECT_CHANGED", "TS_TOKEN_RESPONSE_EXPIRY_BOUND",
        "TS_TOKEN_SESSION_HORIZON", "TS_ACTIVE_CAS_REJECTED", "TS_ACTIVE_CAS_FAILED",
        "TS_REFRESH_STAGE_CAS_REJECTED", "TS_REFRESH_STAGE_CAS_FAILED", "TS_REFRESH_ACTIVE_COMMITTED",
        "TS_CANDIDATE_PROOF_REJECTED", "TS_REAUTH_AUTH_RESPONSE_INVALID",
        "TS_REAUTH_AUTH_CANCELLED", "TS_REAUTH_AUTH_UNAVAILABLE",
        "TS_REAUTH_AUTH_IN_PROGRESS", "TS_REAUTH_TOKEN_INVALID",
        "TS_REAUTH_SESSION_EXPIRED", "TS_REAUTH_SESSION_REVOKED",
        "TS_REAUTH_SESSION_CHANGED", "TS_REAUTH_REFRESH_CONSUMED",
        "TS_REAUTH_REFRESH_OUTCOME_UNKNOWN", "TS_REAUTH_STORAGE_UNAVAILABLE",
        "TS_REAUTH_RUNTIME_CHANGED", "TS_REAUTH_OTHER"
    )

    enum class Stage {
        GATE, AUTH_READ, TOKEN_HTTP, TOKEN_CAS, TOKEN_VERIFY, TOKEN_KEYS,
        ACCESS_SIGNATURE, ACCESS_CLAIMS, ID_SIGNATURE, ID_CLAIMS,
        FRESH_AUTH, TOKEN_CANDIDATE
    }

    enum class Outcome { COMPLETED, COMMITTED, CONFLICT }

    /**
     * Null and unlisted values both become "unknown"; failureReason below uses "none" in the same
     * way.
     */
    fun stateKind(value: String?): String = value?.takeIf { it in kinds } ?: "unknown"

    fun failureReason(value: String?): String = value?.takeIf { it in reasons } ?: "none"

    data class RemoteEvent(
        val stage: String,
        val result: String,
        val code: String = "NONE",
    )

    /**
     * The allowlist check runs first. An unlisted value and a listed but unmapped one, such as
     * TS_TOKEN_SCOPE_REJECTED, both return null. Started and succeeded events keep code "NONE".
     */
    fun remoteEvent(value: String): RemoteEvent? {
        if (value !in tsEvents) return null
        return when (value) {
            "TS_REFRESH_BEGIN" -> RemoteEvent("TOKEN_REFRESH", "started")
            "TS_REFRESH_HTTP_TRANSPORT" -> RemoteEvent(
                "TOKEN_REFRESH", "failed", "NETWORK_UNAVAILABLE"
            )
            "TS_REFRESH_RESPONSE_INVALID" -> RemoteEvent(
                "TOKEN_REFRESH", "failed", "TOKEN_INVALID"
            )
            "TS_REFRESH_ACTIVE_COMMITTED" -> RemoteEvent("TOKEN_REFRESH", "succeeded")
            "TS_REFRESH_HTTP_INVALID_GRANT" -> RemoteEvent(
                "TOKEN_REFRESH", "failed", "AUTHORIZATION_REQUIRED"
            )
            "TS_REFRESH_HTTP_NON_200",
            "TS_REFRESH_STAGE_CAS_FAILED",
            "TS_REFRESH_STAGE_CAS_REJECTED" -> RemoteEvent(
                "TOKEN_REFRESH", "failed", "OPERATION_FAILED"
            )
            else -> null
        }
    }

    /**
     * The "source=JS" prefix sets these lines apart from the native stage lines built below.
     */
    fun tsEvent(value: String): String? =
        if (value in tsEvents) "source=JS event=$value" else null

    fun gate(
        kind: String?,
        reason: String?,
        gate: String?,
        hasPin: Boolean?,
        enrolled: Boolean?,
    ): String {
        // For example, gate("active", null, "bogus", true, null) gives "stage=GATE kind=active
        // reason=none gate=unknown hasPin=true enrolled=unknown".
        return "stage=GATE kind=${stateKind(kind)} reason=${failureReason(reason)} " +
            "gate=${gate?.takeIf { it in gates } ?: "unknown"} " +
            "hasPin=${hasPin ?: "unknown"} enrolled=${enrolled ?: "unknown"}"
    }

    fun failure(stage: Stage, type: String?): String {
        // Only listed simple class names pass, and a null type or any other type is logged as
        // OTHER.
        return "stage=${stage.name} result=failed type=${type?.takeIf { it in failures } ?: "OTHER"}"
    }

    fun outcome(stage: Stage, result: Outcome): String {
        return "stage=${stage.name} result=${result.name}"
    }

    fun http(status: Int): String {
        // Any status outside 100..599, including negatives, is logged as 0.
        return "stage=TOKEN_HTTP status=${status.takeIf { it in 100..599 } ?: 0}"
    }

    /**
     * Returns a timestamp's offset in seconds from now, or a placeholder. Non-numbers yield
     * "unavailable".
     */
    private fun bounded(value: Any?, now: Long): String {
        val number = value as? Number ?: return "unavailable"
        val seconds = number.toLong()
        // Rejects NaN and infinities, since the abs comparison is false for both. Also rejects
        // fractional or out-of-Long values that change when truncated, such as 1.5, and any
        // negative timestamp or clock.
        if (!(abs(number.toDouble()) <= Double.MAX_VALUE) ||
            seconds.toDouble() != number.toDouble() ||
            seconds < 0 ||
            now < 0
        ) {
            return "unavailable"
        }
        val delta = seconds - now
        // Anything more than a day away on either side is "outside-range". With now=1000,
        // seconds=87400 prints "86400", but 87401 does not. Seconds=0 would print "-1000".
        if (delta > 24 * 60 * 60 || seconds <= now && now - seconds > 24 * 60 * 60) {
            return "outside-range"
        }
        return delta.toString()
    }

    /**
     * A past issuedAt prints as a negative delta, and a future expiry as positive remaining
     * seconds.
     */
    fun timing(stage: Stage, issuedAt: Any?, expiry: Any?, now: Long): String {
        return "stage=${stage.name} iatDeltaSeconds=${bounded(issuedAt, now)} " +
            "expiryRemainingSeconds=${bounded(expiry, now)}"
    }
}
