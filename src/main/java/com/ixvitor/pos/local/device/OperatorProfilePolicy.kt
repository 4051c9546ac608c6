/*
 * Derives and checks the identifiers that tie a local operator profile to an issuer and subject,
 * and decides how a profile migration proceeds. profileId produces the 64-hex slot form that
 * safeSlot and context accept. Bad input fails through require, while context mismatches and
 * migration conflicts throw PosUnlockFailure.
 */
package com.ixvitor.pos.local.device

import java.security.MessageDigest

object OperatorProfilePolicy {
    fun profileId(issuer: String, subject: String): String {
        require(issuer.startsWith("https://") && issuer.length <= 2048)
        require(subject.length in 1..512)
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("${issuer.length}:$issuer$subject".toByteArray())
        return hash.joinToString("") { "%02x".format(it) }
    }

    fun safeSlot(value: String): String {
        // Accepts a profileId-style hash or "draft_" followed by 36 hex or dash characters.
        require(Regex("[a-f0-9]{64}|draft_[a-f0-9-]{36}").matches(value))
        return value
    }

    fun context(slot: String, activation: String): String {
        safeSlot(slot)
        require(Regex("[a-f0-9-]{36}").matches(activation))
        return "$slot:$activation"
    }

    fun requireContext(expected: String, actual: String) {
        if (expected != actual) throw PosUnlockFailure("POS_OPERATOR_CHANGED")
    }

    fun nextActivationSequence(previous: Long): Long {
        // The upper bound itself is rejected, so the incremented result never exceeds it.
        require(previous in 0 until 9_007_199_254_740_991L)
        return previous + 1
    }

    enum class MigrationAction { TOMBSTONE, COMPLETE }

    fun migrationAction(
        kind: String?,
        revision: String?,
        sourceRevision: String,
        tombstoneRevision: String,
    ): MigrationAction = when {
        // Any other pairing, including a null kind or revision, falls through to the conflict
        // error.
        kind == "reauth-required" && revision == tombstoneRevision -> MigrationAction.COMPLETE
        kind in setOf("active", "refreshing") && revision == sourceRevision ->
            MigrationAction.TOMBSTONE
        else -> throw PosUnlockFailure("POS_PROFILE_MIGRATION_CONFLICT")
    }

    fun mayMigrate(
        kind: String,
        subject: String?,
        runtimeIssuer: String?,
        started: Long?,
        ends: Long?,
    ): Boolean {
        // A window exactly SESSION_SECONDS long passes, but ends equal to started fails.
        return kind in setOf("active", "refreshing") && !subject.isNullOrBlank() &&
            !runtimeIssuer.isNullOrBlank() && started != null && ends != null &&
            ends > started && ends - started <= PosPinPolicy.SESSION_SECONDS
    }
}
