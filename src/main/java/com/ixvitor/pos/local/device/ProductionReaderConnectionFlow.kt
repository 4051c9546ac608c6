/*
 * Keeps one current connect attempt and moves it through its phases. begin creates it in
 * PREPARING, startDiscovery and select carry it into CONNECTING, and finish settles it as
 * CONNECTED or FINISHED. Every transition first checks that the attempt is still current, so
 * callbacks from a replaced attempt change nothing. Stopping is a second step: stopConnection or
 * cleanupOrphan enter STOPPING and bump stopGeneration. stopToken then captures that generation,
 * beginDisconnect admits one disconnect for it, and completeStop maps the observed StopResult onto
 * the next phase.
 */
package com.ixvitor.pos.local.device

// Small state machine that keeps asynchronous SDK callbacks tied to a single
// connect attempt. Stop calls advance this generation before disconnect starts.
internal class ProductionReaderConnectionFlow<H : Any> {
    enum class Phase {
        PREPARING,
        DISCOVERING,
        CONNECTING,
        CONNECTED,
        STOPPING,
        RETRY_REQUIRED,
        FINISHED
    }

    enum class StopResult {
        DISCONNECTED,
        CONNECTED,
        RETRY_REQUIRED
    }

    /**
     * Only this module can change phase; the other fields hold the pending discovery handle and
     * the bookkeeping for the current stop.
     */
    class Attempt<H : Any> internal constructor(val id: Long) {
        var phase = Phase.PREPARING
            internal set
        internal var discovery: H? = null
        internal var discoverySelected = false
        internal var discoveryCompleted = false
        /**
         * Each entry into STOPPING increments this value, so a Stop captured at generation 2 no
         * longer matches once the attempt re-enters STOPPING at 3.
         */
        internal var stopGeneration = 0L
        internal var disconnectStarted = false
    }

    class Stop<H : Any> internal constructor(
        internal val attempt: Attempt<H>,
        internal val generation: Long
    )

    /**
     * Supplies ids 1, 2, 3 and so on; ownership is decided by object identity, not by this id.
     */
    private var sequence = 0L
    private var current: Attempt<H>? = null

    fun begin(): Attempt<H> {
        // Throws IllegalStateException while the current attempt is still working or stopping. It
        // passes when there is no attempt or it is CONNECTED or FINISHED, and in the CONNECTED
        // case the old attempt is replaced without being stopped.
        check(
            current?.phase !in listOf(
                Phase.PREPARING,
                Phase.DISCOVERING,
                Phase.CONNECTING,
                Phase.STOPPING,
                Phase.RETRY_REQUIRED
            )
        )
        sequence += 1
        return Attempt<H>(sequence).also { current = it }
    }

    /**
     * Uses reference identity, so once begin replaces current, every older attempt fails this
     * check.
     */
    fun owns(attempt: Attempt<H>) = current === attempt

    fun inPhase(attempt: Attempt<H>, phase: Phase) =
        owns(attempt) && attempt.phase == phase

    /**
     * Compares the SDK status string; a null status gives false.
     */
    fun sdkOperationBusy(status: String?) =
        status in listOf("DISCOVERING", "CONNECTING", "RECONNECTING")

    fun reuseConnected(
        attempt: Attempt<H>,
        sameReader: Boolean,
        sameScope: Boolean
    ) = inPhase(attempt, Phase.CONNECTED) && sameReader && sameScope

    fun startDiscovery(attempt: Attempt<H>): Boolean {
        if (!inPhase(attempt, Phase.PREPARING)) return false
        attempt.phase = Phase.DISCOVERING
        return true
    }

    fun attachDiscovery(attempt: Attempt<H>, handle: H) {
        // A handle arriving after select or completion is dropped, since the phase or flag no
        // longer allows it.
        if (inPhase(attempt, Phase.DISCOVERING) && !attempt.discoveryCompleted) {
            attempt.discovery = handle
        }
    }

    // A discovery that was neither selected nor completed still needs a cancel
    // once its attempt is no longer current or has finished.
    fun retiredDiscoveryNeedsCancel(attempt: Attempt<H>) =
        !attempt.discoverySelected &&
            !attempt.discoveryCompleted &&
            (!owns(attempt) || attempt.phase == Phase.FINISHED)

    fun discoveryCompleted(attempt: Attempt<H>) {
        if (!owns(attempt)) return
        attempt.discoveryCompleted = true
        attempt.discovery = null
    }

    fun select(attempt: Attempt<H>, connect: () -> Unit): Boolean {
        if (!inPhase(attempt, Phase.DISCOVERING)) return false
        attempt.phase = Phase.CONNECTING
        attempt.discoverySelected = true
        attempt.discovery = null
        // State is updated before connect runs, so callbacks fired from inside connect already see
        // CONNECTING.
        connect()
        return true
    }

    fun finish(attempt: Attempt<H>, connected: Boolean = false): Boolean {
        // An already settled attempt is left unchanged and false is returned, so the caller can
        // tell the call had no effect.
        if (!owns(attempt) || attempt.phase in listOf(Phase.FINISHED, Phase.CONNECTED)) {
            return false
        }
        attempt.discovery = null
        attempt.phase = if (connected) Phase.CONNECTED else Phase.FINISHED
        return true
    }

    fun leaveDiscovery(
        attempt: Attempt<H>,
        completed: (H) -> Boolean = { false },
        cancel: (H) -> Unit
    ): Boolean {
        if (!owns(attempt) ||
            attempt.phase !in listOf(Phase.PREPARING, Phase.DISCOVERING)
        ) return false
        val activeDiscovery = attempt.discovery
        attempt.discovery = null
        attempt.phase = Phase.FINISHED
        // The cancel happens after the state is cleared; with the default completed predicate, any
        // attached handle is cancelled.
        if (activeDiscovery != null && !completed(activeDiscovery)) {
            cancel(activeDiscovery)
        }
        return true
    }

    // A stopping attempt disconnects whenever a connected reader is present.
    fun stoppedConnectionNeedsDisconnect(
        attempt: Attempt<H>,
        connectedReaderPresent: Boolean
    ) = inPhase(attempt, Phase.STOPPING) && connectedReaderPresent

    fun stopToken(attempt: Attempt<H>): Stop<H>? =
        if (inPhase(attempt, Phase.STOPPING)) {
            Stop(attempt, attempt.stopGeneration)
        } else {
            null
        }

    fun ownsStop(stop: Stop<H>) =
        inPhase(stop.attempt, Phase.STOPPING) &&
            stop.attempt.stopGeneration == stop.generation

    fun beginDisconnect(stop: Stop<H>): Boolean {
        // Permits one disconnect per stop generation; completeStop clears the flag.
        if (!ownsStop(stop) || stop.attempt.disconnectStarted) return false
        stop.attempt.disconnectStarted = true
        return true
    }

    fun completeStop(
        stop: Stop<H>,
        result: StopResult,
        onDisconnected: () -> Unit = {}
    ): Boolean {
        // A token from an older generation, or from an attempt no longer current, is ignored.
        if (!ownsStop(stop)) return false
        stop.attempt.discovery = null
        stop.attempt.disconnectStarted = false
        stop.attempt.phase = when (result) {
            StopResult.DISCONNECTED -> Phase.FINISHED
            StopResult.CONNECTED -> Phase.CONNECTED
            StopResult.RETRY_REQUIRED -> Phase.RETRY_REQUIRED
        }
        // onDisconnected runs only after the phase is already FINISHED.
        if (result == StopResult.DISCONNECTED) onDisconnected()
        return true
    }

    // Disconnected when uninitialised or when no reader remains; connected only
    // when the status, reader presence and bound reader all agree.
    fun stoppedState(
        initialized: Boolean,
        status: String?,
        readerPresent: Boolean,
        sameBoundReader: Boolean
    ) = when {
        !initialized -> StopResult.DISCONNECTED
        status == "NOT_CONNECTED" && !readerPresent -> StopResult.DISCONNECTED
        // For example, an initialized SDK reporting CONNECTED with a reader present but a
        // different bound reader falls through to RETRY_REQUIRED.
        status == "CONNECTED" && readerPresent && sameBoundReader ->
            StopResult.CONNECTED
        else -> StopResult.RETRY_REQUIRED
    }

    /**
     * A RETRY_REQUIRED attempt always re-enters STOPPING; a CONNECTED one does so only when
     * reusable is false.
     */
    fun retryCleanup(attempt: Attempt<H>, reusable: Boolean = true) =
        (inPhase(attempt, Phase.RETRY_REQUIRED) ||
            (!reusable && inPhase(attempt, Phase.CONNECTED))) &&
            stopConnection(attempt)

    fun rejectConnection(attempt: Attempt<H>, sdkMayBeConnected: Boolean) =
        if (inPhase(attempt, Phase.CONNECTING) && sdkMayBeConnected) {
            stopConnection(attempt)
        } else {
            finish(attempt)
        }

    // Moves a prepared or finished attempt into STOPPING so its cleanup runs.
    fun cleanupOrphan(attempt: Attempt<H>) =
        if (owns(attempt) && attempt.phase in listOf(Phase.PREPARING, Phase.FINISHED)) {
            attempt.phase = Phase.STOPPING
            attempt.stopGeneration += 1
            attempt.disconnectStarted = false
            true
        } else {
            false
        }

    fun stopConnection(attempt: Attempt<H>): Boolean {
        // Returns false from PREPARING and DISCOVERING, which leaveDiscovery handles, and from
        // STOPPING, so a repeated stop does not bump the generation twice.
        if (!owns(attempt) ||
            attempt.phase !in listOf(
                Phase.CONNECTING,
                Phase.CONNECTED,
                Phase.RETRY_REQUIRED
            )
        ) return false
        attempt.phase = Phase.STOPPING
        attempt.stopGeneration += 1
        attempt.disconnectStarted = false
        return true
    }
}
