/*
 * Stateless checks for scanner deliveries: whether a pending result expires, is delivered or held,
 * and whether request ids, version strings, scanned values and type labels are acceptable.
 */
package com.ixvitor.pos.local.device

/** Pure Sunmi scanner policy without Android references. */
object SunmiScannerPolicy {
    fun deliveryDecision(resumed: Boolean, authorized: Boolean, nowMillis: Long, deadlineMillis: Long): String =
        when {
            // Expiry is checked first, so a deadline of 0, or now equal to the deadline (1000 and
            // 1000), expires even a resumed, authorized delivery.
            deadlineMillis <= 0L || nowMillis >= deadlineMillis -> "EXPIRE"
            resumed && authorized -> "DELIVER"
            else -> "HOLD"
        }

    fun validRequestId(value: String): Boolean = value matches Regex("[A-Za-z0-9_-]{16,100}")

    fun supportedVersion(version: String?): Boolean {
        val parts = version?.split('.')?.take(3)?.map { it.toIntOrNull() ?: return false }
        if (parts == null || parts.size != 3) return false
        // Parts compare in order against 4.4.4 and the first difference decides: 4.5.0 passes,
        // 4.3.9 fails, and 4.4 already failed above for having two parts.
        for ((actual, minimum) in parts.zip(listOf(4, 4, 4))) {
            if (actual != minimum) return actual > minimum
        }
        return true
    }

    fun validValue(value: String): Boolean {
        // The 512 limit counts UTF-8 bytes, not characters.
        if (value.isEmpty() || value.toByteArray(Charsets.UTF_8).size > 512) return false
        for (character in value) {
            if (Character.isISOControl(character) ||
                character == '\u2028' || character == '\u2029' ||
                character in '\u202A'..'\u202E' || character in '\u2066'..'\u2069'
            ) return false
        }
        return true
    }

    fun safeType(value: Any?): String? = when (value) {
        is String -> if (value.matches(Regex("[A-Za-z0-9 _-]{1,40}"))) value else null
        is Int -> value.takeIf { it in 0..10000 }?.toString()
        null -> "unknown"
        else -> null
    }
}
