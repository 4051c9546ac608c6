/*
 * Maps an HTTP status, a server error code and a request path to the code the app reports.
 * Identity and device paths can pass through specific server codes. Everything else falls back to
 * a generic authorization, not-found or unknown outcome. absentResource separately names 404s for
 * specific payment or refund paths.
 */
package com.ixvitor.pos.local.device

import kotlin.text.Regex

internal object ProductionHttpPolicy {
    private val authorizationCodes = setOf(
        "AUTHORIZATION_REQUIRED",
        "IDENTITY_DISABLED", "MEMBERSHIP_DISABLED", "MEMBERSHIP_REVOKED",
        "MEMBERSHIP_REQUIRED", "STORE_ACCESS_DENIED", "PERMISSION_DENIED",
        "DEVICE_REVOKED", "DEVICE_AUTHORIZATION_REQUIRED",
        "DEVICE_AUTHORIZATION_REVOKED", "DEVICE_ACCESS_DENIED",
        "OPERATOR_SESSION_REQUIRED", "OPERATOR_SESSION_REVOKED",
        "OPERATOR_SESSION_EXPIRED", "OPERATOR_SESSION_INACTIVE",
        "INTERACTIVE_LOGIN_REQUIRED"
    )

    /**
     * Returns the code itself only if it is in the set, otherwise null, which also covers a null
     * input.
     */
    fun authorizationCode(code: String?): String? = code?.takeIf(authorizationCodes::contains)

    fun absentResource(status: Int, serverCode: String?, path: String): String? = when {
        status != 404 -> null
        // matches needs the whole path to fit: the prefix followed by exactly 36 lowercase hex or
        // hyphen characters. Uppercase letters or an extra segment give null.
        serverCode == "PAYMENT_NOT_FOUND" &&
            path.matches(Regex("/device/v1/payments/[a-f0-9-]{36}")) -> "payment"
        serverCode == "REFUND_NOT_FOUND" &&
            path.matches(Regex("/device/v1/refunds/[a-f0-9-]{36}")) -> "refund"
        else -> null
    }

    fun code(status: Int, serverCode: String?, path: String): String {
        // This is checked before anything else so that ProductionEnrollmentFlow's retry sees this
        // code rather than AUTHORIZATION_REQUIRED.
        if (status == 403 && path == "/merchant/v1/pos/devices" &&
            serverCode == "UNCONSUMED_CHALLENGE_EXPIRED"
        ) return "UNCONSUMED_CHALLENGE_EXPIRED"
        if (path.startsWith("/identity/v1/") || path.startsWith("/device/v1/")) {
            if (status in setOf(401, 403)) authorizationCode(serverCode)?.let { return it }
            // Example: status 409 with VERSION_CONFLICT on a /device/v1/ path returns
            // VERSION_CONFLICT. The same response on any other path gives HTTP_OUTCOME_UNKNOWN.
            if (status in setOf(403, 409) && serverCode in setOf(
                    "OPERATOR_ACTIVATION_SUPERSEDED", "REGISTER_HANDOVER_REQUIRED",
                    "REGISTER_RECONCILIATION_REQUIRED", "REGISTER_PAYMENT_PENDING",
                    "REGISTER_PAYMENT_CHANGED", "VERSION_CONFLICT", "INVITATION_CLOSED",
                    "INVITATION_EXPIRED", "INVITATION_IDENTITY_MISMATCH",
                    "PAYMENT_CREATOR_MISMATCH"
                )
            ) return serverCode!!
        }
        return when {
            // Example: 403 with an unlisted server code, on any path, becomes
            // AUTHORIZATION_REQUIRED.
            status == 401 || status == 403 -> "AUTHORIZATION_REQUIRED"
            status == 404 -> "ORIGINAL_OPERATION_NOT_FOUND"
            else -> "HTTP_OUTCOME_UNKNOWN"
        }
    }
}
