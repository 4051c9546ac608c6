/*
 * Decides whether a payment may proceed on the production reader by turning a State snapshot into
 * a Lease, or null if any check fails. A later call to current rebuilds the lease from fresh
 * state, so a lease stays valid only while scope, attempt id and reader identity are unchanged and
 * every check still passes.
 */
package com.ixvitor.pos.local.device

object ProductionReaderPaymentGuard {
    data class State(
        val scopeKey: String?,
        val attemptId: Long?,
        val connectedOwner: Boolean,
        val initialized: Boolean,
        val sdkState: String?,
        val readerIdentity: String?,
        val boundIdentity: String?,
        val simulated: Boolean?,
        val secure: Boolean,
        val authorized: Boolean,
        val authorityError: String?,
    )

    data class Lease(
        val scopeKey: String,
        val attemptId: Long,
        val readerIdentity: String,
    )

    fun acquire(expectedScope: String, state: State): Lease? {
        val identity = state.readerIdentity
        /**
         * simulated must be exactly false, so a null (unknown) value is refused.
         */
        if (expectedScope.isEmpty() ||
            expectedScope != state.scopeKey ||
            !state.connectedOwner ||
            state.attemptId == null ||
            !state.initialized ||
            state.sdkState != "CONNECTED" ||
            identity.isNullOrEmpty() ||
            identity != state.boundIdentity ||
            state.simulated != false ||
            !state.secure
        ) return null
        if (!state.authorized || ProductionHttpPolicy.authorizationCode(state.authorityError) != null) return null
        return Lease(expectedScope, state.attemptId, identity)
    }

    fun current(lease: Lease, state: State): Boolean = acquire(lease.scopeKey, state) == lease
}
