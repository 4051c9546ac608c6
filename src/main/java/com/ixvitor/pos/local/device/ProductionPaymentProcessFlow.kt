/*
 * Tracks at most one payment attempt at a time through the retrieving, processing and finished
 * phases, and coordinates stop requests with asynchronous cancels of an SDK handle. `begin` opens
 * an attempt under a new generation. `beginProcessing`, `attach`, `finishRetrieval` and
 * `finishProcessing` advance it, `cancel` records a stop and may return a Cancel for the caller to
 * run, and `canceled` reports that cancel's outcome. Each entry point first checks that the
 * attempt is still active and unfinished, so late calls for an earlier attempt have no effect.
 * Finishing clears the active slot, calls settle once with the result code and answers all waiters
 * with null.
 */
package com.ixvitor.pos.local.device

class ProductionPaymentProcessFlow<H> {
    class Attempt<H>(
        val generation: Long,
        internal val settle: (String?) -> Unit,
    ) {
        /**
         * Set only by `attach` during PROCESSING; no cancel can start until it exists.
         */
        internal var handle: H? = null
        /**
         * Never cleared once set, so it turns any later completion into INTERRUPTED.
         */
        internal var stopRequested = false
        internal var cancelInFlight = false
        internal var cancelGeneration = 0L
        internal var phase = Phase.RETRIEVING
        /**
         * Callers of `cancel`, answered with null when the attempt finishes, or with the failure
         * code when a cancel fails.
         */
        internal val waiters = mutableListOf<(String?) -> Unit>()
    }

    class Cancel<H>(
        internal val attempt: Attempt<H>,
        internal val generation: Long,
        val handle: H,
    )

    enum class Phase {
        RETRIEVING,
        PROCESSING,
        FINISHED,
    }

    companion object {
        const val INTERRUPTED = "SDK_OPERATION_INTERRUPTED"
    }

    private var generation = 0L
    private var active: Attempt<H>? = null

    fun current(): Attempt<H>? = active

    fun busy(): Boolean = active != null

    fun begin(settle: (String?) -> Unit): Attempt<H> {
        // Throws IllegalStateException while an attempt is still active; the first attempt gets
        // generation 1.
        check(active == null)
        generation += 1
        return Attempt<H>(generation, settle).also { active = it }
    }

    private fun owns(attempt: Attempt<H>): Boolean =
        active === attempt && attempt.phase != Phase.FINISHED

    /**
     * Exceptions from callbacks are swallowed, so one failing callback cannot stop the state
     * update or the remaining callbacks.
     */
    private fun notify(callback: (String?) -> Unit, code: String?) {
        try {
            callback(code)
        } catch (e: Exception) {
        }
    }

    private fun drain(attempt: Attempt<H>, code: String?) {
        // Copying before clearing lets a callback call `cancel` again without changing the list
        // being iterated.
        val callbacks = attempt.waiters.toList()
        attempt.waiters.clear()
        callbacks.forEach { notify(it, code) }
    }

    fun beginProcessing(attempt: Attempt<H>): Boolean {
        if (!owns(attempt) || attempt.phase != Phase.RETRIEVING) return false
        // A stop arrived during retrieval, when there is no handle to cancel, so the attempt ends
        // interrupted here instead.
        if (attempt.stopRequested) {
            finish(attempt, INTERRUPTED)
            return false
        }
        attempt.phase = Phase.PROCESSING
        return true
    }

    fun attach(attempt: Attempt<H>, handle: H): Cancel<H>? {
        if (!owns(attempt) || attempt.phase != Phase.PROCESSING) return null
        attempt.handle = handle
        // A stop requested before the handle existed starts its deferred cancel now, and the
        // caller must run the returned Cancel.
        return if (attempt.stopRequested) startCancellation(attempt) else null
    }

    fun finishRetrieval(attempt: Attempt<H>, code: String): Boolean {
        if (!owns(attempt) || attempt.phase != Phase.RETRIEVING) return false
        return finish(attempt, if (attempt.stopRequested) INTERRUPTED else code)
    }

    fun finishProcessing(attempt: Attempt<H>, code: String?): Boolean {
        if (!owns(attempt) || attempt.phase != Phase.PROCESSING) return false
        return finish(attempt, code)
    }

    private fun finish(attempt: Attempt<H>, code: String?): Boolean {
        if (!owns(attempt)) return false
        // Active is cleared before the callbacks run, so settle may call `begin` for a new
        // attempt.
        active = null
        attempt.phase = Phase.FINISHED
        attempt.cancelInFlight = false
        notify(attempt.settle, code)
        drain(attempt, null)
        return true
    }

    // Only one cancel request runs at a time; its generation ties the result back to it.
    private fun startCancellation(attempt: Attempt<H>): Cancel<H>? {
        // Returns null when there is no handle yet or a cancel is already running; the stop stays
        // recorded either way.
        val handle = attempt.handle ?: return null
        if (attempt.cancelInFlight) return null
        attempt.cancelInFlight = true
        // For example, the first cancel gets generation 1; if it fails and another is requested,
        // that one gets 2.
        return Cancel(attempt, ++attempt.cancelGeneration, handle)
    }

    fun cancel(attempt: Attempt<H>, waiter: (String?) -> Unit): Cancel<H>? {
        if (!owns(attempt)) {
            notify(waiter, null)
            return null
        }
        // The waiter is kept even when no Cancel is returned.
        attempt.waiters += waiter
        attempt.stopRequested = true
        return startCancellation(attempt)
    }

    fun canceled(cancel: Cancel<H>, code: String?) {
        val attempt = cancel.attempt
        // Results for a finished attempt, when no cancel is running, or from an older cancel
        // generation are ignored.
        if (!owns(attempt) || !attempt.cancelInFlight || attempt.cancelGeneration != cancel.generation) return
        attempt.cancelInFlight = false
        // A null code means the cancel succeeded and the attempt ends INTERRUPTED. Otherwise the
        // waiters receive the failure code, while the attempt stays in its phase with the stop
        // still set, so a later `cancel` can try again.
        if (code == null) finish(attempt, INTERRUPTED) else drain(attempt, code)
    }
}
