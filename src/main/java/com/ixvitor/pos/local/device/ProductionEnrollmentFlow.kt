/*
 * Submits with the stored secret, or first prepares and persists a new one when none is stored. An
 * expired-challenge failure gets exactly one retry with a fresh secret.
 */
package com.ixvitor.pos.local.device

internal object ProductionEnrollmentFlow {
    @Throws(ProductionHttpFailure::class)
    fun <T> run(
        read: () -> String?,
        persist: (String) -> Unit,
        prepare: () -> String,
        submit: (String) -> T
    ): T {
        // An empty stored string counts as absent. The new secret is persisted before the first
        // submit, so it survives a submit failure.
        val secret = read()?.takeIf { it.isNotEmpty() } ?: run {
            val prepared = prepare()
            persist(prepared)
            prepared
        }
        return try {
            submit(secret)
        } catch (error: ProductionHttpFailure) {
            // An expired challenge is retried once with a freshly prepared one.
            if (error.code != "UNCONSUMED_CHALLENGE_EXPIRED") throw error
            val prepared = prepare()
            persist(prepared)
            submit(prepared)
        }
    }
}
