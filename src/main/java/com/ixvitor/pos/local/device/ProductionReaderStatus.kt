/*
 * Builds the reader status values shown to callers and maps failures to fixed codes. Codes coming
 * from outside pass through safeCode, so only short uppercase identifiers survive and anything
 * else becomes null. snapshot assembles the status map, and observation copies its required keys
 * under a validated id. The notify helpers run a report callback and swallow its exceptions.
 */
package com.ixvitor.pos.local.device

internal object ProductionReaderStatus {
    /**
     * Accepts 1 to 64 characters: an uppercase letter, then uppercase letters, digits or
     * underscores. For example, "card_read" yields null.
     */
    fun safeCode(code: String?): String? =
        code?.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,63}")) }

    /**
     * A scope mismatch always wins over any HTTP code; otherwise the policy's authorization code
     * is used, else the generic fallback.
     */
    fun failureCode(scopeMatches: Boolean, httpCode: String? = null): String = when {
        !scopeMatches -> "AUTHORIZATION_REQUIRED"
        else -> ProductionHttpPolicy.authorizationCode(httpCode) ?: "READER_STATUS_UNAVAILABLE"
    }

    fun connectionFailureCode(scopeMatches: Boolean, httpCode: String? = null): String = when {
        !scopeMatches -> "AUTHORIZATION_REQUIRED"
        else -> ProductionHttpPolicy.authorizationCode(httpCode) ?: "READER_CONNECTION_UNAVAILABLE"
    }

    fun supportResult(supported: Boolean, errorCode: String?): Pair<String, String?> =
        if (supported) "SUPPORTED" to null else "UNSUPPORTED" to safeCode(errorCode)

    fun notifySafely(report: () -> Unit): Boolean = try {
        report()
        true
    } catch (_: Exception) {
        false
    }

    /**
     * settle runs first and its exceptions propagate; only the report is guarded.
     */
    fun settleThenObserve(settle: () -> Unit, report: () -> Unit) {
        settle()
        notifySafely(report)
    }

    fun notifyIfCurrent(expectedScope: String, currentScope: () -> String?, report: () -> Unit): Boolean =
        notifySafely { if (currentScope() == expectedScope) report() }

    fun observation(snapshot: Map<String, Any?>, observationId: String): Map<String, Any?> {
        require(observationId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")))
        val fields = listOf("checkedAt", "connectionStatus", "connected", "simulated", "developerOptions", "debuggable", "lastErrorCode", "support", "supportErrorCode")
        // Throws if any listed key is absent; a key that is present with a null value is accepted.
        require(snapshot.keys.containsAll(fields))
        return mapOf("observationId" to observationId) + fields.associateWith { snapshot[it] }
    }

    fun snapshot(
        initialized: Boolean,
        status: String?,
        readerPresent: Boolean,
        simulated: Boolean?,
        checkedAt: String,
        developerOptions: Boolean,
        debuggable: Boolean,
        lastErrorCode: String?,
        support: String = "NOT_CHECKED",
        supportErrorCode: String? = null,
        readerUsable: Boolean = true,
    ) = mapOf(
        "connectionStatus" to when {
            !initialized -> "NOT_INITIALIZED"
            status in setOf("NOT_CONNECTED", "CONNECTING", "RECONNECTING", "CONNECTED") -> status
            else -> "UNAVAILABLE"
        },
        "connected" to (initialized && status == "CONNECTED" && readerPresent && readerUsable),
        "simulated" to simulated.takeIf { initialized && readerPresent },
        "checkedAt" to checkedAt,
        "developerOptions" to developerOptions,
        "debuggable" to debuggable,
        "lastErrorCode" to safeCode(lastErrorCode),
        "support" to (support.takeIf {
            it in setOf("NOT_CHECKED", "SUPPORTED", "UNSUPPORTED")
        } ?: "NOT_CHECKED"),
        "supportErrorCode" to supportErrorCode.takeIf { support == "UNSUPPORTED" }?.let(::safeCode),
    )
}
