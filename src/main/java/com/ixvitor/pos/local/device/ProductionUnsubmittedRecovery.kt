package com.ixvitor.pos.local.device

object ProductionUnsubmittedRecovery {
    /** Shared authority, no refund, both owners of 11 parts with a different first part and matching archive actor. */
    fun eligible(
        savedOwner: List<String>,
        currentOwner: List<String>,
        authorityMode: String?,
        hasRefund: Boolean,
    ): Boolean =
        authorityMode == "shared" && !hasRefund &&
            savedOwner.size == 11 && currentOwner.size == 11 &&
            savedOwner[0] != currentOwner[0] &&
            ProductionOperationEnvelope.archiveActorMatches(savedOwner, currentOwner)

    /** Only ORIGINAL_OPERATION_NOT_FOUND for this same resource proves absence. */
    @Throws(ProductionHttpFailure::class)
    fun confirmAbsence(
        resource: String,
        queryOriginal: () -> Unit,
        retire: () -> Unit,
    ): Boolean = try {
        queryOriginal()
        // A successful query means the original still exists, so nothing is retired.
        false
    } catch (error: ProductionHttpFailure) {
        // Any other error code, or a not-found naming a different resource, is rethrown, so retire
        // never runs on unrelated failures.
        if (error.code != "ORIGINAL_OPERATION_NOT_FOUND" || error.absentResource != resource) throw error
        retire()
        true
    }
}
