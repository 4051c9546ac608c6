/*
 * Reduces a failure to AUTHORIZATION_REQUIRED when ProductionReaderStatus returns that for the
 * scope match and HTTP code, and to HARDWARE_UNAVAILABLE otherwise. A null expected scope never
 * matches.
 */
package com.ixvitor.pos.local.device

internal object ProductionHardwareFailure {
    fun failureCode(
        expectedScope: String?,
        currentScope: String?,
        httpCode: String? = null
    ): String = if (
        ProductionReaderStatus.failureCode(
            expectedScope != null && expectedScope == currentScope,
            httpCode
        ) == "AUTHORIZATION_REQUIRED"
    ) {
        "AUTHORIZATION_REQUIRED"
    } else {
        "HARDWARE_UNAVAILABLE"
    }
}
