/*
 * Helpers for register recovery: a handover save that checks an actor read beforehand against the
 * latest state inside an update, and a pointer release gated on the pointed-to payment.
 */
package com.ixvitor.pos.local.device

internal object ProductionRegisterRecovery {
    fun <Actor, State> saveHandover(
        readActor: () -> Actor,
        update: ((State) -> Unit) -> Unit,
        validate: (approved: Actor, latest: State) -> Unit,
        save: (State) -> Unit
    ) {
        // Read once, before update runs, so validate compares this actor with whatever state
        // update supplies.
        val approved = readActor()
        update { latest ->
            validate(approved, latest)
            save(latest)
        }
    }

    fun releaseCompletedPointer(
        current: String?,
        pending: String,
        read: (String) -> Payment,
        commit: (String) -> Unit
    ): Boolean {
        // A missing pointer, or one equal to pending, releases nothing and returns false.
        if (current == null || current == pending) return false
        val payment = read(current)
        ProductionOperationEnvelope.requireRetirable(
            currentId = current,
            expectedId = current,
            paymentStatus = payment.status,
            verifiedRejection = payment.verifiedRejection,
            null
        )
        commit(current)
        return true
    }

    data class Payment(val status: String, val verifiedRejection: Boolean)
}
